// Stand-in for the absent event fabric: the dataspaces of the node.
package com.alvitra.sef.dataspace;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.sef.enums.EventScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataspaceManager {

    private static final DataspaceManager instance = new DataspaceManager();

    private final Map<String, Dataspace> dataspaces = new LinkedHashMap<>();

    public static synchronized DataspaceManager get() {
        return instance;
    }

    public synchronized Dataspace createDataspace(DataspaceType type, String name, EventScope scope) {
        if (dataspaces.containsKey(name)) {
            throw new DataspaceComponentException("Dataspace '" + name + "' already exists.");
        }
        Dataspace dataspace = new Dataspace(type, name, scope);
        dataspaces.put(name, dataspace);
        return dataspace;
    }

    public synchronized Dataspace lookup(String name) {
        return dataspaces.get(name);
    }

    public synchronized Collection<Dataspace> getDataspaces() {
        return new ArrayList<>(dataspaces.values());
    }
}
