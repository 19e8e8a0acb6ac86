package com.alvitra.mf.manager.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Request to retrieve agents list
 */
public class AgentsListRequest extends CloneableDataObject {
}
