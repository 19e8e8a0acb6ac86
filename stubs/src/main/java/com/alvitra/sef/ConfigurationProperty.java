// Stand-in for the absent event fabric: a configuration value of a service (its advanced property service.group).
package com.alvitra.sef;

public class ConfigurationProperty {

    private final Object value;

    public ConfigurationProperty(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
