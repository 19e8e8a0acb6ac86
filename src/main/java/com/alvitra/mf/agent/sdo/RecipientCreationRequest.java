/*
 * Describes a recipient to create: name, description, routing rules text, event id and queue name,
 * all null until set, plus certified and recreate flags that both default to false.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class RecipientCreationRequest
extends CloneableDataObject {

	private String name = null;

	private String description = null;

	/**
	 * Kept as raw text; nothing in this class parses or checks it.
	 */
	private String routingRules = null;

	private String eventID = null;

	private String queueName = null;

	private boolean certified = false;

	/**
	 * Primitive starting false, so it reads true only after setRecreate(true).
	 */
	private boolean recreate = false;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setRoutingRules(String routingRules) {
		this.routingRules = routingRules;
	}

	public String getRoutingRules() {
		return routingRules;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public String getEventID() {
		return eventID;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setRecreate(boolean recreate) {
		this.recreate = recreate;
	}

	public boolean isRecreate() {
		return recreate;
	}

	public boolean isCertified() {
		return certified;
	}

	public void setCertified(boolean certified) {
		this.certified = certified;
	}

}
