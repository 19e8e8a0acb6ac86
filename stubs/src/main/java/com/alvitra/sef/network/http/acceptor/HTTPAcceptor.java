// Stand-in for the absent event fabric: the node's HTTP acceptor (its address and alias map only).
package com.alvitra.sef.network.http.acceptor;

import com.alvitra.sef.network.LinkAddress;

public class HTTPAcceptor {

    private final LinkAddress address;
    private final HTTPAcceptorConfiguration configuration = new HTTPAcceptorConfiguration();

    public HTTPAcceptor(LinkAddress address) {
        this.address = address;
    }

    /** Stand-in own. */
    public LinkAddress getAddress() {
        return address;
    }

    public HTTPAcceptorConfiguration getConfiguration() {
        return configuration;
    }
}
