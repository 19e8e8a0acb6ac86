/*
 * Tests drive the agent's requests about process types, their process and audit queues and their
 * recipients by sending JSON through agent(...) and checking the reply text. They also check the
 * progress steps logged after a mark, the event data published, and the rows read back with ts
 * (the configuration table) and qs (queue collections). Each test first builds its own type and
 * queue names with createType and createQueue, then repeats the request or uses an unknown name to
 * reach the failing reply. Progress entries are compared as "from>to:STATUS" strings, so each
 * expected list fixes the exact order of steps.
 */
package com.alvitra.mf;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Process types, their queues and recipients. */
class AgentQueueJobsTest extends AgentTestSupport {

    /**
     * Matched as a substring, so a reply passes whatever fields follow the success flag.
     */
    private static final String OK = "\"success\":true";
    /**
     * Shared failing fragment of the configuration update, consumer update, suspend and resume
     * requests when the named type or queue has no queue.
     */
    private static final String NO_QUEUE = "\"success\":false,\"errorMessage\":\"Failed to get process queue.\"";

    /**
     * Reads the given columns of one rs$ProcessConfiguration row through ts; the text starts with
     * a header line and joins columns with " | ", which is why callers check the row with
     * endsWith.
     */
    private static String config(String type, String column) {
        return ts("SELECT " + column + " FROM \"rs$ProcessConfiguration\" WHERE PROCESS_NAME='" + type + "'");
    }

    /**
     * The extra text is spliced inside the JSON object as is, so it must be empty or start with a
     * comma, as in ",\"recreate\":true".
     */
    private static String recipient(String name, String queue, String eventId, String more) {
        return agent("CreateRecipientRequest", "{\"name\":\"" + name + "\",\"queueName\":\"" + queue + "\",\"eventID\":\"" + eventId + "\"" + more + "}");
    }

    @Test
    void processConfigurationIsCreatedOnce() {
        // Taken before the create so that progress(m) and data(m, ...) see only what this creation
        // produced.
        int m = mark();
        assertTrue(createType("Orders", "Billing").contains(OK + ",\"errorMessage\":null,\"additionalMessage\":null,\"processType\":\"Orders\""));
        assertEquals(List.of("createConfigurationStart>createConfigurationBeginDataBaseUpdate:OK",
                "createConfigurationBeginDataBaseUpdate>createConfigurationBeginDataBaseUpdate:RUNNING",
                "createConfigurationBeginDataBaseUpdate>sendingEventToManager:OK", "sendingEventToManager>updatingManagerTable:OK",
                "updatingManagerTable>updatingManagerTable:RUNNING"), progress(m));
        // A newly created type is announced to the manager with state UNKNOWN.
        assertTrue(data(m, "event.redsquare.agent.ProcessStateChange").contains("\"processType\":\"Orders\",\"processState\":\"UNKNOWN\""));
        // Defaults of a new type: description is the name plus " flow", flow SEQ, organization
        // RedSquare, certified delivery on, not staged, state UNDEPLOYED.
        assertTrue(config("Orders", "PROCESS_DESCRIPTION, FLOW_TYPE, ORGANIZATION, CERTIFIED_DELIVERY, STAGED, SERVICE_GROUP, PROCESS_STATE")
                .endsWith("\nOrders flow | SEQ | RedSquare | true | false | Billing | UNDEPLOYED"));
        m = mark();
        // A second create with the same name returns the text "null", and its third step fails as
        // NOK with no following step.
        assertEquals("null", createType("Orders", "Billing"));
        assertEquals("createConfigurationBeginDataBaseUpdate>:NOK", progress(m).get(2));
    }

