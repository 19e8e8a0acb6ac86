package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Names a process type and, for operations on one process, its process id, with the requesting
 * user and an optional comment. Every field stays null unless the request carries it.
 */
public class ProcessIdentifier extends CloneableDataObject {

    private String processType = null;
    private String processId = null;
    private String comment = null;
    private String userName = null;

    public String getProcessType() {
        return processType;
    }

    public String getProcessId() {
        return processId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public String getUserName() {
        return userName;
    }
}
