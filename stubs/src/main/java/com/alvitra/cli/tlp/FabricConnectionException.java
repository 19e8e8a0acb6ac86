// Stand-in for the absent event fabric: failure of a fabric connection.
package com.alvitra.cli.tlp;

public class FabricConnectionException extends RuntimeException {
}