    @Test
    void processConfigurationUpdateChangesTheRowAndTheQueueFlag() {
        createType("Shipments", "Billing");
        createQueue("Shipments.Process", "PROCESS_QUEUE", "event.shipment");
        // Changes flow type to PAR, the organization and the three boolean flags together, so each
        // column read below shows a value different from the defaults.
        String update = "{\"processType\":\"Shipments\",\"processDescription\":\"v2\",\"serviceGroup\":\"Billing\",\"constraintEvent\":\"event.shipment\","
                + "\"processFlowType\":\"PAR\",\"processFlowStart\":\"Billing.Orders\",\"organization\":\"Sales\",\"certifiedDelivery\":false,"
                + "\"staged\":true,\"suspendOnFailure\":true}";
        assertTrue(agent("ProcessConfigurationUpdate", update).contains(OK));
        assertTrue(config("Shipments", "PROCESS_DESCRIPTION, FLOW_TYPE, ORGANIZATION, CERTIFIED_DELIVERY, STAGED, SUSPEND_ON_FAILURE")
                .endsWith("\nv2 | PAR | Sales | false | true | true"));
        // suspendOnFailure is also pushed into the queue's poller settings, which DESCRIBE
        // COLLECTION shows.
        assertTrue(qs("DESCRIBE COLLECTION \"Shipments.Process\"").contains("Poller Suspend On Failure | true"));
        // without a queue the row still changes, and the reply tells of the missing queue
        createType("Drafts", "Billing");
        // Drafts has a configuration row but no queue.
        assertTrue(agent("ProcessConfigurationUpdate", update.replace("Shipments", "Drafts")).contains(NO_QUEUE));
        assertTrue(config("Drafts", "PROCESS_DESCRIPTION").endsWith("\nv2"));
    }

    @Test
    void processConfigurationIsReadBackWithItsLiveQueue() {
        createType("Parcels", "Billing");
        createQueue("Parcels.Process", "PROCESS_QUEUE", "event.parcel");
        createQueue("Parcels.Audit", "AUDIT_QUEUE", "event.parcel.audit");
        // One recipient and one raised constraint event give the recipient list and a queue size
        // of 1 in the reply below.
        recipient("Sink", "Parcels.Process", "event.parcel.out", "");
        run("raise event.parcel corr=X1");
        String reply = agent("ProcessConfigurationRequest", "{\"processType\":\"Parcels\"}");
        // The SQL audit queue name is empty because only a process and an audit queue exist, and
        // the consumer values 2, 100, 2000 and 5 are those of a queue that never got a consumer
        // update.
        for (String part : List.of("\"processDescription\":\"Parcels flow\",\"serviceGroup\":\"Billing\"", "\"processQueueName\":\"Parcels.Process\"",
                "\"auditQueueName\":\"Parcels.Audit\",\"SQLAuditQueueName\":\"\"", "\"processQueueStatus\":\"RUNNING\",\"processQueueSize\":1",
                "\"recipients\":[{\"name\":\"Sink\",\"description\":null,\"routingRules\":null,\"eventId\":\"event.parcel.out\",\"certified\":false}]",
                "\"consumersSize\":2,\"consumersOfferInterval\":100,\"consumersTimeout\":2000,\"consumersNumerOfAttempts\":5",
                "\"certifiedDelivery\":true,\"suspendOnFailure\":false,\"staged\":false")) {
            // The failure message names the missing fragment and the whole reply.
            assertTrue(reply.contains(part), part + " in " + reply);
        }
        // An unknown type gives the text "null" rather than an error reply.
        assertEquals("null", agent("ProcessConfigurationRequest", "{\"processType\":\"Nope\"}"));
    }

