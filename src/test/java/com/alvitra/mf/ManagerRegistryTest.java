/*
 * Feeds the manager's registry by raising Register, ProcessStateChange and fabric advisory events
 * from the console, as agents on other nodes would. It then reads rs$Agents and rs$Processes back
 * through SQL and through the manager's list requests. Each test uses its own node name, so rows
 * from different tests do not collide in the shared tables. Marks on the events list make sure
 * only announcements raised after each step are counted.
 */
package com.alvitra.mf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The manager's registry of agents and process types, fed by events raised on the node as remote agents would. */
class ManagerRegistryTest extends NodeLinkSupport {

    private static final String PROCESSES = "sql RedSquareManagerTS SELECT PROCESS_TYPE, PROCESS_NODE, PROCESS_ORGANIZATION, PROCESS_STATE FROM \"rs$Processes\"";

    /**
     * Builds the Register data inline for the agent named Agent on the given node.
     */
    private static String register(String node, String state) {
        return run("raise event.redsquare.agent.Register data={\"agentName\":\"Agent\",\"nodeName\":\"" + node + "\",\"state\":\"" + state + "\"}");
    }

    /**
     * state and organization are spliced in raw, so callers pass either a quoted JSON string or
     * the bare literal null.
     */
    private static String processState(String type, String node, String state, String organization) {
        return run("raise event.redsquare.agent.ProcessStateChange data={\"processType\":\"" + type + "\",\"nodeName\":\"" + node
                + "\",\"agentInfo\":\"RedSquareAgent.Agent\",\"processState\":" + state + ",\"organization\":" + organization + "}");
    }

    @Test
    void registerAgentKeepsOneRowPerAgentOfEachNode() throws Exception {
        awaitOutput(AGENTS, "Agent | RUNNING | node1");
        int from = events.size();
        register("node2", "RUNNING");
        awaitSince(from, "event.redsquare.agentStateChange", "\"nodeName\":\"node2\"", "\"state\":\"RUNNING\"");
        // Agents are listed node by node, and node1 comes before node2.
        assertTrue(run(AGENTS).contains("Agent | RUNNING | node1\nAgent | RUNNING | node2"), run(AGENTS));
        String list = request("Manager", "event.redsquare.AgentsListRequest", "{}");
        // httpLinks holds one entry per row, and node2 has no known link, so its entry is empty.
        assertTrue(list.endsWith("\"rows\":[[\"Agent\",\"RUNNING\",\"node1\"],[\"Agent\",\"RUNNING\",\"node2\"]],"
                + "\"targetProcessType\":null,\"targetProcessId\":null},\"httpLinks\":[\"http://127.0.0.1:8081\",\"\"]}"), list);

        // A process stored with a null organization is shown as Domain. Registering its agent as
        // STOPPED also stops that node's processes.
        processState("Remote", "node2", "\"RUNNING\"", "null");
        register("node2", "STOPPED");
        assertTrue(run(AGENTS).contains("Agent | RUNNING | node1\nAgent | STOPPED | node2"), run(AGENTS));
        assertTrue(run(PROCESSES).contains("Remote | node2 | Domain | STOPPED"), run(PROCESSES));
        // Stopped agents are left out of the agent list.
        assertFalse(request("Manager", "event.redsquare.AgentsListRequest", "{}").contains("node2"));

        int changes = since(from, "event.redsquare.agentStateChange").size();
        // Repeating the same STOPPED state raises no new agentStateChange.
        register("node2", "STOPPED");
        assertEquals(changes, since(from, "event.redsquare.agentStateChange").size(), "an unchanged state is not announced");
    }

