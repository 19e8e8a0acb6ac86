package com.alvitra.mf.agent.sdo;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a plain class, not a CloneableDataObject. It starts with an empty list; setDataspaces
 * stores the given list itself and addDataspaces appends to the current one.
 */
public class ListDataspacesResponse {

    private List<DataspaceResponse> dataspaces = new ArrayList<>();

    public List<DataspaceResponse> getDataspaces() {
        return dataspaces;
    }

    public ListDataspacesResponse setDataspaces(List<DataspaceResponse> dataspaces) {
        this.dataspaces = dataspaces;
        return this;
    }

    public ListDataspacesResponse addDataspaces(List<DataspaceResponse> dataspaces) {
        this.dataspaces.addAll(dataspaces);
        return this;
    }

    /**
     * One dataspace of an agent (or of the manager's node); dataspace is "TYPE.name", e.g.
     * "TSPACE.RedSquare".
     */
    public static class DataspaceResponse {

        private String agentName;
        private String eventScope;
        private String dataspace;

        public DataspaceResponse(String agentName, String eventScope, String dataspace) {
            this.agentName = agentName;
            this.eventScope = eventScope;
            this.dataspace = dataspace;
        }

        public String getAgentName() {
            return agentName;
        }

        public String getEventScope() {
            return eventScope;
        }

        public String getDataspace() {
            return dataspace;
        }
    }
}
