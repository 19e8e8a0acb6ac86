/*
 * Asks for an EntryAction to be applied to one named variable in a named pool, and carries the new
 * value as a string. All four fields start null.
 */
package com.alvitra.mf.manager.sdo;

import com.alvitra.mf.manager.enums.EntryAction;
import com.alvitra.sdo.CloneableDataObject;

public class GlobalVariablesRequest  extends  CloneableDataObject{
	
    private String poolName = null;
    private String variableName = null;
    /**
     * Held as a String; no type information is attached to the value here.
     */
    private String value = null;
	private EntryAction action = null;	

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	public String getPoolName() {
		return poolName;
	}
	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}
	public String getVariableName() {
		return variableName;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public void setAction(EntryAction action) {
		this.action = action;
	}
	public EntryAction getAction() {
		return action;
	}
    
    
}
