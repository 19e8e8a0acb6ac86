/*
 * Returns a list of trace records with a node name; both setters return this for chaining, and the
 * record list is kept as passed.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.trace.TraceRecord;

import java.util.List;

public class LogListResponse extends CloneableDataObject{

	/**
	 * Null until setNode is called.
	 */
	private String node = null;
	
	private List<TraceRecord> traceRecords;

	public List<TraceRecord> getTraceRecords() {
		return traceRecords;
	}

	public LogListResponse setTraceRecords(List<TraceRecord> traceRecords) {
		this.traceRecords = traceRecords;
		return this;
	}

	public String getNode() {
		return node;
	}

	public LogListResponse setNode(String node) {
		this.node = node;
		return this;
	}


}
