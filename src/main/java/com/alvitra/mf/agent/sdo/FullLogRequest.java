/*
 * Declares no data fields; only its type and serialVersionUID set it apart.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class FullLogRequest extends CloneableDataObject {

    private static final long serialVersionUID = 1675090864212107851L;
}
