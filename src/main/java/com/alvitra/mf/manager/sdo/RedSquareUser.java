package com.alvitra.mf.manager.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class RedSquareUser extends CloneableDataObject {

	/**
	 * No setter is declared here. getUserName returns the field, which is null by default.
	 */
	private String user;

    /**
     * Gets user name.
     *
     * @return the user name
     */
    public String getUserName() {
        return user;
    }

}
