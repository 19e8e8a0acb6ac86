// Stand-in for the absent event fabric: names of the schemas a database keeps for itself.
package com.alvitra.ds;

public final class SqlInvariants {

    private SqlInvariants() {
    }

    public static boolean isSystemSchemaName(String name) {
        return "INFORMATION_SCHEMA".equalsIgnoreCase(name);
    }

    public static boolean isLobsSchemaName(String name) {
        return "SYSTEM_LOBS".equalsIgnoreCase(name);
    }
}
