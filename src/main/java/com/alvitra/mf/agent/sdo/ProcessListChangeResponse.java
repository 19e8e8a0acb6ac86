/*
 * Holds only an agent name, package-private with no accessors, set through the one-argument
 * constructor.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ProcessListChangeResponse
extends CloneableDataObject {

	String agentName = null;

	public ProcessListChangeResponse(String agentName) {
		this.agentName = agentName;
	}

	public ProcessListChangeResponse() {

	}
}
