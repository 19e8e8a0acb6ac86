// Stand-in for the absent event fabric: kind of a component the moderator knows.
package com.alvitra.sef.moderator;

public enum ComponentModel {
    SERVICE, DATASPACE, CLIENT
}
