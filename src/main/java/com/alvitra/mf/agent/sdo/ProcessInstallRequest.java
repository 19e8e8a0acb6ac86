/*
 * Names a process type to install and whether an audit queue must also be created; that flag
 * defaults to false.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ProcessInstallRequest
extends CloneableDataObject {

	private String processType = null;

	private boolean needToCreateAuditQueue = false;

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public String getProcessType() {
		return processType;
	}

	public void setNeedToCreateAuditQueue(boolean needToCreateAuditQueue) {
		this.needToCreateAuditQueue = needToCreateAuditQueue;
	}

	public boolean isNeedToCreateAuditQueue() {
		return needToCreateAuditQueue;
	}

	/**
	 * Sets only the type; the audit queue flag stays false.
	 */
	public ProcessInstallRequest(String processType) {
		this.processType = processType;
	}

	/**
	 * Leaves the type null and the flag false.
	 */
	public ProcessInstallRequest() {

	}
}
