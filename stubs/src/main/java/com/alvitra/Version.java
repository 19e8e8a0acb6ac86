// Stand-in for the absent event fabric: the fabric's release number.
package com.alvitra;

public class Version {

    private static final int MAJOR_VERSION = 3;
    private static final int MINOR_VERSION = 8;

    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static int getMinorVersion() {
        return MINOR_VERSION;
    }
}
