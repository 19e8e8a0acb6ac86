/*
 * Supplies static build identity strings for the manager service.
 */
package com.alvitra.mf.manager;

public class Version extends com.alvitra.Version {

    private static final String SERVICE_NAME = "RedSquareManager";
    private static final int BUILD = 42;

    public static int getBuild() {
        return BUILD;
    }

    public static String getVersionString() {
        // With BUILD set to 42, this returns "RedSquareManager: Release 3.8 b42".
        return SERVICE_NAME + ": Release 3.8 b" + Integer.toString(BUILD);
    }

    public static String getVendorString() {
        return SERVICE_NAME + ": Release 3.8 b" + Integer.toString(BUILD) + " Copyright (c) 2015-2025 Acme Software";
    }
}
