/*
 * Describes a call to a named user function in a dataspace with its arguments; each setter returns
 * this, so a request builds in one chain, e.g. new
 * CallUserFunctionRequest().setDataspace(d).setFunctionName(f).setArguments(args).
 */
package com.alvitra.mf.agent.sdo;

import java.util.List;

public class CallUserFunctionRequest {

    private String dataspace;
    private String functionName;
    private List<Object> arguments;

    public String getDataspace() {
        return dataspace;
    }

    public CallUserFunctionRequest setDataspace(String dataspace) {
        this.dataspace = dataspace;
        return this;
    }

    public String getFunctionName() {
        return functionName;
    }

    public CallUserFunctionRequest setFunctionName(String functionName) {
        this.functionName = functionName;
        return this;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show here.
     */
    public CallUserFunctionRequest setArguments(List<Object> arguments) {
        this.arguments = arguments;
        return this;
    }
}
