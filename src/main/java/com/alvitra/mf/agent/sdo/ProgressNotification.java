package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * One step of a long operation, raised as event.redsquare.agent.OperationProgress. step names the
 * step being reported and nextStep the one that follows (empty when the chain ends); status is OK,
 * RUNNING, NOK or WARN.
 */
public class ProgressNotification extends CloneableDataObject {

    private String step = null;
    private String nextStep = null;
    private String text = null;
    private String status = null;
    private String userName = null;

    public ProgressNotification(String step, String nextStep, String text, String status, String userName) {
        this.step = step;
        this.nextStep = nextStep;
        this.text = text;
        this.status = status;
        this.userName = userName;
    }

    public String getStep() {
        return step;
    }

    public String getNextStep() {
        return nextStep;
    }

    public String getText() {
        return text;
    }

    public String getStatus() {
        return status;
    }

    public String getUserName() {
        return userName;
    }
}
