// Stand-in for the absent event fabric: a named configuration value of a service.
package com.alvitra.sef;

public class ConfigurationProperty {

    private final String name;
    private final Object value;

    public ConfigurationProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
