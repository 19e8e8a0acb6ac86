package com.alvitra.mf.agent;

public class Version extends  com.alvitra.Version {

    private static final String SERVICE_NAME = "RedSquareAgent";
    private static final int BUILD = 51;

    public static int getBuild() {
        return BUILD;
    }

    public static String getVersionString() {
        // Only BUILD varies in this string; with BUILD 51 it gives "RedSquareAgent: Release 3.8
        // b51".
        return SERVICE_NAME + ": Release 3.8 b" + BUILD;
    }

    public static String getVendorString() {
        return SERVICE_NAME + ": Release 3.8 b" + BUILD + " Copyright (c) 2015-2025 Example Software";
    }
}
