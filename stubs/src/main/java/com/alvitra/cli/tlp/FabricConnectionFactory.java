// Stand-in for the absent event fabric: makes connections to the node this code runs on.
package com.alvitra.cli.tlp;

public class FabricConnectionFactory {

    public FabricConnection createConnection() {
        return new FabricConnection();
    }
}
