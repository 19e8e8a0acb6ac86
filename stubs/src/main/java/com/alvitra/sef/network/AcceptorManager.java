// Stand-in for the absent event fabric: the node's acceptors, grouped by factory name.
package com.alvitra.sef.network;

import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;

import java.util.LinkedHashMap;
import java.util.Map;

public class AcceptorManager {

    private final Map<String, AcceptorFactory> factories = new LinkedHashMap<>();

    public AcceptorFactory lookupFactory(String name) {
        return factories.get(name);
    }

    /** Stand-in own: registers an acceptor under a factory. */
    public void addAcceptor(String factory, String name, HTTPAcceptor acceptor) {
        factories.computeIfAbsent(factory, f -> new AcceptorFactory()).acceptors.put(name, acceptor);
    }

    public static class AcceptorFactory {

        private final Map<String, HTTPAcceptor> acceptors = new LinkedHashMap<>();

        public HTTPAcceptor lookupAcceptor(String name) {
            return acceptors.get(name);
        }
    }
}
