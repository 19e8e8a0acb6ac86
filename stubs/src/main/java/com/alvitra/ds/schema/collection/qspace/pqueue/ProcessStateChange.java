// Stand-in for the absent event fabric: the data of the event raised when a process changes state.
package com.alvitra.ds.schema.collection.qspace.pqueue;

import java.io.Serializable;

public class ProcessStateChange implements Serializable {

    private static final long serialVersionUID = 1L;

    private ProcessState state;
    private String processId;
    private String processGroupId;

    public ProcessStateChange() {
    }

    public ProcessState getState() {
        return state;
    }

    public void setState(ProcessState state) {
        this.state = state;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessGroupId() {
        return processGroupId;
    }

    public void setProcessGroupId(String processGroupId) {
        this.processGroupId = processGroupId;
    }
}
