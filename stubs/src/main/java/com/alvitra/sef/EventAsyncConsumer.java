// Stand-in for the absent event fabric: a consumer that receives events between start() and stop().
package com.alvitra.sef;

public class EventAsyncConsumer extends EventConsumer {

    public EventAsyncConsumer(String name, FabricEventListener listener, String eventIds, String selector) {
        super(name, listener, eventIds, selector, false);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
