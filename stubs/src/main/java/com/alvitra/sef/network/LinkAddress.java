// Stand-in for the absent event fabric: an acceptor address of a node.
package com.alvitra.sef.network;

public class LinkAddress {

    private final LinkProtocol protocol;
    private final String address;

    public LinkAddress(LinkProtocol protocol, String address) {
        this.protocol = protocol;
        this.address = address;
    }

    public LinkProtocol getProtocol() {
        return protocol;
    }

    public String getAddress() {
        return address;
    }
}
