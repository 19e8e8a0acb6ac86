package com.alvitra.mf;

import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.runtime.EventBus;
import com.alvitra.runtime.NodeLauncher;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Boots the test node with the launcher's own code once per test class and reaches the services
 * as the console does; every event raised on the node is kept in {@link #events}.
 */
public abstract class NodeTestBase {

    protected static NodeLauncher node;
    protected static final List<EventDatagram> events = new CopyOnWriteArrayList<>();
    private static final JSONSerializer JSON = HTTPUtils.getJsonSerializerForFabric();

    @BeforeAll
    static void bootNode() throws Exception {
        node = NodeLauncher.boot(Path.of("src/test/resources/test-node.properties"),
                new PrintStream(OutputStream.nullOutputStream()));
        events.clear();
        EventBus.get().addSink("test", events::add);
    }

    @AfterAll
    static void quitNode() {
        node.quit();
    }

    /** Runs one console command and returns what the console prints for it. */
    protected static String run(String command) {
        return node.execute(command);
    }

    protected static String request(String service, String requestId, String json) {
        return run("request " + service + " admin " + requestId + " " + json);
    }

    /** The event's data as JSON (its properties when it has none), as the console prints it. */
    protected static String json(EventDatagram event) {
        return JSON.serialize(event instanceof DataEvent ? ((DataEvent) event).getData() : event.getEventProperties());
    }

    /** The events of this id raised since index {@code from} of {@link #events} whose JSON holds every part. */
    protected static List<EventDatagram> since(int from, String eventId, String... parts) {
        List<EventDatagram> all = new ArrayList<>(events);
        return all.subList(from, all.size()).stream().filter(e -> e.getEventId().equals(eventId))
                .filter(e -> Arrays.stream(parts).allMatch(json(e)::contains)).collect(Collectors.toList());
    }
}
