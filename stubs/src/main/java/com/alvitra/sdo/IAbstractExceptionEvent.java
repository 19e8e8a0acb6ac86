// Stand-in for the absent event fabric: an exception that is also raised as an event, with its correlation id.
package com.alvitra.sdo;

public class IAbstractExceptionEvent extends RuntimeException {

    /** No exception raised on this node belongs to a correlated exchange. */
    public String getCorrelationId() {
        return null;
    }
}
