package com.alvitra.mf.manager.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Where the fetched log archive is published (empty when none was received), whether that
 * worked, and the error otherwise.
 */
public class NodeLogsResponse extends CloneableDataObject {

    private String filePath = null;
    private Boolean success = null;
    private String errorMessage = null;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
