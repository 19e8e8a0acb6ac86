/*
 * Carries an agent's name, node name and AgentState as a cloneable data object; every field starts
 * null and is filled through setters or, for the name only, the one-argument constructor.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.mf.agent.enums.AgentState;
import com.alvitra.sdo.CloneableDataObject;

public class AgentRegisterEvent
extends CloneableDataObject {

	private String nodeName = null;

	private AgentState state = null;

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getAgentName() {
		return agentName;
	}

	/**
	 * Declared below its accessors, which Java allows; it still starts null.
	 */
	private String agentName = null;

	public void setNodeName(String node) {
		this.nodeName = node;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setState(AgentState state) {
		this.state = state;
	}

	public AgentState getState() {
		return state;
	}

	public AgentRegisterEvent (String agentName) {
		this.setAgentName(agentName);

	}

	public AgentRegisterEvent () {

	}
}
