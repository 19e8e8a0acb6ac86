/*
 * Names the queue to drop; the name stays null until setQueueName is called.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class DropQueueRequest
extends CloneableDataObject {

	private String queueName = null;

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getQueueName() {
		return queueName;
	}
}
