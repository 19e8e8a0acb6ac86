// Stand-in for the absent event fabric: failure of a service's life cycle (init, start).
package com.alvitra.sdo.excp;

public class ServiceFrameworkException extends RuntimeException {

    public ServiceFrameworkException(int code, String message) {
        super(code + ": " + message);
    }

    public ServiceFrameworkException(int code, Exception cause) {
        super(code + ": " + cause, cause);
    }
}
