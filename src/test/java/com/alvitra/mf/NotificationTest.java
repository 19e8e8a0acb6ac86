/*
 * Tests how the agent turns events raised on the node into notification events, and how the
 * manager queues and filters them. Each test notes events.size() before raising events with the
 * console raise command, then reads only the events recorded after that index. fromAgent keeps
 * only the notifications whose source is the agent. The node is shared across the class, so entry
 * changes carry over between tests. The first test ends with AllOn to re-enable every entry.
 */
package com.alvitra.mf;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Events raised on the node becoming portal notifications, through the agent's entries and the manager's trigger. */
class NotificationTest extends NodeLinkSupport {

    private static final String NOTIFICATION = "event.redsquare.notification";
    /**
     * Agent-raised notifications carry this source; the manager's carry a different one, as the
     * test at 384 shows.
     */
    private static final String FROM_AGENT = "node1//RedSquareAgent.Agent";

    private static String action(String json) {
        return request("Agent", "event.redsquare.NotificationActionRequest", json);
    }

    /** The notifications the agent raised since {@code from} whose JSON holds every part. */
    private static List<String> fromAgent(int from, String... parts) {
        // Each result is the correlation id followed by the JSON, so tests can check both with one
        // startsWith.
        return since(from, NOTIFICATION, parts).stream().filter(e -> FROM_AGENT.equals(e.getEventSource()))
                .map(e -> e.getCorrelationId() + " " + json(e)).toList();
    }

    @Test
    void entryActionsDecideWhichEventsBecomeNotifications() {
        // Only events whose properties match the selector notify: N1 (level=high) does, N2
        // (level=low) does not.
        assertTrue(action("{\"eventId\":\"advisory.custom\",\"type\":\"ADVISORY\",\"selector\":\"level = 'high'\",\"enabled\":true,"
                + "\"action\":\"Create\"}").contains("\"success\":true"));
        int from = events.size();
        run("raise advisory.custom corr=N1 level=high");
        run("raise advisory.custom corr=N2 level=low");
        List<String> raised = fromAgent(from);
        assertEquals(1, raised.size(), raised.toString());
        // details lists correlationId and the other properties as key=value pairs. With no
        // process, group falls back to the node name.
        assertTrue(raised.get(0).startsWith("N1 {\"source\":\"node1\",\"description\":\"advisory.custom\","
                + "\"details\":\"correlationId=N1, level=high\",\"group\":\"node1\",\"severity\":\"INFO\""), raised.get(0));

        // A disabled entry stays in place but notifies nothing, so N3 leaves the count at 1.
        action("{\"eventId\":\"advisory.custom\",\"type\":\"ADVISORY\",\"selector\":\"level = 'high'\",\"enabled\":false,\"action\":\"Edit\"}");
        run("raise advisory.custom corr=N3 level=high");
        assertEquals(1, fromAgent(from).size(), "a disabled entry raises nothing");
        action("{\"eventId\":\"advisory.custom\",\"action\":\"Delete\"}");
        assertFalse(request("Agent", "event.redsquare.NotificationConfigurationRequest", "{}").contains("advisory.custom"));

        // AllOff disables every row, so the enabled count's last line is 0 and a StateChange
        // raises nothing. AllOn re-enables them, and the Runtime entry is then listed as enabled
        // with an empty selector.
        action("{\"action\":\"AllOff\"}");
        assertTrue(run("sql RedSquareAgentTS SELECT COUNT(*) FROM \"rs$Notifications\" WHERE ENABLED").endsWith("\n0"));
        run("raise advisory.connection.StateChange corr=N4");
        assertEquals(1, fromAgent(from).size(), "all entries are off");
        action("{\"action\":\"AllOn\"}");
        run("raise advisory.Runtime corr=N5");
        assertEquals(1, fromAgent(from, "\"description\":\"advisory.Runtime\"").size());
        assertTrue(request("Agent", "event.redsquare.NotificationConfigurationRequest", "{}")
                .contains("[\"advisory.Runtime\",true,\"ADVISORY\",\"\"]"));
    }

    @Test
    void badEntryRequestsAreRefused() {
        // An invalid selector is refused at Create and nothing is stored, so a matching event
        // later raises nothing.
        String reply = action("{\"eventId\":\"advisory.bad\",\"type\":\"ADVISORY\",\"selector\":\"level = = 1\",\"enabled\":true,\"action\":\"Create\"}");
        assertTrue(reply.startsWith("{\"success\":false,\"errorMessage\":\"Unable to Create entry! Reason: Invalid selector"), reply);
        assertFalse(request("Agent", "event.redsquare.NotificationConfigurationRequest", "{}").contains("advisory.bad"));
        int from = events.size();
        run("raise advisory.bad corr=B1 level=1");
        assertEquals(List.of(), fromAgent(from));
        reply = action("{\"eventId\":\"advisory.Runtime\"}");
        // With no action member, the message shows null where the action name goes.
        assertTrue(reply.startsWith("{\"success\":false,\"errorMessage\":\"Unable to null entry!"), reply);
    }

