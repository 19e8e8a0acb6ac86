/*
 * Pairs a row set of service groups with the name of an agent. Both fields start null and stay
 * null until their setters are called.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ServiceGroupResponse extends CloneableDataObject {

    private RedSquareRowSet serviceGroups = null;
    private String agentName = null;

    public void setServiceGroups(RedSquareRowSet serviceGroups) {
        this.serviceGroups = serviceGroups;
    }

    public RedSquareRowSet getServiceGroups() {
        return serviceGroups;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentName() {
        return agentName;
    }

}
