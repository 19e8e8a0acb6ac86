// Stand-in for the absent event fabric: a collection (table or queue) of a dataspace.
package com.alvitra.cli.ds.collection;

public class DataspaceCollection {

    private final String name;

    public DataspaceCollection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
