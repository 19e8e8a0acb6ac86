package com.alvitra.mf.manager.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Names the organization whose users are listed.
 */
public class UserInfosForOrganizationRequest extends CloneableDataObject {

    private String organization = null;

    public String getOrganization() {
        return organization;
    }
}
