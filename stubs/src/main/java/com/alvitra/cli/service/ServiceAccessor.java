// Stand-in for the absent event fabric: sends a request event to one named service and returns its reply.
package com.alvitra.cli.service;

import com.alvitra.runtime.EventBus;
import com.alvitra.sdo.EventDatagram;

public class ServiceAccessor {

    private final String node;
    private final String type;
    private final String name;

    public ServiceAccessor(String node, String type, String name) {
        this.node = node;
        this.type = type;
        this.name = name;
    }

    /** Runs the service's trigger for the event's id; an unknown service throws FabricComponentAccessorException. */
    public EventDatagram invokeServiceRequest(EventDatagram event) {
        return EventBus.get().request(node, type, name, event);
    }

    public void close() {
    }
}
