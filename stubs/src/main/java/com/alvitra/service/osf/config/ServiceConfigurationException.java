// Stand-in for the absent event fabric: invalid service configuration.
package com.alvitra.service.osf.config;

public class ServiceConfigurationException extends RuntimeException {
}
