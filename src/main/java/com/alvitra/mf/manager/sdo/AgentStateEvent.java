/*
 * Describes an agent's state and optionally the node it runs on. The two-argument constructor
 * fills in the agent name and state, while the no-argument constructor leaves all three fields
 * null.
 */
package com.alvitra.mf.manager.sdo;

import com.alvitra.mf.agent.enums.AgentState;
import com.alvitra.sdo.CloneableDataObject;

public class AgentStateEvent extends CloneableDataObject {
    private String agentName = null;
    private AgentState state = null;
    private String nodeName = null;

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setState(AgentState state) {
        this.state = state;
    }
    
    /**
     * Returns the field written by setState; the getter and setter use different names.
     */
    public AgentState getStatus() {
        return state;
    }
    
     
    public AgentStateEvent(String agentName, AgentState status) {
        this.agentName = agentName;
        this.state = status;
    }

    public AgentStateEvent() {
    }

    public void setNodeName(String node) {
    	nodeName = node;
    }
    public String getNodeName() {
    	return nodeName;
    }
}
