// Stand-in for the absent event fabric: failure reading or writing a data object.
package com.alvitra.sdo;

public class SDOException extends RuntimeException {

    public SDOException(String message, Throwable cause) {
        super(message, cause);
    }
}
