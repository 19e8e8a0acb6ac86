package com.alvitra.mf.agent.sdo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a plain class, not a CloneableDataObject. It starts with an empty list of functions.
 */
public class ListUserFunctionsResponse {

    private List<UserFunction> functions = new ArrayList<>();

    public List<UserFunction> getFunctions() {
        return functions;
    }

    public ListUserFunctionsResponse addFunction(UserFunction function) {
        functions.add(function);
        return this;
    }

    public ListUserFunctionsResponse addFunctions(List<UserFunction> functions) {
        this.functions.addAll(functions);
        return this;
    }

    /**
     * One function of a dataspace ("TYPE.name") on an agent. Arguments keep their declaration
     * order, name to type; returnType stays null for a function without an OUT parameter.
     */
    public static class UserFunction {

        private String agentName;
        private String dataspace;
        private String functionName;
        private String returnType;
        private Map<String, String> arguments = new LinkedHashMap<>();

        public UserFunction(String agentName, String dataspace, String functionName) {
            this.agentName = agentName;
            this.dataspace = dataspace;
            this.functionName = functionName;
        }

        public String getAgentName() {
            return agentName;
        }

        public String getDataspace() {
            return dataspace;
        }

        public String getFunctionName() {
            return functionName;
        }

        public UserFunction setReturnType(String returnType) {
            this.returnType = returnType;
            return this;
        }

        public String getReturnType() {
            return returnType;
        }

        public UserFunction addArgument(String name, String type) {
            arguments.put(name, type);
            return this;
        }

        public Map<String, String> getArguments() {
            return arguments;
        }
    }
}
