/*
 * Carries a single service group name, which is null until it is set.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ServiceListRequest extends CloneableDataObject {

    private String serviceGroup = null;

    public void setServiceGroup(String serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    public String getServiceGroup() {
        return serviceGroup;
    }

}
