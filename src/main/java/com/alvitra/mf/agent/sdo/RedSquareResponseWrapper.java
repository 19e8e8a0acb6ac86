/*
 * Wraps one arbitrary payload object. The no-argument constructor leaves the payload null, and
 * nothing can change it after construction.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class RedSquareResponseWrapper extends CloneableDataObject {
    
    private Object data;
    
    public RedSquareResponseWrapper() {}
    
    public RedSquareResponseWrapper(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
    
}
