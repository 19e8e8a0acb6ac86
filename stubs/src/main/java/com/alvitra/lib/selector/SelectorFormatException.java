// Stand-in for the absent event fabric: malformed selector expression.
package com.alvitra.lib.selector;

public class SelectorFormatException extends RuntimeException {

    public SelectorFormatException(String message) {
        super(message);
    }
}
