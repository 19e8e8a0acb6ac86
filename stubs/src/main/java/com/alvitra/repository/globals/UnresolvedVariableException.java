// Stand-in for the absent event fabric: missing global variable or literal pool.
package com.alvitra.repository.globals;

public class UnresolvedVariableException extends RuntimeException {

    public UnresolvedVariableException(String message) {
        super(message);
    }
}
