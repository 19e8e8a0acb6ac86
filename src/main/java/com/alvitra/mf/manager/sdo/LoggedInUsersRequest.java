/*
 * Carries a single user name, which is null until it is set.
 */
package com.alvitra.mf.manager.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class LoggedInUsersRequest extends  CloneableDataObject{

    private String thisUser = null;
    
    public void setThisUser(String thisUser) {
        this.thisUser = thisUser;
    }
    
    public String getThisUser() {
        return thisUser;
    }
	
	
}
