// Stand-in for the absent event fabric: protocol of an acceptor address.
package com.alvitra.sef.network;

public enum LinkProtocol {
    HTTP
}
