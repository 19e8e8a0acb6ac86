// Stand-in for the absent event fabric: failure of a fabric connection.
package com.alvitra.cli.tlp;

public class FabricConnectionException extends RuntimeException {

    public FabricConnectionException(String message) {
        super(message);
    }

    public FabricConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
