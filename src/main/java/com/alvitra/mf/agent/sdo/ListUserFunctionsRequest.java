package com.alvitra.mf.agent.sdo;

import java.util.List;

/**
 * This is a plain class, not a CloneableDataObject. The flags default to false and the lists to
 * null. dataspaces names dataspaces as "TYPE.name" and is used only when includeAllDataspaces is
 * false; includeAllDataspacesWithEventScope limits includeAllDataspaces to those event scopes.
 */
public class ListUserFunctionsRequest {

    private boolean includeRedSquareDataspaces;
    private boolean includeAllDataspaces;
    private List<String> includeAllDataspacesWithEventScope;
    private List<String> dataspaces;
    private boolean includeAgents;

    public boolean isIncludeRedSquareDataspaces() {
        return includeRedSquareDataspaces;
    }

    public boolean isIncludeAllDataspaces() {
        return includeAllDataspaces;
    }

    public List<String> getIncludeAllDataspacesWithEventScope() {
        return includeAllDataspacesWithEventScope;
    }

    public List<String> getDataspaces() {
        return dataspaces;
    }

    public boolean isIncludeAgents() {
        return includeAgents;
    }
}
