/*
 * Describes one action on a documentation entry: an EntryAction, plus the entry's name, address,
 * process type, main-entry flag and numeric id. Every field is a reference type that starts null,
 * so a value that was never set can be told apart from false or zero.
 */
package com.alvitra.mf.manager.sdo;

import com.alvitra.mf.manager.enums.EntryAction;
import com.alvitra.sdo.CloneableDataObject;

public class DocumentationEntryActionRequest extends CloneableDataObject{

    private String entryName = null;
    private String entryAddress = null;
    private String processType = null;
    /**
     * Uses Boolean rather than boolean, so null means the flag was not given, which is distinct
     * from false.
     */
    private Boolean mainEntry = null;
    private EntryAction action = null;	
    /**
     * Stays null until it is set, so unboxing it to int without a null check throws
     * NullPointerException.
     */
    private Integer id = null;
	
    
    public String getEntryName() {
        return entryName;
    }
    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }
    
    
    public String getEntryAddress() {
        return entryAddress;
    }
    public void setEntryAddress(String entryAddress) {
        this.entryAddress = entryAddress;
    }
    public Boolean getMainEntry() {
        return mainEntry;
    }
    public void setMainEntry(Boolean mainEntry) {
        this.mainEntry = mainEntry;
    }
    
    
    public void setAction(EntryAction action) {
        this.action = action;
    }
    public EntryAction getAction() {
        return action;
    }
    public void setProcessType(String processType) {
        this.processType = processType;
    }
    public String getProcessType() {
        return processType;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public Integer getId() {
        return id;
    }
    
    
}