    @Test
    void processAndAuditQueuesAreCreatedAndFedByTheirEvents() {
        createType("Refunds", "Billing");
        int m = mark();
        assertTrue(createQueue("Refunds.Process", "PROCESS_QUEUE", "event.refund").contains(OK));
        // Queue creation has no manager step, so the last step goes to an empty target with OK.
        assertEquals(List.of("createQueueStart>createQueueBeginDataBaseUpdate:OK",
                "createQueueBeginDataBaseUpdate>createQueueBeginDataBaseUpdate:RUNNING", "createQueueBeginDataBaseUpdate>:OK"), progress(m));
        // Creating the process queue stores its event id as the type's constraint event.
        assertTrue(config("Refunds", "CONSTRAINT_EVENT").endsWith("\nevent.refund"));
        m = mark();
        // Raising the constraint event enqueues a row whose ProcessId, EventGroupId and EventKey
        // come from corr, group and key, and publishes an ENQUEUED instance change.
        run("raise event.refund corr=R1 group=G key=K");
        assertTrue(qs("SELECT ProcessId, EventGroupId, EventKey, State FROM \"Refunds.Process\"").endsWith("\nR1 | G | K | ENQUEUED"));
        assertTrue(data(m, "event.instance.change").contains("\"state\":\"ENQUEUED\",\"processId\":\"R1\",\"processGroupId\":\"G\""));
        assertTrue(createQueue("Refunds.Audit", "AUDIT_QUEUE", "event.refund.audit").contains(OK));
        // The audit queue is fed by its own event id, and the Message field lands in the row keyed
        // by CorrelationId.
        run("raise event.refund.audit corr=R1 Message=checked");
        assertTrue(qs("SELECT CorrelationId, Message FROM \"Refunds.Audit\"").endsWith("\nR1 | checked"));
        m = mark();
        // Creating an existing queue again fails, and the failure shows as NOK on the third step.
        assertTrue(createQueue("Refunds.Process", "PROCESS_QUEUE", "event.refund").contains("\"success\":false,\"errorMessage\":\"Unable to create queue\""));
        assertEquals("createQueueBeginDataBaseUpdate>:NOK", progress(m).get(2));
    }

    @Test
    void queueConsumerSettingsAreUpdated() {
        createType("Credits", "Billing");
        createQueue("Credits.Process", "PROCESS_QUEUE", "event.credit");
        String update = "{\"queueName\":\"Credits.Process\",\"numberOfConsumers\":4,\"offerInterval\":50,\"deliveryAttempts\":7,\"timeout\":1500,\"suspendOnFailure\":true}";
        // Here processType in the reply carries the queue name, not the type.
        assertTrue(agent("UpdateQueueConsumerRequest", update).contains(OK + ",\"errorMessage\":null,\"additionalMessage\":null,\"processType\":\"Credits.Process\""));
        // deliveryAttempts is reported back as consumersNumerOfAttempts and timeout as
        // consumersTimeout, in the reply's own spelling.
        assertTrue(agent("ProcessConfigurationRequest", "{\"processType\":\"Credits\"}")
                .contains("\"consumersSize\":4,\"consumersOfferInterval\":50,\"consumersTimeout\":1500,\"consumersNumerOfAttempts\":7"));
        assertTrue(qs("DESCRIBE COLLECTION \"Credits.Process\"").endsWith("Poller Suspend On Failure | true"));
        // The replace turns the queue name into Nope.Process, which does not exist.
        assertTrue(agent("UpdateQueueConsumerRequest", update.replace("Credits", "Nope")).contains(NO_QUEUE));
    }

    @Test
    void recipientsAreCreatedPlainCertifiedWithRulesAndRecreated() {
        createType("Loans", "Billing");
        createQueue("Loans.Process", "PROCESS_QUEUE", "event.loan");
        assertTrue(recipient("Plain", "Loans.Process", "event.loan.out", "").contains("Recipient has been created!"));
        // A certified recipient with a routing rule, kept alongside the plain one.
        assertTrue(recipient("Big", "Loans.Process", "event.loan.big", ",\"certified\":true,\"routingRules\":\"amount > 100\"")
                .contains("Recipient has been created!"));
        // With recreate set, an existing name is redefined instead of rejected.
        assertTrue(recipient("Plain", "Loans.Process", "event.loan.out2", ",\"recreate\":true").contains("Recipient definition has been updated!"));
        // Without recreate, the same name fails, and the definition from the recreate above stays
        // in place.
        assertTrue(recipient("Plain", "Loans.Process", "event.loan.out3", "").contains("\"success\":false,\"errorMessage\":\"Unable to create recipient "));
        String reply = agent("ProcessConfigurationRequest", "{\"processType\":\"Loans\"}");
        // Plain still points at event.loan.out2, showing that the failed call changed nothing.
        assertTrue(reply.contains("\"recipients\":[{\"name\":\"Big\",\"description\":null,\"routingRules\":\"amount > 100\",\"eventId\":\"event.loan.big\","
                + "\"certified\":true},{\"name\":\"Plain\",\"description\":null,\"routingRules\":null,\"eventId\":\"event.loan.out2\",\"certified\":false}]"), reply);
    }

