// Stand-in for the absent event fabric: a client connection to the node (consumers, accessors, moderator).
package com.alvitra.cli.tlp;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.runtime.EventBus;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.Moderator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FabricConnection {

    private final Set<String> producedEventIds = new CopyOnWriteArraySet<>();

    public void open() {
    }

    public void close() throws FabricConnectionException {
    }

    public Moderator getModerator() {
        return RuntimeContext.getInstance().getModerator();
    }

    public void bindProducerFor(String eventId) {
        producedEventIds.add(eventId);
    }

    public boolean isBoundEventId(String eventId) {
        return producedEventIds.contains(eventId);
    }

    public DataspaceAccessor createDataspaceAccessor(String node, DataspaceType type, String name) {
        return new DataspaceAccessor(type, name);
    }

    public DataspaceAccessor createDataspaceAccessor(DataspaceType type, String name) {
        return new DataspaceAccessor(type, name);
    }

    /** {@code eventIds} joined by '&'; the consumer is started. */
    public EventConsumer createEventConsumer(String name, FabricEventListener listener, String eventIds,
            String selector, EventScope scope, boolean flag) {
        EventConsumer consumer = new EventConsumer(name, listener, eventIds, selector, true);
        EventBus.get().addConsumer(consumer);
        return consumer;
    }

    /** {@code eventIds} joined by '&'; the consumer receives events once started. */
    public EventAsyncConsumer createEventAsyncConsumer(String name, FabricEventListener listener, String eventIds,
            String selector, EventScope scope, boolean flag) {
        EventAsyncConsumer consumer = new EventAsyncConsumer(name, listener, eventIds, selector);
        EventBus.get().addConsumer(consumer);
        return consumer;
    }

    public void dropConsumer(String name) {
        EventBus.get().removeConsumer(name);
    }

    public void dropEventAsyncConsumer(String name) {
        EventBus.get().removeConsumer(name);
    }

    public ServiceAccessor createServiceAccessor(String node, String type, String name) {
        return new ServiceAccessor(node, type, name);
    }
}
