// Stand-in for the absent event fabric: an advisory, i.e. an event the fabric raises about itself.
package com.alvitra.sdo.advisory;

import com.alvitra.sdo.event.MapEvent;

public class AdvisoryEvent extends MapEvent {

    private static final long serialVersionUID = 1L;
}
