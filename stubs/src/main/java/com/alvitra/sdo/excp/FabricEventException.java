// Stand-in for the absent event fabric: failure while handling an event.
package com.alvitra.sdo.excp;

public class FabricEventException extends RuntimeException {

    public FabricEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