    @Test
    void processTypeStatusFollowsTheAgentsEvents() throws Exception {
        int from = events.size();
        processState("Orders", "node3", "\"UNKNOWN\"", "\"Acme\"");
        assertTrue(run(PROCESSES).contains("Orders | node3 | Acme | UNKNOWN"), run(PROCESSES));
        // Storing the first state raises exactly one updatingManagerTable progress step.
        assertEquals(1, since(from, "event.redsquare.agent.OperationProgress", "\"step\":\"updatingManagerTable\"").size());
        assertTrue(request("Manager", "event.redsquare.ProcessTypesRequest", "{\"organization\":\"Acme\"}")
                .contains("[\"Orders\",\"node3\",\"RedSquareAgent.Agent\",\"UNKNOWN\","));
        // Asking for Domain also lists Acme's type, while a different organization does not see
        // it.
        assertTrue(request("Manager", "event.redsquare.ProcessTypesRequest", "{\"organization\":\"Domain\"}").contains("Orders"));
        assertFalse(request("Manager", "event.redsquare.ProcessTypesRequest", "{\"organization\":\"Other\"}").contains("Orders"));
        // A request id the manager does not handle is answered with the text null.
        assertEquals("null", request("Manager", "event.redsquare.NoSuchRequest", "{}"));

        // With an unchanged state, only the new organization is stored, and an event without a
        // state changes nothing. DELETED removes the row.
        processState("Orders", "node3", "\"SUSPENDED\"", "\"Other\"");
        assertTrue(run(PROCESSES).contains("Orders | node3 | Other | SUSPENDED"), run(PROCESSES));
        processState("Orders", "node3", "\"SUSPENDED\"", "\"Acme\"");
        assertTrue(run(PROCESSES).contains("Orders | node3 | Acme | SUSPENDED"), "a new organization alone is stored");
        processState("Orders", "node3", "null", "\"Other\"");
        assertTrue(run(PROCESSES).contains("Orders | node3 | Acme | SUSPENDED"), "no state, nothing updated");
        processState("Orders", "node3", "\"DELETED\"", "null");
        assertFalse(run(PROCESSES).contains("Orders"));
    }

    @Test
    void silentAgentsAndProcessesBecomeStopped() throws Exception {
        int from = events.size();
        // The last-active time is '0', so these rows look silent, and the manager's sweep turns
        // them STOPPED without any further event.
        run("sql RedSquareManagerTS INSERT INTO \"rs$Agents\" VALUES ('Ghost', 'RUNNING', 'node5', '0')");
        run("sql RedSquareManagerTS INSERT INTO \"rs$Processes\" (PROCESS_TYPE, PROCESS_NODE, PROCESS_ORGANIZATION, PORTAL_SERVICE,"
                + " FLOW_TYPE, PROCESS_STATE, LAST_ACTIVE_TIME) VALUES ('Orphan', 'node5', 'Acme', 'X', 'SEQ', 'RUNNING', '0')");
        // The first line of SQL output is the header, so the ID is taken from the second line.
        String id = run("sql RedSquareManagerTS SELECT ID FROM \"rs$Processes\" WHERE PROCESS_TYPE='Orphan'").split("\n")[1];
        awaitSince(from, "event.redsquare.agentStateChange", "\"agentName\":\"Ghost\"", "\"state\":\"STOPPED\"", "\"nodeName\":\"node5\"");
        // The process announcement carries a row of id, new state and organization.
        awaitSince(from, "event.redsquare.someProcessTypeStateChange", "[\"" + id + "\",\"STOPPED\",\"Acme\"]");
        assertTrue(run(AGENTS).contains("Ghost | STOPPED | node5"));
        assertTrue(run(PROCESSES).contains("Orphan | node5 | Acme | STOPPED"));
    }

    @Test
    void disconnectedNodeHasItsAgentsAndProcessesStopped() throws Exception {
        awaitOutput(AGENTS, "Agent | RUNNING | node1");
        register("node4", "RUNNING");
        processState("Flow", "node4", "\"RUNNING\"", "null");
        int from = events.size();
        // A connect advisory leaves node4 as it is.
        run("raise advisory.fabric.Moderator type=NODE_CONNECTED entity=node4");
        assertTrue(run(AGENTS).contains("Agent | RUNNING | node4"), "the selector lets only disconnections through");

        // A disconnect stops only node4, with exactly one announcement; its process shows the
        // Domain organization, because none was given.
        run("raise advisory.fabric.Moderator type=NODE_DISCONNECTED entity=node4");
        assertEquals(1, since(from, "event.redsquare.agentStateChange", "\"nodeName\":\"node4\"", "\"state\":\"STOPPED\"").size());
        assertTrue(run(AGENTS).contains("Agent | STOPPED | node4"));
        assertTrue(run(AGENTS).contains("Agent | RUNNING | node1"));
        assertTrue(run(PROCESSES).contains("Flow | node4 | Domain | STOPPED"), run(PROCESSES));
    }
}
