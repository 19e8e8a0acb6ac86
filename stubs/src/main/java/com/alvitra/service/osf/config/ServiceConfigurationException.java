// Stand-in for the absent event fabric: invalid service configuration.
package com.alvitra.service.osf.config;

public class ServiceConfigurationException extends RuntimeException {

    public ServiceConfigurationException(String message) {
        super(message);
    }

    public ServiceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
