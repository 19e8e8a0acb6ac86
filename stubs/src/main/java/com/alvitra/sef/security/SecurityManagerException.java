// Stand-in for the absent event fabric: failure of a security operation (users, groups, organizations).
package com.alvitra.sef.security;

public class SecurityManagerException extends RuntimeException {

    public SecurityManagerException(int code, String message) {
        super(code + ": " + message);
    }
}
