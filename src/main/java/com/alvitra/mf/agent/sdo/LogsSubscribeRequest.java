/*
 * Holds a selector string and a start flag; start defaults to true, so setStart(false) is needed
 * to express the other case.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class LogsSubscribeRequest
extends CloneableDataObject {

	private String selector;

	private boolean start = true;

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getSelector() {
		return selector;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	public boolean isStart() {
		return start;
	}
}
