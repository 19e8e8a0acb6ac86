/*
 * Seven states a process queue can report, including unknown and deleted.
 */
package com.alvitra.mf.agent.enums;

public enum ProcessQueueState {
    SUSPENDED,
    RUNNING,
    STOPPED,
    PAUSED,
    SUSPECT,
    UNKNOWN,
    DELETED
}
