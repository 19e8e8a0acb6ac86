// Stand-in for the absent event fabric: the node's HTTP acceptor (its alias map only; the moderator holds its address).
package com.alvitra.sef.network.http.acceptor;

public class HTTPAcceptor {

    private final HTTPAcceptorConfiguration configuration = new HTTPAcceptorConfiguration();

    public HTTPAcceptorConfiguration getConfiguration() {
        return configuration;
    }
}
