/*
 * Carries query text, the dataspace to run it in and its argument list, built by chaining setters
 * that each return this; it is a plain class, not a CloneableDataObject.
 */
package com.alvitra.mf.agent.sdo;

import java.util.List;

public class InvokeQueryRequest {

    private String dataspace;
    private String query;
    private List<Object> arguments;

    public String getDataspace() {
        return dataspace;
    }

    public InvokeQueryRequest setDataspace(String dataspace) {
        this.dataspace = dataspace;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public InvokeQueryRequest setQuery(String query) {
        this.query = query;
        return this;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    public InvokeQueryRequest setArguments(List<Object> arguments) {
        this.arguments = arguments;
        return this;
    }
}
