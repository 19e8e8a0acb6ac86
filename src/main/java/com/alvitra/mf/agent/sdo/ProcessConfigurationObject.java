/*
 * Collects the configuration and live status of one process type: descriptive names, flow
 * settings, the names of its process, audit and SQL audit queues, that queue's ProcessQueueState
 * and size, its recipients and consumer tuning. Every scalar setting is a boxed type starting
 * null, so a reader can tell an unset value from 0 or false; only recipients starts non-null, as
 * an empty ArrayList. Getters and setters pass values straight through with no checks and no
 * copies.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.mf.agent.enums.ProcessQueueState;
import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.List;

public class ProcessConfigurationObject
extends CloneableDataObject {

	private String processType = null;

	private String processDescription = null;

	private String serviceGroup = null;

	private String constraintEvent = null;

	private String processFlowType = null;

	private String processFlowStart = null;

	private String processQueueName = null;

	private String auditQueueName = null;

	private String SQLAuditQueueName = null;

	private String organization = null;

	/**
	 * Null until set; otherwise one of the seven ProcessQueueState values.
	 */
	private ProcessQueueState processQueueStatus = null;

	/**
	 * Like every boxed field here, unboxing it while still null, e.g. int n =
	 * getProcessQueueSize(), throws NullPointerException.
	 */
	private Integer processQueueSize = null;

	/**
	 * Starts empty so getRecipients returns a list rather than null until setRecipients replaces
	 * it; setRecipients(null) makes it null.
	 */
	private List<RecipientProperties> recipients = new ArrayList<RecipientProperties>();

	private Integer consumersSize = null;

	/**
	 * Long, while ConsumersReconfigureRequest uses int; moving a value between them needs a range
	 * check, since anything above Integer.MAX_VALUE does not fit.
	 */
	private Long consumersOfferInterval = null;

	private Long consumersTimeout = null;

	/**
	 * Spelled Numer in the field and both accessors; callers must use that spelling.
	 */
	private Integer consumersNumerOfAttempts = null;

	private Boolean certifiedDelivery = null;

	private Boolean suspendOnFailure = null;

	private Boolean staged = null;

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getOrganization() {
		return organization;
	}

	public String getProcessDescription() {
		return processDescription;
	}

	public void setProcessDescription(String processDescription) {
		this.processDescription = processDescription;
	}

	public String getProcessQueueName() {
		return processQueueName;
	}

	public void setProcessQueueName(String processQueueName) {
		this.processQueueName = processQueueName;
	}

	public String getAuditQueueName() {
		return auditQueueName;
	}

	public void setAuditQueueName(String auditQueueName) {
		this.auditQueueName = auditQueueName;
	}

	public void setStaged(Boolean staged) {
		this.staged = staged;
	}

	public Boolean getStaged() {
		return staged;
	}

	public String getSQLAuditQueueName() {
		return SQLAuditQueueName;
	}

	public void setSQLAuditQueueName(String sQLAuditQueueName) {
		// Assigns without this., which works because the parameter's lower-case first letter keeps
		// it from shadowing the field.
		SQLAuditQueueName = sQLAuditQueueName;
	}

	public ProcessQueueState getProcessQueueStatus() {
		return processQueueStatus;
	}

	public void setProcessQueueStatus(ProcessQueueState processQueueStatus) {
		this.processQueueStatus = processQueueStatus;
	}

	public Integer getProcessQueueSize() {
		return processQueueSize;
	}

	public void setProcessQueueSize(Integer processQueueSize) {
		this.processQueueSize = processQueueSize;
	}

	/**
	 * Returns the held list itself, so adding to it changes this object's recipients.
	 */
	public List<RecipientProperties> getRecipients() {
		return recipients;
	}

	/**
	 * Keeps the caller's list itself; later changes the caller makes show up here.
	 */
	public void setRecipients(List<RecipientProperties> recipients) {
		this.recipients = recipients;
	}

	public Integer getConsumersSize() {
		return consumersSize;
	}

	public void setConsumersSize(Integer consumersSize) {
		this.consumersSize = consumersSize;
	}

	public Long getConsumersOfferInterval() {
		return consumersOfferInterval;
	}

	public void setConsumersOfferInterval(Long consumersOfferInterval) {
		this.consumersOfferInterval = consumersOfferInterval;
	}

	public Long getConsumersTimeout() {
		return consumersTimeout;
	}

	public void setConsumersTimeout(Long consumersTimeout) {
		this.consumersTimeout = consumersTimeout;
	}

	public void setCertifiedDelivery(Boolean certifiedDelivery) {
		this.certifiedDelivery = certifiedDelivery;
	}

	public Boolean getCertifiedDelivery() {
		return certifiedDelivery;
	}

	public void setProcessFlowType(String processFlowType) {
		this.processFlowType = processFlowType;
	}

	public String getProcessFlowType() {
		return processFlowType;
	}

	public void setConstraintEvent(String constraintEvent) {
		this.constraintEvent = constraintEvent;
	}

	public String getConstraintEvent() {
		return constraintEvent;
	}

	public void setProcessFlowStart(String processFlowStart) {
		this.processFlowStart = processFlowStart;
	}

	public String getProcessFlowStart() {
		return processFlowStart;
	}

	public void setServiceGroup(String serviceGroup) {
		this.serviceGroup = serviceGroup;
	}

	public String getServiceGroup() {
		return serviceGroup;
	}

	public void setSuspendOnFailure(Boolean suspendOnFailure) {
		this.suspendOnFailure = suspendOnFailure;
	}

	public Boolean getSuspendOnFailure() {
		return suspendOnFailure;
	}

	public void setConsumersNumerOfAttempts(Integer consumersNumerOfAttempts) {
		this.consumersNumerOfAttempts = consumersNumerOfAttempts;
	}

	public Integer getConsumersNumerOfAttempts() {
		return consumersNumerOfAttempts;
	}

}
