// Stand-in for the absent event fabric: a persistent queue of a dataspace, its table named as the queue.
package com.alvitra.cli.ds.collection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Queue extends DataspaceCollection {

    public enum State {
        RUNNING,
        SUSPENDED,
        STOPPED
    }

    private final String constraintEvent;
    private final Map<String, String> triggers = new ConcurrentHashMap<>();
    private volatile State state = State.RUNNING;

    public Queue(String name, String constraintEvent) {
        super(name);
        this.constraintEvent = constraintEvent;
    }

    public String getConstraintEvent() {
        return constraintEvent;
    }

    public State getQueueState() {
        return state;
    }

    public void setQueueState(State state) {
        this.state = state;
    }

    /** Event triggers on update of the queue: trigger name to the id of the event raised. */
    public Map<String, String> getTriggers() {
        return triggers;
    }
}
