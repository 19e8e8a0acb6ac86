/*
 * Holds query parameters for process types: an organization, a flag for including sublinks, and an
 * optional filter on the process type name.
 */
package com.alvitra.mf.manager.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ProcessTypesRequest  extends  CloneableDataObject{

    private String organization = null;
    /**
     * Defaults to false. Because the field name itself begins with "get", its accessor is named
     * getGetSublinks.
     */
    private boolean getSublinks = false;
    /**
     * Stays null unless it is set.
     */
    private String filterProcessTypeName = null;

    public void setOrganization(String organization) {
        this.organization = organization;
    }
    public String getOrganization() {
        return organization;
    }
    public void setGetSublinks(boolean getSublinks) {
        this.getSublinks = getSublinks;
    }
    public boolean getGetSublinks() {
        return getSublinks;
    }
    public void setFilterProcessTypeName(String filterProcessTypeName) {
        this.filterProcessTypeName = filterProcessTypeName;
    }
    public String getFilterProcessTypeName() {
        return filterProcessTypeName;
    }

}
