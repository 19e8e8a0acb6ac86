// Stand-in for the absent event fabric: read-only view of an event.
package com.alvitra.sdo;

import java.util.Map;

public interface ImmutableEventDatagram {

    String getEventId();

    /** Fully qualified name of the raising component, e.g. "node1//RedSquareAgent.Agent". */
    String getEventSource();

    String getCorrelationId();

    String getEventGroupId();

    String getEventKey();

    /** Creation time in milliseconds. */
    long getTimestamp();

    /** Insertion-ordered and live. */
    Map<String, Object> getEventProperties();
}
