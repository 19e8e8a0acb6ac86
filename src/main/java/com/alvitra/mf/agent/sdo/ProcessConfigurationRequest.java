/*
 * Names the process type whose configuration is requested; null until setProcessType is called.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ProcessConfigurationRequest
extends	CloneableDataObject {

	private String processType = null;

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public String getProcessType() {
		return processType;
	}
}
