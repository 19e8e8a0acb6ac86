// Stand-in for the absent event fabric: a node of the fabric with its acceptor addresses.
package com.alvitra.sef.moderator;

import com.alvitra.sef.network.LinkAddress;

import java.util.List;

public class FabricNodeReference {

    private final String name;
    private final List<LinkAddress> acceptors;

    public FabricNodeReference(String name, List<LinkAddress> acceptors) {
        this.name = name;
        this.acceptors = acceptors;
    }

    public String getName() {
        return name;
    }

    public List<LinkAddress> getAcceptors() {
        return acceptors;
    }
}
