/*
 * Mutable record of one service's state, held as four strings: agent name, service group, service
 * name and state. Every field starts null and has a plain getter and setter.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ServiceStateChange extends CloneableDataObject {
	
	private String agentName = null;
	private String serviceGroup = null;
	private String serviceName = null;
	/**
	 * The state is free text; no set of allowed values is enforced here.
	 */
	private String serviceState = null;
	
	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}
	public String getAgentName() {
		return agentName;
	}
	public void setServiceGroup(String serviceGroup) {
		this.serviceGroup = serviceGroup;
	}
	public String getServiceGroup() {
		return serviceGroup;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getServiceName() {
		return serviceName;
	}
	
	public String getServiceState() {
		return serviceState;
	}

	public void setServiceState(String serviceState) {
		this.serviceState = serviceState;
	}

}
