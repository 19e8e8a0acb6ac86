// Stand-in for the absent event fabric: the address of a component or node, by its name.
package com.alvitra.sef.exchange;

public class FabricAddress {

    private final String name;

    public FabricAddress(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
