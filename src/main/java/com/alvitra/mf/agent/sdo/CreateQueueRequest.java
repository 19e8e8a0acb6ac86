/*
 * Describes a queue to create: its name, QueueType, event id and optional consumer tuning. The
 * Integer settings stay null until set, so a reader can tell unset from zero.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.mf.agent.enums.QueueType;
import com.alvitra.sdo.CloneableDataObject;

public class CreateQueueRequest
extends CloneableDataObject {

	private String queueName = null;

	/**
	 * One of PROCESS_QUEUE or AUDIT_QUEUE once set; null before that.
	 */
	private QueueType queueType = null;

	private String eventId = null;

	private Integer numberOfConsumers = null;

	private Integer offerInterval = null;

	/**
	 * Null means no attempt count was given; the setter also accepts null.
	 */
	private Integer deliveryAttempts = null;

	private Integer timeout = null;

	/**
	 * Primitive that starts true, so a request built without calling setSuspendOnFailure reads
	 * true.
	 */
	private boolean suspendOnFailure = true;

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueType(QueueType queueType) {
		this.queueType = queueType;
	}

	public QueueType getQueueType() {
		return queueType;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return eventId;
	}

	public void setNumberOfConsumers(Integer numberOfConsumers) {
		this.numberOfConsumers = numberOfConsumers;
	}

	public Integer getNumberOfConsumers() {
		return numberOfConsumers;
	}

	public void setOfferInterval(Integer offerInterval) {
		this.offerInterval = offerInterval;
	}

	public Integer getOfferInterval() {
		return offerInterval;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setSuspendOnFailure(boolean suspendOnFailure) {
		this.suspendOnFailure = suspendOnFailure;
	}

	public boolean isSuspendOnFailure() {
		return suspendOnFailure;
	}

	public void setDeliveryAttempts(Integer deliveryAttempts) {
		this.deliveryAttempts = deliveryAttempts;
	}

	public Integer getDeliveryAttempts() {
		return deliveryAttempts;
	}
}
