// Stand-in for the absent event fabric: registers the node's semantic types.
package com.alvitra.sdo.mf.admin;

import com.alvitra.repository.types.SemanticType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypeFactory {

    private static final Map<String, SemanticType> TYPES = new ConcurrentHashMap<>();

    public static boolean existsSemanticType(String name) {
        return TYPES.containsKey(name);
    }

    /** Not registered until addSemanticType. */
    public static SemanticType createSemanticType(String name, Class<?> javaClass) {
        return new SemanticType(name);
    }

    public static void addSemanticType(SemanticType type) {
        TYPES.put(type.getName(), type);
    }
}