    @Test
    void recipientIsRemovedOnce() {
        createType("Leases", "Billing");
        createQueue("Leases.Process", "PROCESS_QUEUE", "event.lease");
        // A name with a space is accepted and echoed back in the removal message.
        assertTrue(recipient("Night Sink", "Leases.Process", "event.lease.out", "").contains("Recipient has been created!"));
        String removal = "{\"name\":\"Night Sink\",\"queueName\":\"Leases.Process\"}";
        assertTrue(agent("RemoveRecipientRequest", removal).contains(OK + ",\"errorMessage\":null,\"additionalMessage\":\"Recipient Night Sink has been removed from Leases.Process\""));
        assertTrue(agent("ProcessConfigurationRequest", "{\"processType\":\"Leases\"}").contains("\"recipients\":[]"));
        // Removing the same recipient a second time fails.
        assertTrue(agent("RemoveRecipientRequest", removal).contains("\"success\":false,\"errorMessage\":\"Unable to remove recipient\""));
    }

    @Test
    void queueIsDroppedAndItsConstraintCleared() {
        createType("Fees", "Billing");
        createQueue("Fees.Process", "PROCESS_QUEUE", "event.fee");
        int m = mark();
        assertTrue(agent("DropQueueRequest", "{\"queueName\":\"Fees.Process\"}").contains(OK + ",\"errorMessage\":null,\"additionalMessage\":\"Queue Fees.Process' was dropped.\""));
        assertEquals(List.of("dropQueueStart>dropQueueBeginDataBaseUpdate:OK", "dropQueueBeginDataBaseUpdate>dropQueueBeginDataBaseUpdate:RUNNING",
                "dropQueueBeginDataBaseUpdate>:OK"), progress(m));
        // Only the header line is left, so the dropped queue's constraint event is cleared to an
        // empty value.
        assertEquals("CONSTRAINT_EVENT\n", config("Fees", "CONSTRAINT_EVENT"));
        // A query on a dropped collection returns text starting with ERROR rather than throwing.
        assertTrue(qs("SELECT COUNT(*) FROM \"Fees.Process\"").startsWith("ERROR"));
        m = mark();
        assertTrue(agent("DropQueueRequest", "{\"queueName\":\"Fees.Process\"}").contains("\"success\":false"));
        assertEquals("dropQueueBeginDataBaseUpdate>:NOK", progress(m).get(2));
    }

    @Test
    void processQueueIsSuspendedAndResumed() {
        // No createType here: suspend and resume act on the queue named after the type plus
        // ".Process".
        createQueue("Notes.Process", "PROCESS_QUEUE", "event.note");
        assertTrue(agent("SuspendProcessQueueRequest", "{\"processType\":\"Notes\"}").contains("\"additionalMessage\":\"Queue of Notes has been suspended.\""));
        assertTrue(qs("SHOW QUEUE STATE FOR \"Notes.Process\"").endsWith("\nSUSPENDED"));
        assertTrue(agent("ResumeProcessQueueRequest", "{\"processType\":\"Notes\"}").contains("\"additionalMessage\":\"Queue of Notes has been resumed.\""));
        assertTrue(qs("SHOW QUEUE STATE FOR \"Notes.Process\"").endsWith("\nRUNNING"));
        assertTrue(agent("SuspendProcessQueueRequest", "{\"processType\":\"Nope\"}").contains(NO_QUEUE));
        assertTrue(agent("ResumeProcessQueueRequest", "{\"processType\":\"Nope\"}").contains(NO_QUEUE));
    }

