// Stand-in for the absent event fabric: the node's global variables, literal pools kept in memory.
package com.alvitra.runtime.mf.admin.glv;

import com.alvitra.repository.globals.UnresolvedVariableException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pools of named string variables. Adding what exists changes nothing; reading, changing or
 * removing a pool or variable that does not exist throws UnresolvedVariableException.
 */
public final class VariableFactory {

    private static final Map<String, Map<String, String>> POOLS = new LinkedHashMap<>();

    private VariableFactory() {
    }

    public static synchronized boolean existsLiteralPool(String pool) {
        return POOLS.containsKey(pool);
    }

    public static synchronized boolean existsVariable(String pool, String variable) {
        Map<String, String> variables = POOLS.get(pool);
        return variables != null && variables.containsKey(variable);
    }

    public static synchronized void addLiteralPool(String pool) {
        POOLS.putIfAbsent(pool, new LinkedHashMap<>());
    }

    public static synchronized void removeLiteralPool(String pool) {
        pool(pool);
        POOLS.remove(pool);
    }

    public static synchronized void addVariable(String pool, String variable) {
        pool(pool).putIfAbsent(variable, null);
    }

    public static synchronized void removeVariable(String pool, String variable) {
        variable(pool, variable);
        POOLS.get(pool).remove(variable);
    }

    public static synchronized void setVariable(String pool, String variable, String value) {
        variable(pool, variable);
        POOLS.get(pool).put(variable, value);
    }

    public static synchronized String getVariable(String pool, String variable) {
        return variable(pool, variable);
    }

    public static synchronized List<String> listLiteralPools() {
        return new ArrayList<>(POOLS.keySet());
    }

    public static synchronized List<String> listLiteralPoolVariables(String pool) {
        return new ArrayList<>(pool(pool).keySet());
    }

    private static Map<String, String> pool(String pool) {
        Map<String, String> variables = POOLS.get(pool);
        if (variables == null) {
            throw new UnresolvedVariableException("Literal pool " + pool + " does not exist.");
        }
        return variables;
    }

    private static String variable(String pool, String variable) {
        Map<String, String> variables = pool(pool);
        if (!variables.containsKey(variable)) {
            throw new UnresolvedVariableException("Variable " + variable + " does not exist in literal pool " + pool + ".");
        }
        return variables.get(variable);
    }
}
