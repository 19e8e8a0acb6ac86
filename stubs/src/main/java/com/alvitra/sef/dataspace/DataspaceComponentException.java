// Stand-in for the absent event fabric: failure of a dataspace statement.
package com.alvitra.sef.dataspace;

public class DataspaceComponentException extends RuntimeException {

    public DataspaceComponentException(String message) {
        super(message);
    }

    public DataspaceComponentException(String message, Throwable cause) {
        super(message, cause);
    }
}
