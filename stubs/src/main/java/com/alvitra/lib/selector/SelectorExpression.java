// Stand-in for the absent event fabric: a parsed selector, tested against events.
package com.alvitra.lib.selector;

import com.alvitra.sdo.ImmutableEventDatagram;

public abstract class SelectorExpression {

    public abstract boolean matches(ImmutableEventDatagram event);
}
