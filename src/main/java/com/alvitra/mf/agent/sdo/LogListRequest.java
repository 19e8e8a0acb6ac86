/*
 * Describes a log listing query: a record count, a list of Trace.Level values, three per-level
 * flags and start and stop bounds. The bounds are kept as plain strings with no parsing or format
 * check here, and the count and flags are primitives that read 0 and false when unset.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.Trace;
import com.alvitra.sdo.CloneableDataObject;

import java.util.List;

public class LogListRequest
extends CloneableDataObject {

	private int logCount;

	private List<Trace.Level> logLevels;

	private boolean debug;

	private boolean error;

	private boolean info;

	private String startDate;

	private String stopDate;
	
	public int getLogCount() {
		return logCount;
	}

	public void setLogCount(int logCount) {
		this.logCount = logCount;
	}

	public void setLogLevels(List<Trace.Level> logLevels) {
		this.logLevels = logLevels;
	}

	public List<Trace.Level> getLogLevels() {
		return logLevels;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isError() {
		return error;
	}

	public void setInfo(boolean info) {
		this.info = info;
	}

	public boolean isInfo() {
		return info;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStopDate(String stopDate) {
		this.stopDate = stopDate;
	}

	public String getStopDate() {
		return stopDate;
	}
}
