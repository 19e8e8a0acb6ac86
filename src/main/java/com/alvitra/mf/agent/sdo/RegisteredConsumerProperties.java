/*
 * Settings of one consumer of a process queue, filled through setters and then handed to
 * ProcessPropertiesResponse.addConsumer. The test expects them serialized as name, state,
 * offerInterval, numberOfAttempts, timeout and suspendOnFailure.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Settings of a queue consumer. The ints read 0 until set; suspendOnFailure is a Boolean and
 * stays null until set.
 */
public class RegisteredConsumerProperties extends CloneableDataObject {

    private String name = null;
    private String state = null;
    /**
     * No units or ranges are enforced here; the test's consumer reports 100, 5 and 2000 for these
     * three ints.
     */
    private int offerInterval;
    private int numberOfAttempts;
    private int timeout;
    /**
     * Boxed, unlike the ints, so an unset value stays distinguishable from false; the test's
     * consumer reports false.
     */
    private Boolean suspendOnFailure = null;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setOfferInterval(int offerInterval) {
        this.offerInterval = offerInterval;
    }

    public int getOfferInterval() {
        return offerInterval;
    }

    public void setNumberOfAttempts(int numberOfAttempts) {
        this.numberOfAttempts = numberOfAttempts;
    }

    public int getNumberOfAttempts() {
        return numberOfAttempts;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setSuspendOnFailure(Boolean suspendOnFailure) {
        this.suspendOnFailure = suspendOnFailure;
    }

    public Boolean getSuspendOnFailure() {
        return suspendOnFailure;
    }
}
