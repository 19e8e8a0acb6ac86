/*
 * Reply carrying an agent's services as a RedSquareRowSet, with the agent name and an optional
 * group name. All three are set through setters and stay null otherwise.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * The services known to an agent, of one group when groupName is set.
 */
public class ServiceListResponse extends CloneableDataObject {

    private String agentName = null;
    private String groupName = null;
    /**
     * Column meaning is fixed by whoever fills the row set, since RedSquareRowSet carries no
     * labels.
     */
    private RedSquareRowSet services = null;

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setServices(RedSquareRowSet services) {
        this.services = services;
    }

    public RedSquareRowSet getServices() {
        return services;
    }
}
