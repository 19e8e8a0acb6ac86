// Stand-in for the absent event fabric: delivers the node's events to triggers, consumers and sinks.
package com.alvitra.runtime;

import com.alvitra.Trace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.service.ServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Delivery is synchronous, in the caller's thread; a receiver's failure is logged and the others still receive. */
public final class EventBus {

    private static final EventBus instance = new EventBus();

    private final List<EventConsumer> consumers = new CopyOnWriteArrayList<>();
    private final Map<String, Consumer<EventDatagram>> sinks = Collections.synchronizedMap(new LinkedHashMap<>());

    private EventBus() {
    }

    public static EventBus get() {
        return instance;
    }

    /** To the triggers of every started service bound to its id, the matching consumers, then every sink. */
    public void raise(EventDatagram event) {
        for (ServiceContext service : RuntimeContext.getInstance().getServices()) {
            if (service.getState() == ComponentState.STARTED) {
                try {
                    service.fire(event, false);
                } catch (Exception e) {
                    Trace.logException(service, e, true);
                }
            }
        }
        for (EventConsumer consumer : consumers) {
            try {
                consumer.deliver(event);
            } catch (Exception e) {
                Trace.logException(consumer, e, true);
            }
        }
        for (Consumer<EventDatagram> sink : new ArrayList<>(sinks.values())) {
            try {
                sink.accept(event);
            } catch (Exception e) {
                Trace.logException(sink, e, true);
            }
        }
    }

    /** Runs only the named service's triggers for the event's id and returns its reply, or null. */
    public EventDatagram request(String node, String type, String serviceName, EventDatagram event) {
        ServiceContext service = RuntimeContext.getInstance().lookupService(node + "//" + type + "." + serviceName);
        if (service == null || service.getState() != ComponentState.STARTED) {
            throw new FabricComponentAccessorException("Service " + node + "//" + type + "." + serviceName
                    + (service == null ? " not found." : " is " + service.getState() + "."));
        }
        try {
            return service.fire(event, true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new FabricComponentAccessorException(service.getFQName() + " failed: " + e);
        }
    }

    /** Stand-in own: adds a consumer, replacing one of the same name. */
    public void addConsumer(EventConsumer consumer) {
        removeConsumer(consumer.getName());
        consumers.add(consumer);
    }

    /** Stand-in own. */
    public void removeConsumer(String name) {
        consumers.removeIf(consumer -> consumer.getName().equals(name));
    }

    public void addSink(String name, Consumer<EventDatagram> sink) {
        sinks.put(name, sink);
    }

    public void removeSink(String name) {
        sinks.remove(name);
    }
}
