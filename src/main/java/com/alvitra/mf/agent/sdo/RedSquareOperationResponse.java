/*
 * Result of one operation on a process. A caller marks a failure with setSuccess(false) and an
 * error message, or adds an additionalMessage on success. processId has no setter, so only the
 * one-argument constructor fills it; otherwise it stays null.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Outcome of an operation. success starts true, so only failures need to set it; the messages and
 * names stay null unless set.
 */
public class RedSquareOperationResponse extends CloneableDataObject {

    /**
     * Reply JSON in the test shows the unset message fields as null next to success true, as in
     * the removal reply for R4.
     */
    private boolean success = true;
    private String errorMessage = null;
    private String additionalMessage = null;
    private String processType = null;
    private String processId = null;

    public RedSquareOperationResponse() {
    }

    /**
     * Leaves success true and processType null, so a caller reporting a failure still has to call
     * setSuccess(false).
     */
    public RedSquareOperationResponse(String processId) {
        this.processId = processId;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setAdditionalMessage(String additionalMessage) {
        this.additionalMessage = additionalMessage;
    }

    public String getAdditionalMessage() {
        return additionalMessage;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getProcessType() {
        return processType;
    }

    public String getProcessId() {
        return processId;
    }
}
