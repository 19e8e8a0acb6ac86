// Stand-in for the absent event fabric: the event triggers a service keeps.
package com.alvitra.sef;

public interface EventTriggerManagerDelegate {

    boolean existsEventTrigger(String name);

    void removeEventTrigger(String name);

    /** Parses a {@code create event trigger} statement and binds it. */
    void addEventTrigger(String syntax);
}
