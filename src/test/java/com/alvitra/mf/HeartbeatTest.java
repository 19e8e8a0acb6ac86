/*
 * Drives the agent's periodic state reporting end to end on one node and checks how the manager
 * reacts. The tests cover process states, the agent's Register events, service states changed at
 * the console, process-list changes from a queue, and stopping and starting the agent. Each test
 * stores the size of the shared events list as a mark and looks only at events raised after it, so
 * events left over from earlier steps or tests cannot satisfy a later check. States are read back
 * both from raised events and from the manager's and agent's SQL tables. Several steps rely on
 * elapsed time, so their sleeps are tied to the node's configured check and hold-back intervals.
 */
package com.alvitra.mf;

import com.alvitra.sdo.EventDatagram;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The agent's heartbeat workers and the manager's answers to them, on the node's short intervals. */
class HeartbeatTest extends NodeLinkSupport {

    /**
     * Rows come back as "type | state", which is the form awaitOutput matches below.
     */
    private static final String PROCESSES = "sql RedSquareManagerTS SELECT PROCESS_TYPE, PROCESS_STATE FROM \"rs$Processes\"";
    /**
     * Rows read as "name | group | state", as the check after stopping Billing.Invoices shows.
     */
    private static final String SERVICES = "sql RedSquareAgentTS SELECT * FROM \"rs$ServiceTypes\"";
    private static final String STATE_CHANGE = "event.redsquare.agent.ProcessStateChange";
    private static final String REGISTER = "event.redsquare.agent.Register";

    /**
     * Narrows the state-change events after the mark to one process type and one state. Each JSON
     * fragment is passed separately, so the order of fields in the event does not matter.
     */
    private static EventDatagram awaitProcess(int from, String type, String state) throws InterruptedException {
        return awaitSince(from, STATE_CHANGE, "\"processType\":\"" + type + "\"", "\"processState\":\"" + state + "\"");
    }

    @Test
    void processStatesFollowDeploymentQueueAndServices() throws Exception {
        // Waiting for RUNNING first keeps startup reporting from mixing with the state changes
        // this test provokes.
        awaitOutput(AGENTS, "Agent | RUNNING | node1");
        request("Agent", "event.redsquare.ProcessProvisionRequest", "{}");
        // The mark is taken before the create request, so the UNKNOWN event that the create raises
        // falls after it.
        int from = events.size();
        request("Agent", "event.redsquare.ProcessConfigurationCreate",
                "{\"processType\":\"Billing\",\"serviceGroup\":\"Billing\",\"organization\":\"Acme\"}");
        // A type that has been configured but not deployed is reported as UNKNOWN.
        awaitProcess(from, "Billing", "UNKNOWN");
        request("Agent", "event.redsquare.CreateQueueRequest", "{\"queueName\":\"Billing.Process\",\"queueType\":\"PROCESS_QUEUE\","
                + "\"eventId\":\"event.billing\",\"numberOfConsumers\":1,\"offerInterval\":1000,\"deliveryAttempts\":3,\"timeout\":1000}");
        // The deploy follows the queue creation; the manager's table then moves the type to
        // RUNNING.
        request("Agent", "event.redsquare.DeployProcessRequest", "{\"processType\":\"Billing\"}");
        awaitOutput(PROCESSES, "Billing | RUNNING");

        // Stopping the Billing.Orders service turns the process SUSPECT. The agent's own Register
        // and its row in the manager tables follow, and restarting the service returns the agent
        // to RUNNING.
        from = events.size();
        run("stop Billing.Orders");
        awaitProcess(from, "Billing", "SUSPECT");
        awaitSince(from, REGISTER, "\"state\":\"SUSPECT\"");
        awaitOutput(PROCESSES, "Billing | SUSPECT");
        awaitOutput(AGENTS, "Agent | SUSPECT | node1");
        run("start Billing.Orders");
        awaitOutput(AGENTS, "Agent | RUNNING | node1");

        // A fresh mark makes sure SUSPENDED is looked for only after the suspend request. The
        // resume check reuses this mark, because the earlier RUNNING event lies before it.
        from = events.size();
        request("Agent", "event.redsquare.SuspendProcessQueueRequest", "{\"processType\":\"Billing\"}");
        awaitProcess(from, "Billing", "SUSPENDED");
        awaitOutput(PROCESSES, "Billing | SUSPENDED");
        request("Agent", "event.redsquare.ResumeProcessQueueRequest", "{\"processType\":\"Billing\"}");
        awaitProcess(from, "Billing", "RUNNING");

        // The sleep of 2.5 s stays under the 3 s duplicate interval. The state is checked every
        // second, but an unchanged state must not be raised again inside that window.
        from = events.size();
        Thread.sleep(2500);
        assertEquals(List.of(), since(from, STATE_CHANGE, "\"processType\":\"Billing\""),
                "an unchanged state is checked every second and held back for the duplicate interval (3 s)");
    }

