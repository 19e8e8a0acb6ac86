// Stand-in for the absent event fabric: an event made of its properties only.
package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;

public class MapEvent implements EventDatagram {

    private static final long serialVersionUID = 1L;

    private final Header header = new Header();

    @Override
    public Header header() {
        return header;
    }
}