    @Test
    void notificationsAreGroupedByProcessQueueOrNode() {
        // Provisioning plus a Billing process configuration lets a source such as
        // node1//Billing.Orders be grouped under Billing.
        request("Agent", "event.redsquare.ProcessProvisionRequest", "{}");
        request("Agent", "event.redsquare.ProcessConfigurationCreate", "{\"processType\":\"Billing\",\"serviceGroup\":\"Billing\"}");
        int from = events.size();
        run("raise advisory.connection.StateChange source=node1//Billing.Orders corr=G1");
        run("raise advisory.ds.notif source=node1//QSPACE.RedSquareAgentQS corr=G2 name=qspace.ProcessQueue.Suspended collection=Ledger.Process");
        run("raise advisory.ds.notif source=node1//QSPACE.RedSquareAgentQS corr=G3 name=qspace.Other collection=Ledger.Process");
        run("raise exception.dbms.SQLStatement corr=G4 message=failed");
        // Four events give three notifications: the qspace.Other event (G3) raises none. The
        // StateChange notification carries RsPortalCorrelationId_node1 instead of G1.
        // Ledger.Process gives group Ledger, and the SQL exception gets group node1 with severity
        // ERROR.
        List<String> raised = fromAgent(from);
        assertEquals(3, raised.size(), raised.toString());
        assertTrue(raised.get(0).startsWith("RsPortalCorrelationId_node1 {\"source\":\"node1//Billing.Orders\","), raised.get(0));
        assertTrue(raised.get(0).contains("\"group\":\"Billing\""), raised.get(0));
        assertTrue(raised.get(1).startsWith("G2 {\"source\":\"node1//QSPACE.RedSquareAgentQS\""), raised.get(1));
        assertTrue(raised.get(1).contains("\"group\":\"Ledger\""), raised.get(1));
        assertTrue(raised.get(2).startsWith("G4 {") && raised.get(2).contains("\"group\":\"node1\",\"severity\":\"ERROR\""), raised.get(2));
    }

    @Test
    void managerTurnsItsBoundAdvisoriesIntoQueuedNotifications() {
        // Disabling the agent's entry makes the manager's notification the only one. It comes with
        // a null group and the type HTTPClientNotification.
        action("{\"eventId\":\"advisory.client.http\",\"type\":\"ADVISORY\",\"selector\":\"\",\"enabled\":false,\"action\":\"Edit\"}");
        int from = events.size();
        run("raise advisory.client.http source=node1//Billing.Orders corr=M1 client=portal");
        List<String> raised = since(from, NOTIFICATION).stream().map(e -> e.getEventSource() + " " + json(e)).toList();
        assertEquals(1, raised.size(), raised.toString());
        assertTrue(raised.get(0).startsWith("node1//RedSquareManager.Manager {\"source\":\"node1//Billing.Orders\","
                + "\"description\":\"advisory.client.http\",\"details\":\"correlationId=M1, client=portal\",\"group\":null,"
                + "\"severity\":\"INFO\",\"type\":\"HTTPClientNotification\""), raised.get(0));

        run("raise advisory.ds.notif source=node1//QSPACE.RedSquareAgentQS corr=M2 name=qspace.ProcessQueue.Resumed collection=Ledger.Process");
        // Ordered by SeqId; the HTTP client notification is queued with a null correlation id, and
        // M2 comes last.
        String queue = run("sql RedSquareManagerQS SELECT CorrelationId FROM \"RedSquareNotifications\" ORDER BY SeqId");
        assertTrue(queue.endsWith("\nnull\nM2"), "both land in the notification queue, newest last: " + queue);
    }

    @Test
    void filterReadsQueuedNotificationsNewestLastCappedAndSelected() {
        for (String id : List.of("F1", "F2", "F3")) {
            run("raise advisory.ds.notif corr=" + id + " name=qspace.ProcessQueue.Suspended collection=Filter.Process");
        }
        // With a cap of 2, only the newest two of F1–F3 come back, F2 before F3.
        String newest = request("Manager", "event.redsquare.FilterNotificationsRequest", "{\"maxRecordsNumber\":2}");
        assertTrue(newest.matches("\\{\"max\":2,\"notifications\":\\[\\{[^\\]]*correlationId=F2[^\\]]*correlationId=F3[^\\]]*]}"), newest);
        String selected = request("Manager", "event.redsquare.FilterNotificationsRequest",
                "{\"maxRecordsNumber\":5,\"selector\":\"CorrelationId = 'F1'\"}");
        assertTrue(selected.contains("correlationId=F1") && !selected.contains("correlationId=F2"), selected);
        // A selector that names an unknown column makes the console print "null".
        assertEquals("null", request("Manager", "event.redsquare.FilterNotificationsRequest",
                "{\"maxRecordsNumber\":5,\"selector\":\"NoSuchColumn = 1\"}"));
    }
}
