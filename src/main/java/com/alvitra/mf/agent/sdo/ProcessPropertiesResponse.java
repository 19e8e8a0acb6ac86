package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a process queue: its state, constraint event and consumers. addConsumer keeps the
 * object itself, so it may still be filled in after being added.
 */
public class ProcessPropertiesResponse extends CloneableDataObject {

    private String processType = null;
    private String processState = null;
    private String constraint = null;
    private List<RegisteredConsumerProperties> consumers = new ArrayList<RegisteredConsumerProperties>();

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessState(String processState) {
        this.processState = processState;
    }

    public String getProcessState() {
        return processState;
    }

    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }

    public String getConstraint() {
        return constraint;
    }

    public void addConsumer(RegisteredConsumerProperties consumer) {
        consumers.add(consumer);
    }

    public List<RegisteredConsumerProperties> getConsumers() {
        return consumers;
    }
}
