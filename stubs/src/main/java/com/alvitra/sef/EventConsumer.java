// Stand-in for the absent event fabric: a consumer of the node's events (started at creation).
package com.alvitra.sef;

import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.sdo.EventDatagram;

import java.util.Set;

public class EventConsumer {

    private final String name;
    private final FabricEventListener listener;
    private final Set<String> eventIds;
    private volatile SelectorExpression selector;
    protected volatile boolean started;

    /** Stand-in own: {@code eventIds} joined by '&'; a null or blank selector lets every event through. */
    public EventConsumer(String name, FabricEventListener listener, String eventIds, String selector, boolean started) {
        this.name = name;
        this.listener = listener;
        this.eventIds = Set.of(eventIds.split("&"));
        this.started = started;
        setEventSelector(selector);
    }

    public String getName() {
        return name;
    }

    public void setEventSelector(String selector) {
        this.selector = SelectorParser.parse(selector);
    }

    /** Stand-in own: hands the event to the listener when started, filtered by id and selector. */
    public void deliver(EventDatagram event) throws Exception {
        if (started && eventIds.contains(event.getEventId()) && selector.matches(event)) {
            listener.onEvent(event);
        }
    }
}
