package com.alvitra.mf;

import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.ArrayList;
import java.util.List;

/** Waits on what the heartbeats, triggers and consumers of the node produce. */
abstract class NodeLinkSupport extends NodeTestBase {

    private static final JSONSerializer JSON = HTTPUtils.getJsonSerializerForFabric();

    /** The event's data as JSON (its properties when it has none), as the console prints it. */
    static String json(EventDatagram event) {
        return JSON.serialize(event instanceof DataEvent ? ((DataEvent) event).getData() : event.getEventProperties());
    }

    /** The events of this id raised since index {@code from} of {@link #events} whose JSON holds every part. */
    static List<EventDatagram> since(int from, String eventId, String... parts) {
        List<EventDatagram> found = new ArrayList<>();
        List<EventDatagram> all = new ArrayList<>(events);
        for (EventDatagram event : all.subList(from, all.size())) {
            if (event.getEventId().equals(eventId) && holdsAll(json(event), parts)) {
                found.add(event);
            }
        }
        return found;
    }

    /** Waits up to ten seconds for such an event raised since {@code from}. */
    static EventDatagram awaitSince(int from, String eventId, String... parts) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<EventDatagram> found = since(from, eventId, parts);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + eventId + " with " + String.join(", ", parts) + " arrived.");
    }

    /** Runs the console command until its output holds every part (ten seconds at most); returns that output. */
    static String awaitOutput(String command, String... parts) throws InterruptedException {
        String output = null;
        for (int i = 0; i < 100; i++) {
            output = run(command);
            if (holdsAll(output, parts)) {
                return output;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("'" + command + "' never held " + String.join(", ", parts) + ":\n" + output);
    }

    private static boolean holdsAll(String text, String... parts) {
        for (String part : parts) {
            if (!text.contains(part)) {
                return false;
            }
        }
        return true;
    }
}
