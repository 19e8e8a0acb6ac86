package com.alvitra.mf;

import com.alvitra.runtime.EventBus;
import com.alvitra.runtime.NodeLauncher;
import com.alvitra.sdo.EventDatagram;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Boots the test node with the launcher's own code once per test class and reaches the services
 * as the console does; every event raised on the node is kept in {@link #events}.
 */
public abstract class NodeTestBase {

    protected static NodeLauncher node;
    protected static final List<EventDatagram> events = new CopyOnWriteArrayList<>();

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

    protected static List<EventDatagram> events(String eventId) {
        return events.stream().filter(e -> eventId.equals(e.getEventId())).collect(Collectors.toList());
    }

    /** Waits up to ten seconds for an event that satisfies the condition. */
    protected static EventDatagram awaitEvent(String eventId, Predicate<EventDatagram> condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (EventDatagram event : events(eventId)) {
                if (condition.test(event)) {
                    return event;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + eventId + " event arrived.");
    }
}
