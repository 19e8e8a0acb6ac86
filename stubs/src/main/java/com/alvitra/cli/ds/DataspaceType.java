// Stand-in for the absent event fabric: the kinds of dataspace.
package com.alvitra.cli.ds;

public enum DataspaceType {
    TSPACE,
    QSPACE
}