    @Test
    void registerIsHeldBackUntilTheManagerPings() throws Exception {
        awaitOutput(AGENTS, "Agent | RUNNING | node1");
        int from = events.size();
        // 1.5 s is far short of the minute an unchanged agent state waits before it is registered
        // again, so no Register may appear yet.
        Thread.sleep(1500);
        assertEquals(List.of(), since(from, REGISTER), "an unchanged agent state waits for the minute to pass");
        // A manager ping makes the agent register at once, with its state, its name and its node.
        run("raise event.redsquare.agent.ping data=\"ping\"");
        awaitSince(from, REGISTER, "\"state\":\"RUNNING\"", "\"agentName\":\"Agent\"", "\"nodeName\":\"node1\"");

        // While the manager is stopped, .agentlogs does not exist, and a disconnect advisory for
        // node1 leaves the agent's row at RUNNING.
        run("stop Manager");
        assertFalse(Files.exists(Path.of(".agentlogs")));
        run("raise advisory.fabric.Moderator type=NODE_DISCONNECTED entity=node1");
        assertTrue(run(AGENTS).contains("Agent | RUNNING | node1"), "a stopped manager no longer listens");
        from = events.size();
        // Starting the manager creates .agentlogs and sends a ping, and the agent answers that
        // ping with a Register.
        run("start Manager");
        assertTrue(Files.isDirectory(Path.of(".agentlogs")));
        awaitSince(from, "event.redsquare.agent.ping");
        awaitSince(from, REGISTER, "\"state\":\"RUNNING\"");
    }

    @Test
    void serviceStatesFollowTheConsole() throws Exception {
        // Provisioning loads the service types, so stopping a service at the console produces a
        // ServiceStateChange and updates the service table.
        request("Agent", "event.redsquare.ProcessProvisionRequest", "{}");
        int from = events.size();
        run("stop Billing.Invoices");
        awaitSince(from, "event.redsquare.agent.ServiceStateChange",
                "\"serviceGroup\":\"Billing\"", "\"serviceName\":\"Billing.Invoices\"", "\"serviceState\":\"STOPPED\"");
        assertTrue(run(SERVICES).contains("Billing.Invoices | Billing | STOPPED"));
        run("start Billing.Invoices");
        awaitSince(from, "event.redsquare.agent.ServiceStateChange", "\"serviceName\":\"Billing.Invoices\"", "\"serviceState\":\"STARTED\"");

        // A row for a service that does not exist is reported as UNKNOWN, and its stored state
        // becomes STOPPED. Deleting the row afterwards keeps it from affecting later tests.
        run("sql RedSquareAgentTS INSERT INTO \"rs$ServiceTypes\" VALUES ('Billing.Gone', 'Billing', 'STARTED')");
        awaitSince(from, "event.redsquare.agent.ServiceStateChange", "\"serviceName\":\"Billing.Gone\"", "\"serviceState\":\"UNKNOWN\"");
        assertTrue(run(SERVICES).contains("Billing.Gone | Billing | STOPPED"));
        run("sql RedSquareAgentTS DELETE FROM \"rs$ServiceTypes\" WHERE SERVICE_NAME='Billing.Gone'");
        awaitOutput(AGENTS, "Agent | RUNNING | node1");
    }

    @Test
    void processChangeInAQueueGivesOneListChange() throws Exception {
        // The queue listens for event.ledger, so raising that event with corr=L1 creates process
        // instance L1.
        request("Agent", "event.redsquare.CreateQueueRequest", "{\"queueName\":\"Ledger.Process\",\"queueType\":\"PROCESS_QUEUE\","
                + "\"eventId\":\"event.ledger\",\"numberOfConsumers\":1,\"offerInterval\":1000,\"deliveryAttempts\":3,\"timeout\":1000}");
        int from = events.size();
        run("raise event.ledger corr=L1 amount=5");
        awaitSince(from, "event.instance.change", "\"processId\":\"L1\"");
        awaitSince(from, "event.redsquare.agent.ProcessListChange", "\"agentName\":\"Agent\"");
        // After waiting longer than a second, there must still be only one ProcessListChange for
        // the single instance change.
        Thread.sleep(1200);
        assertEquals(1, since(from, "event.redsquare.agent.ProcessListChange").size());
    }

    @Test
    void stoppedAgentIsUnlistedAndComesBackOnStart() throws Exception {
        awaitOutput(AGENTS, "Agent | RUNNING | node1");
        int from = events.size();
        // Stopping the agent raises exactly one Register with STOPPED, and the count is checked
        // without waiting.
        run("stop Agent");
        assertEquals(1, since(from, REGISTER, "\"state\":\"STOPPED\"").size());
        assertTrue(run(AGENTS).contains("Agent | STOPPED | node1"));
        // A stopped agent is left out of the manager's agent list.
        assertFalse(request("Manager", "event.redsquare.AgentsListRequest", "{}").contains("node1"));
        // With the agent's consumers off, a connection advisory produces no notification for group
        // node1.
        run("raise advisory.connection.StateChange corr=S1");
        assertEquals(List.of(), since(from, "event.redsquare.notification", "\"group\":\"node1\""), "the agent's consumers are off");

        run("start Agent");
        awaitOutput(AGENTS, "Agent | RUNNING | node1");
        // Once the agent has restarted, the list holds one row for it, together with its HTTP
        // link.
        assertTrue(request("Manager", "event.redsquare.AgentsListRequest", "{}")
                .contains("\"rows\":[[\"Agent\",\"RUNNING\",\"node1\"]],\"targetProcessType\":null,\"targetProcessId\":null},"
                        + "\"httpLinks\":[\"http://127.0.0.1:8081\"]}"));
    }
}
