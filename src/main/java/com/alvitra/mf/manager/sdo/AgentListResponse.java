/*
 * Returns agents as a row set together with a list of HTTP link strings. The setters store the
 * given references without copying them, so callers share the same list.
 */
package com.alvitra.mf.manager.sdo;

import com.alvitra.mf.agent.sdo.RedSquareRowSet;
import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;

public class AgentListResponse extends CloneableDataObject {
	private RedSquareRowSet agentSet;
	private ArrayList<String> httpLinks;
	
	public RedSquareRowSet getAgentSet() {
		return agentSet;
	}
	public void setAgentSet(RedSquareRowSet agentSet) {
		this.agentSet = agentSet;
	}
	public ArrayList<String> getHttpLinks() {
		return httpLinks;
	}
	public void setHttpLinks(ArrayList<String> httpLinks) {
		this.httpLinks = httpLinks;
	}
	
	
}
