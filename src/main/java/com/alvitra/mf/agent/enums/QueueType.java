/*
 * Tells process queues from audit queues, as CreateQueueRequest carries.
 */
package com.alvitra.mf.agent.enums;

public enum QueueType {

    PROCESS_QUEUE,
    AUDIT_QUEUE 
}
