package com.alvitra.mf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NodeBootTest extends NodeTestBase {

    @Test
    void bothServicesInitialiseTheirTablesAndQueues() {
        assertTrue(run("sql RedSquareAgentTS SELECT COUNT(*) FROM \"rs$Notifications\"").endsWith("59"));
        String queues = run("sql RedSquareAgentQS DESCRIBE COLLECTION \"Agent.UserAudit\"");
        assertTrue(queues.contains("event.audit.user"), queues);
        assertTrue(run("sql RedSquareManagerTS SELECT COUNT(*) FROM \"rs$Users\"").endsWith("0"));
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
        assertEquals("null", request("Agent", "event.redsquare.NoSuchRequest", "{}"));
    }
}
