// Stand-in for the absent event fabric: an event carrying one data object.
package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;

public class DataEvent implements EventDatagram {

    private static final long serialVersionUID = 1L;

    private final Header header = new Header();

    @Override
    public Header header() {
        return header;
    }

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
