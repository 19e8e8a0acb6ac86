package com.alvitra.mf;

import com.alvitra.sdo.EventDatagram;

import java.util.List;

/** Waits on what the heartbeats, triggers and consumers of the node produce. */
abstract class NodeLinkSupport extends NodeTestBase {

    /** The manager's agent rows, one "name | state | node" line each, by node. */
    static final String AGENTS = "sql RedSquareManagerTS SELECT AGENT_NAME, AGENT_STATE, AGENT_NODE FROM \"rs$Agents\" ORDER BY AGENT_NODE";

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
