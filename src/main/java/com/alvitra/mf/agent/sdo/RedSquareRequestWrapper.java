package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Carries a request: id is the request event id (e.g. event.redsquare.ProcessListRequest) and
 * jsondata the request object as JSON.
 */
public class RedSquareRequestWrapper extends CloneableDataObject {

    private String id = null;
    private String jsondata = null;

    public RedSquareRequestWrapper() {
    }

    public RedSquareRequestWrapper(String id, String jsondata) {
        this.id = id;
        this.jsondata = jsondata;
    }

    public String getId() {
        return id;
    }

    public String getJsondata() {
        return jsondata;
    }
}
