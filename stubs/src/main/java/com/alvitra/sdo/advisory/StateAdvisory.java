// Stand-in for the absent event fabric: an advisory about the state of a component, told by its properties.
package com.alvitra.sdo.advisory;

import java.util.ArrayList;
import java.util.Collection;

public class StateAdvisory extends AdvisoryEvent {

    private static final long serialVersionUID = 1L;

    public Collection<String> getPropertyNames() {
        return new ArrayList<>(getEventProperties().keySet());
    }

    public String getProperty(String name) {
        return getEventStringProperty(name);
    }
}
