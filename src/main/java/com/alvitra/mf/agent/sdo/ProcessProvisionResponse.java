/*
 * Reports a provisioning result from a node: a RedSquareRowSet of services, the node name and an
 * ok flag.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ProcessProvisionResponse extends CloneableDataObject{

	private RedSquareRowSet services = null;

	/**
	 * Starts true, so a response reads as ok unless setOk(false) is called.
	 */
	private boolean ok = true;

	private String nodeName = null;

	public void setServices(RedSquareRowSet services) {
		this.services = services;
	}

	public RedSquareRowSet getServices() {
		return services;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public boolean isOk() {
		return ok;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}

}
