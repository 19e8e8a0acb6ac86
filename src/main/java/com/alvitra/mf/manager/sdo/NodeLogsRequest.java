package com.alvitra.mf.manager.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Names the node and the service (type and name) whose log file is fetched.
 */
public class NodeLogsRequest extends CloneableDataObject {

    private String nodeName = null;
    private String serviceType = null;
    private String serviceName = null;

    public String getNodeName() {
        return nodeName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }
}
