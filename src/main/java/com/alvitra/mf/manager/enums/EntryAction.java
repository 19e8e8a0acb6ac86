/*
 * Lists the kinds of change a request can ask for on an entry.
 */
package com.alvitra.mf.manager.enums;

public enum EntryAction {
	Create, Edit, Delete, AllOff, AllOn
}
