// Stand-in for the absent event fabric: an event carrying raw bytes.
package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;

public class BytesEvent implements EventDatagram {

    private static final long serialVersionUID = 1L;

    private final Header header = new Header();

    @Override
    public Header header() {
        return header;
    }

    private byte[] bytes;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getBytesLength() {
        return bytes == null ? 0 : bytes.length;
    }
}
