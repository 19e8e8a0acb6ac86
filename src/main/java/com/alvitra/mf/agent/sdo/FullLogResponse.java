/*
 * Declares path and contents fields, both starting null.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class FullLogResponse extends CloneableDataObject{
	
	private String path = null;
	
	private String contents = null;


}
