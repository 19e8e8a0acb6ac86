/*
 * Names a process type to provision, given either to the one-argument constructor or later through
 * setProcessType; the no-argument form leaves it null.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ProcessProvisionRequest extends CloneableDataObject {

	private String processType = null;

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public String getProcessType() {
		return processType;
	}

	public ProcessProvisionRequest(String processType) {

		this.processType = processType;

	}
	
	public ProcessProvisionRequest() {

	}
}
