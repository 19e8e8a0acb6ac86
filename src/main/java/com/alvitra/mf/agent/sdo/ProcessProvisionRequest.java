package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ProcessProvisionRequest extends CloneableDataObject {

	private String processType = null;

	/**
	 * The parameter is named processName, but it sets processType.
	 */
	public void setProcessType(String processName) {
		this.processType = processName;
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
