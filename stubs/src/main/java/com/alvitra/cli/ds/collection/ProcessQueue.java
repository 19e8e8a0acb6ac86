// Stand-in for the absent event fabric: a persistent process queue with its consumer settings and recipients.
package com.alvitra.cli.ds.collection;

import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueRecipientsTableManager.RecipientInfo;
import com.alvitra.sef.dataspace.Dataspace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProcessQueue extends Queue {

    private final Dataspace dataspace;
    private final List<RecipientInfo> recipients = new CopyOnWriteArrayList<>();
    private volatile int parallelDegree = 1;
    private volatile long offerInterval = 0;
    private volatile long recipientTimeout = 3000;
    private volatile int maxAttempts = 3;
    private volatile boolean suspendOnFailure = false;

    public ProcessQueue(Dataspace dataspace, String name, String constraintEvent) {
        super(name, constraintEvent);
        this.dataspace = dataspace;
    }

    public int size() {
        return dataspace.count(getName());
    }

    public int getParallelDegree() {
        return parallelDegree;
    }

    public void setParallelDegree(int parallelDegree) {
        this.parallelDegree = parallelDegree;
    }

    /** Starts the stopped consumer; a suspended queue stays suspended. */
    public void start() {
        if (getQueueState() == State.STOPPED) {
            setQueueState(State.RUNNING);
        }
    }

    public void stop() {
        if (getQueueState() != State.SUSPENDED) {
            setQueueState(State.STOPPED);
        }
    }

    public void suspend() {
        setQueueState(State.SUSPENDED);
    }

    public void resume() {
        setQueueState(State.RUNNING);
    }

    public void setPollerConfiguration(long offerInterval, long recipientTimeout, int maxAttempts, boolean suspendOnFailure) {
        this.offerInterval = offerInterval;
        this.recipientTimeout = recipientTimeout;
        this.maxAttempts = maxAttempts;
        this.suspendOnFailure = suspendOnFailure;
    }

    public long getOfferInterval() {
        return offerInterval;
    }

    public long getRecipientTimeout() {
        return recipientTimeout;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public boolean getSuspendOnFailure() {
        return suspendOnFailure;
    }

    public void setSuspendOnFailure(boolean suspendOnFailure) {
        this.suspendOnFailure = suspendOnFailure;
    }

    public List<RecipientInfo> getRecipients() {
        return recipients;
    }
}
