// Stand-in for the absent event fabric: makes events, by the prototype registered for their id or by id pattern.
package com.alvitra.sdo.event;

import com.alvitra.repository.cache.DatagramPrototypeCache;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;

public class EventDatagramFactory {

    private static final EventDatagramFactory INSTANCE = new EventDatagramFactory();

    public static EventDatagramFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The prototype of the id decides the class; without one: event.audit.* AuditEvent, advisory.fabric.Moderator
     * FabricModeratorAdvisory, other advisory.* StateAdvisory, exception.* IAbstractExceptionEvent, event.log.Trace
     * MapEvent, else DataEvent.
     */
    public EventDatagram createEvent(String eventId) {
        Prototype prototype = DatagramPrototypeCache.get().lookupPrototype(eventId);
        if (prototype != null) {
            return createEvent(prototype);
        }
        String className;
        if (eventId.startsWith("event.audit.")) {
            className = "AuditEvent";
        } else if (eventId.equals("advisory.fabric.Moderator")) {
            className = "FabricModeratorAdvisory";
        } else if (eventId.startsWith("advisory.")) {
            className = "StateAdvisory";
        } else if (eventId.startsWith("exception.")) {
            className = "IAbstractExceptionEvent";
        } else if (eventId.equals("event.log.Trace")) {
            className = "MapEvent";
        } else {
            className = "DataEvent";
        }
        EventDatagram event = newEventInstance(className);
        event.setEventId(eventId);
        return event;
    }

    /** A data event gets the prototype's sample data (shared) and a copy of its annotations. */
    public EventDatagram createEvent(Prototype prototype) {
        EventDatagram event = newEventInstance(prototype.getKind());
        event.setEventId(prototype.getEventId());
        if (event instanceof DataEvent) {
            ((DataEvent) event).setData(prototype.getData());
            event.getAnnotations().putAll(prototype.getAnnotations());
        }
        return event;
    }

    /** className: the simple name of an event class, e.g. "DataEvent". */
    public EventDatagram newEventInstance(String className) {
        switch (className) {
            case "DataEvent":
                return new DataEvent();
            case "MapEvent":
                return new MapEvent();
            case "BytesEvent":
                return new BytesEvent();
            case "AuditEvent":
                return new AuditEvent();
            case "StateAdvisory":
                return new StateAdvisory();
            case "FabricModeratorAdvisory":
                return new FabricModeratorAdvisory();
            case "IAbstractExceptionEvent":
                return new IAbstractExceptionEvent();
            default:
                throw new IllegalArgumentException("Unknown event class '" + className + "'.");
        }
    }
}
