/*
 * Reports a process type's ProcessQueueState, with optional node name, agent info, organization,
 * flow type and certified delivery flag. Four constructors fill progressively more of the first
 * four values: none; type and state; then node; then agent info. Organization and flow type are
 * set only through setters, and certifiedDelivery is a primitive that reads false unless set.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.mf.agent.enums.ProcessQueueState;
import com.alvitra.sdo.CloneableDataObject;

public class ProcessStateChangeResponse extends CloneableDataObject {

    private String processType = null;
    private ProcessQueueState processState = null;

    private String flowType = null;

    private boolean certifiedDelivery;

    private String nodeName = null;

    private String agentInfo = null;

    private String organization = null;

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getProcessType() {
        return processType;
    }

    /**
     * The setter says Status but writes processState, which getProcessState reads; no
     * getProcessStatus exists in this class.
     */
    public void setProcessStatus(ProcessQueueState processState) {
        this.processState = processState;
    }

    public ProcessQueueState getProcessState() {
        return processState;
    }

    public void setNodeName(String node) {
        this.nodeName = node;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setAgentInfo(String agentInfo) {
        this.agentInfo = agentInfo;
    }

    public String getAgentInfo() {
        return agentInfo;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }
    
    public String getOrganization() {
        return organization;
    }

    /**
     * Leaves node name, agent info, organization and flow type null.
     */
    public ProcessStateChangeResponse(String processType,
            ProcessQueueState processStatus) {

        this.processType = processType;
        this.processState = processStatus;

    }

    public ProcessStateChangeResponse() {

    }

    /**
     * As the two-argument form, plus the node name.
     */
    public ProcessStateChangeResponse(String processType,
            ProcessQueueState processStatus, String node) {

        this.processType = processType;
        this.processState = processStatus;
        this.nodeName = node;

    }

    /**
     * Fills type, state, node and agent info; organization and flow type still need their setters.
     */
    public ProcessStateChangeResponse(String processType,
            ProcessQueueState processStatus, String node, String agentInfo) {

        this.processType = processType;
        this.processState = processStatus;
        this.nodeName = node;
        this.agentInfo = agentInfo;
    }

    public void setCertifiedDelivery(boolean certifiedDelivery) {
        this.certifiedDelivery = certifiedDelivery;
    }

    public boolean isCertifiedDelivery() {
        return certifiedDelivery;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public String getFlowType() {
        return flowType;
    }

}
