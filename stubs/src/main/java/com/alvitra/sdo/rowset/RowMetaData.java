// Stand-in for the absent event fabric: the column labels of a row set.
package com.alvitra.sdo.rowset;

import java.io.Serializable;

public class RowMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] labels;

    RowMetaData(String... labels) {
        this.labels = labels.clone();
    }

    public int getColumnCount() {
        return labels.length;
    }

    /** column: 1-based. */
    public String getColumnLabel(int column) {
        return labels[column - 1];
    }
}
