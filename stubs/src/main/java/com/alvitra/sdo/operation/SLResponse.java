// Stand-in for the absent event fabric: the outcome of a language statement (rows, text, failure).
package com.alvitra.sdo.operation;

import com.alvitra.sdo.rowset.RowSet;

import java.io.Serializable;

public class SLResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RowSet rowSet;
    private final String text;
    private final boolean ok;
    private final Throwable exception;

    /** A successful result. */
    public SLResponse(RowSet rowSet) {
        this(rowSet, null, true, null);
    }

    public SLResponse(String text, boolean ok) {
        this(null, text, ok, null);
    }

    /** A failure and its cause. */
    public SLResponse(String text, Throwable cause) {
        this(null, text, false, cause);
    }

    private SLResponse(RowSet rowSet, String text, boolean ok, Throwable exception) {
        this.rowSet = rowSet;
        this.text = text;
        this.ok = ok;
        this.exception = exception;
    }

    public boolean isOK() {
        return ok;
    }

    public RowSet getRowSet() {
        return rowSet;
    }

    public String getText() {
        return text;
    }

    /** null if none. */
    public Throwable getException() {
        return exception;
    }
}