    @Test
    void purgeEmptiesTheQueueAndTheAuditsOfItsProcesses() {
        createQueue("Tolls.Process", "PROCESS_QUEUE", "event.toll");
        run("raise event.toll corr=T1");
        run("raise event.toll corr=T2");
        // Audits of T1 and T2 go to all three audit collections; T9 is never enqueued, so its
        // audit must survive the purge.
        run("raise event.audit.process corr=T1 key=S Message=m");
        run("raise event.audit.sql corr=T2 key=S SQL=X");
        run("raise event.audit.user corr=T1 Message=u");
        run("raise event.audit.process corr=T9 key=S Message=kept");
        assertTrue(agent("PurgeProcessQueueRequest", "{\"processType\":\"Tolls\"}").contains("\"additionalMessage\":\"Queue of Tolls has been purged.\""));
        assertTrue(qs("SELECT COUNT(*) FROM \"Tolls.Process\"").endsWith("\n0"));
        String in = " WHERE CorrelationId IN ('T1','T2','T9')";
        // The union over the three audit collections must hold only T9, so the purge removes
        // audits only for process ids that were in the queue.
        assertEquals("CORRELATIONID\nT9", qs("SELECT CorrelationId FROM \"Agent.Audit\"" + in + " UNION ALL SELECT CorrelationId FROM \"Agent.SQLAudit\""
                + in + " UNION ALL SELECT CorrelationId FROM \"Agent.UserAudit\"" + in));
        // An unknown type fails earlier, while looking up process ids.
        assertTrue(agent("PurgeProcessQueueRequest", "{\"processType\":\"Nope\"}").contains("\"success\":false,\"errorMessage\":\"Failed to get process ids.\""));
    }

    @Test
    void processTypeIsRemovedWithAndWithoutItsQueue() {
        createType("Bonds", "Billing");
        createQueue("Bonds.Process", "PROCESS_QUEUE", "event.bond");
        run("raise event.bond corr=B1");
        run("raise event.audit.process corr=B1 key=S Message=m");
        int m = mark();
        assertTrue(agent("RemoveProcessTypeRequest", "{\"processType\":\"Bonds\"}").contains(OK + ",\"errorMessage\":null,\"additionalMessage\":\"Bonds is Removed\""));
        // Closing steps shared by removals with and without a queue.
        List<String> tail = List.of("removeAgentConfiguration>removeAgentConfiguration:RUNNING", "removeAgentConfiguration>sendingEventToManager:OK",
                "sendingEventToManager>sendingEventToManager:RUNNING", "sendingEventToManager>:OK");
        // With a queue, removal drops it and purges its audits before removing the configuration,
        // nine steps in all.
        assertEquals(List.of("removeProcessStart>dropProcessQueue:OK", "dropProcessQueue>dropProcessQueue:RUNNING", "dropProcessQueue>purgingAuditQueues:OK",
                "purgingAuditQueues>purgingAuditQueues:RUNNING", "purgingAuditQueues>removeAgentConfiguration:OK"), progress(m).subList(0, 5));
        assertEquals(tail, progress(m).subList(5, 9));
        assertTrue(data(m, "event.redsquare.agent.ProcessStateChange").contains("\"processType\":\"Bonds\",\"processState\":\"DELETED\""));
        assertTrue(qs("SELECT COUNT(*) FROM \"Bonds.Process\"").startsWith("ERROR"));
        assertTrue(qs("SELECT COUNT(*) FROM \"Agent.Audit\" WHERE CorrelationId='B1'").endsWith("\n0"));
        assertTrue(config("Bonds", "COUNT(*)").endsWith("\n0"));
        createType("Stocks", "Billing");
        m = mark();
        assertTrue(agent("RemoveProcessTypeRequest", "{\"processType\":\"Stocks\"}").contains("\"additionalMessage\":\"Stocks is Removed\""));
        // Without a queue, removal goes straight from the start to removeAgentConfiguration.
        assertEquals("removeProcessStart>removeAgentConfiguration:OK", progress(m).get(0));
        assertEquals(tail, progress(m).subList(1, 5));
        assertTrue(config("Stocks", "COUNT(*)").endsWith("\n0"));
    }
}
