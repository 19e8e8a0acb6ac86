package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Names the service whose events are listed; null or empty lists every known event id.
 */
public class EventListRequest extends CloneableDataObject {

    private String serviceName = null;

    public String getServiceName() {
        return serviceName;
    }
}
