package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Names the recipient to drop and the queue it is on.
 */
public class RecipientRemovalRequest extends CloneableDataObject {

    private String name = null;
    private String queueName = null;

    public String getName() {
        return name;
    }

    public String getQueueName() {
        return queueName;
    }
}
