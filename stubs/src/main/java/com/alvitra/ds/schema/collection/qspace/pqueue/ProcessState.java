// Stand-in for the absent event fabric: the states of a process in a process queue.
package com.alvitra.ds.schema.collection.qspace.pqueue;

public enum ProcessState {
    ACKNOWLEDGED,
    DISCARDED,
    ENQUEUED,
    EXPIRED,
    LOCKED_FOR_OFFER,
    PENDING,
    SKIPPED,
    UNACKNOWLEDGED,
    UNDELIVERED,
    UNKNOWN
}
