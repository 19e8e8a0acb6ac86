// Stand-in for the absent event fabric: access to a data object that is not allowed.
package com.alvitra.sdo;

public class SecurityViolationException extends RuntimeException {
}
