// Stand-in for the absent event fabric: failure to create a fabric connection.
package com.alvitra.cli.tlp;

public class FabricConnectionFactoryException extends RuntimeException {
}
