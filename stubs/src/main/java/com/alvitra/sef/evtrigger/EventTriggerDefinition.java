// Stand-in for the absent event fabric: a parsed event trigger (see CreateEventTriggerOperationImpl).
package com.alvitra.sef.evtrigger;

import java.util.List;

public class EventTriggerDefinition {

    /** CALL: only call the method; RAISE: raise the result; REPLY: answer a request with the result. */
    public enum Action { CALL, RAISE, REPLY }

    private final String name;
    private final List<String> sources;
    private final Action action;
    private final String method;
    private final String argument;
    private final String eventId;

    public EventTriggerDefinition(String name, List<String> sources, Action action, String method, String argument,
            String eventId) {
        this.name = name;
        this.sources = sources;
        this.action = action;
        this.method = method;
        this.argument = argument;
        this.eventId = eventId;
    }

    public String getName() {
        return name;
    }

    /** Stand-in own: the event ids in {@code on [..]}. */
    public List<String> getSources() {
        return sources;
    }

    /** Stand-in own. */
    public Action getAction() {
        return action;
    }

    /** Stand-in own: the method named in {@code this.<method>(..)}. */
    public String getMethod() {
        return method;
    }

    /** Stand-in own: "event", "data" or null (no argument). */
    public String getArgument() {
        return argument;
    }

    /** Stand-in own: the id in the trailing {@code on [<event id>]}, or null. */
    public String getEventId() {
        return eventId;
    }
}
