// Stand-in for the absent event fabric: an advisory of the moderator about a node (property "entity").
package com.alvitra.sef.moderator;

import com.alvitra.sdo.advisory.AdvisoryEvent;

public class FabricModeratorAdvisory extends AdvisoryEvent {

    private static final long serialVersionUID = 1L;

    public String getEntity() {
        return getEventStringProperty("entity");
    }
}
