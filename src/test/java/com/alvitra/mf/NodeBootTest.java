/*
 * Checks that booting the node left both services with their tables and queues, and that the
 * console request command reaches each service. The agent's notification table must hold 59 rows,
 * its audit queues must mention event.audit., and the manager's notification queue must mention
 * its notification event id.
 */
package com.alvitra.mf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NodeBootTest extends NodeTestBase {

    @Test
    void bothServicesInitialiseTheirTablesAndQueues() {
        // The count is read from the end of the console output.
        assertTrue(run("sql RedSquareAgentTS SELECT COUNT(*) FROM \"rs$Notifications\"").endsWith("59"));
        for (String table : new String[]{"rs$ProcessConfiguration", "rs$ServiceTypes"}) {
            // Only checks that the query does not start with ERROR, which means the table exists;
            // its row count is not checked.
            assertFalse(run("sql RedSquareAgentTS SELECT COUNT(*) FROM \"" + table + "\"").startsWith("ERROR"), table);
        }
        for (String queue : new String[]{"Agent.Audit", "Agent.UserAudit", "Agent.SQLAudit"}) {
            // DESCRIBE output must mention the event.audit. prefix for each queue.
            assertTrue(run("sql RedSquareAgentQS DESCRIBE COLLECTION \"" + queue + "\"").contains("event.audit."), queue);
        }
        for (String table : new String[]{"rs$Users", "rs$UsersOrganizations", "rs$Agents", "rs$Processes", "rs$ProcessesDocumentation"}) {
            assertFalse(run("sql RedSquareManagerTS SELECT COUNT(*) FROM \"" + table + "\"").startsWith("ERROR"), table);
        }
        String queue = run("sql RedSquareManagerQS DESCRIBE COLLECTION \"RedSquareNotifications\"");
        assertTrue(queue.contains("event.redsquare.notification"), queue);
    }

    @Test
    void agentRequestListsTheNotificationRows() {
        String reply = request("Agent", "event.redsquare.NotificationConfigurationRequest", "{}");
        assertTrue(reply.contains("[\"advisory.connection.StateChange\",true,\"ADVISORY\",\"\"]"), reply);
    }

    @Test
    void managerRequestAnswersWithARowSet() {
        String reply = request("Manager", "event.redsquare.ProcessTypesRequest", "{}");
        assertTrue(reply.startsWith("{\"columns\":5,\"rows\":["), reply);
    }

    @Test
    void unknownRequestIdGivesAnEmptyReply() {
        // A request id that no service answers prints "null".
        assertEquals("null", request("Agent", "event.redsquare.NoSuchRequest", "{}"));
    }
}
