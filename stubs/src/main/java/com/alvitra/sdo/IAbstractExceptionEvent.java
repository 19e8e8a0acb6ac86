// Stand-in for the absent event fabric: an exception that is also raised as an event, with its correlation id.
package com.alvitra.sdo;

/** An exception.* event: its properties say what went wrong; it keeps no stack trace. */
public class IAbstractExceptionEvent extends RuntimeException implements EventDatagram {

    private static final long serialVersionUID = 1L;

    private final Header header = new Header();

    public IAbstractExceptionEvent() {
        super(null, null, false, false);
    }

    @Override
    public Header header() {
        return header;
    }
}
