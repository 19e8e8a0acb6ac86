/*
 * Pairs one TraceRecord with a node name; both setters return this, so an event can be filled in a
 * single chain.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.trace.TraceRecord;

public class LogLineEvent
extends CloneableDataObject {

	private String nodeName;

	private TraceRecord traceRecord;

	public String getNodeName() {
		return nodeName;
	}

	public LogLineEvent setNodeName(String nodeName) {
		this.nodeName = nodeName;
		return this;
	}

	public TraceRecord getTraceRecord() {
		return traceRecord;
	}

	public LogLineEvent setTraceRecord(TraceRecord traceRecord) {
		this.traceRecord = traceRecord;
		return this;
	}
}
