/*
 * Reply to a process list request: a row set of the chosen processes, the process type it answers,
 * and a count that does not depend on how many rows the set holds. Each field is filled by its own
 * setter, with no check that they agree.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * The selected processes of one process type, with processNumber the total count in its queue.
 */
public class ProcessListResponse extends CloneableDataObject {

    private RedSquareRowSet processes = null;
    private int processNumber;
    private String processType = null;

    public void setProcesses(RedSquareRowSet processes) {
        this.processes = processes;
    }

    public RedSquareRowSet getProcesses() {
        return processes;
    }

    public void setProcessNumber(int processNumber) {
        this.processNumber = processNumber;
    }

    public int getProcessNumber() {
        return processNumber;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getProcessType() {
        return processType;
    }
}
