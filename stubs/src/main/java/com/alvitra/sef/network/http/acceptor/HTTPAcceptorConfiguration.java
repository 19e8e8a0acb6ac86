// Stand-in for the absent event fabric: configuration of the HTTP acceptor (URL aliases of files).
package com.alvitra.sef.network.http.acceptor;

import java.util.HashMap;

public class HTTPAcceptorConfiguration {

    private final HashMap<String, String> urlToPathAliases = new HashMap<>();

    public HashMap<String, String> getUrlToPathAliases() {
        return urlToPathAliases;
    }
}
