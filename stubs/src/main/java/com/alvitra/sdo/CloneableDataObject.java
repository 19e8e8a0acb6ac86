// Stand-in for the absent event fabric: base class of the data objects carried by events.
package com.alvitra.sdo;

import java.io.Serializable;

public class CloneableDataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public CloneableDataObject() {
    }
}
