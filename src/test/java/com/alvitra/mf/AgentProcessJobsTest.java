/*
 * Integration tests of the agent's process requests. The @BeforeAll method builds two process
 * queues and raises events once for the whole class. Orders is only read; each Returns test works
 * on its own process, R1 to R5, so the Returns tests do not depend on their order. Requests go
 * through agent(name, json) and are checked against the JSON reply. qs reads the queues and audit
 * tables as a header line followed by value lines. mark() records a point so that since, data and
 * progress see only events raised after it.
 */
package com.alvitra.mf;

import com.alvitra.sdo.event.AuditEvent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Processes of a queue and their audit. Orders holds P1-P6 (P1-P3 discarded) and the audit
 * of A1; the operations run on Returns.
 */
class AgentProcessJobsTest extends AgentTestSupport {

    @BeforeAll
    static void processes() {
        createType("Orders", "Billing");
        createQueue("Orders.Process", "PROCESS_QUEUE", "event.billing.order");
        for (int i = 1; i <= 6; i++) {
            // For i=1 and i=2 the group is G1, for i=3 to 6 it is G2, and keys run K1 to K6; only
            // P2 carries data {"a":2}, which the payload test reads.
            run("raise event.billing.order corr=P" + i + " group=G" + (i < 3 ? 1 : 2) + " key=K" + i + (i == 2 ? " data={\"a\":2}" : ""));
        }
        for (int i = 1; i <= 3; i++) {
            // Orders ends with three DISCARDED and three ENQUEUED processes, which the statistics
            // test counts.
            agent("DiscardProcessRequest", "{\"processType\":\"Orders\",\"processId\":\"P" + i + "\"}");
        }
        createQueue("Returns.Process", "PROCESS_QUEUE", "event.return");
        for (int i = 1; i <= 5; i++) {
            run("raise event.return corr=R" + i);
        }
        // Suffix shared by the Step2 audit entries: group G1 and source
        // node1//DBEventSink.OrdersDB.
        String sink = " group=G1 key=Step2 source=node1//DBEventSink.OrdersDB";
        // Raised with no source; the process audit reply shows node1//Console for this Step1
        // entry.
        run("raise event.audit.process corr=A1 group=G1 key=Step1 Message=received Severity=INFO");
        run("raise event.audit.process corr=A1" + sink + " Message=stored");
        // Only this SQL audit carries URL, database and component data, so the second one reads
        // null in those columns.
        run("raise event.audit.sql corr=A1" + sink + " SQL=INSERT_ORDER Database=ORDERS URL=jdbc:h2:mem:orders ComponentType=DBEventSink "
                + "ComponentName=OrdersDB SQLType=INSERT");
        run("raise event.audit.sql corr=A1" + sink + " SQL=UPDATE_STOCK");
        run("raise event.audit.user corr=A1 group=Orders key=Step3 userName=admin Message=looked");
        // A2 lets the A1 queries show that entries of other processes are left out.
        run("raise event.audit.process corr=A2 key=Step1 Message=other");
    }

    private static JsonNode tree(String json) throws Exception {
        return new ObjectMapper().readTree(json);
    }

    /** Column n of every row of a row set reply, joined by commas. */
    private static String column(JsonNode rowSet, int n) {
        List<String> values = new ArrayList<>();
        // Jackson's asText gives "null" for a JSON null, which is why a missing URL shows as null
        // in the joined text.
        rowSet.get("rows").forEach(row -> values.add(row.get(n).asText()));
        return String.join(",", values);
    }

    private static String list(String query) throws Exception {
        JsonNode reply = tree(agent("ProcessListRequest", "{\"processType\":\"Orders\"," + query + "}"));
        // processNumber is 6 for every unfiltered query, so it counts the whole queue, discarded
        // processes included, whatever the strategy or page; the query text serves as the failure
        // message.
        assertEquals(6, reply.get("processNumber").asInt(), query);
        return column(reply.get("processes"), 0);
    }

    /**
     * more must start with a comma, for example ",\"comment\":\"bad order\"", or be empty.
     */
    private static String process(String type, String id, String more) {
        return "{\"processType\":\"" + type + "\",\"processId\":\"" + id + "\",\"userName\":\"operator\"" + more + "}";
    }

    private static String state(String id) {
        // Reply is "STATE" alone when the process row is gone, or "STATE\n" followed by its state.
        return qs("SELECT State FROM \"Returns.Process\" WHERE ProcessId='" + id + "'");
    }

    @Test
    void processListByTopWindowAndPages() throws Exception {
        // TOP returns the newest processes first, so P6, P5, P4 for three.
        assertEquals("P6,P5,P4", list("\"strategy\":\"TOP\",\"processNumber\":3"));
        // the window centres on the oldest enqueued process, P4
        assertEquals("P5,P4,P3,P2", list("\"strategy\":\"WINDOW\",\"processNumber\":4"));
        // a window with fewer processes than asked for falls back to the newest ones
        assertEquals("P6,P5,P4,P3,P2,P1", list("\"strategy\":\"WINDOW\",\"processNumber\":10"));
        // Page size 2, newest first: page 1 holds P6 and P5, page 2 holds P4 and P3; with ASC,
        // page 2 is P3 and P4.
        assertEquals("P4,P3", list("\"strategy\":\"PAGING\",\"processNumber\":2,\"pageNumber\":2"));
        assertEquals("P3,P4", list("\"strategy\":\"PAGING\",\"processNumber\":2,\"pageNumber\":2,\"order\":\"ASC\""));
        // With page size 4, page 2 holds only the two remaining rows.
        assertEquals("P2,P1", list("\"strategy\":\"PAGING\",\"processNumber\":4,\"pageNumber\":2"));
        // Page 4 of size 2 starts after the sixth row, so the list is empty.
        assertEquals("", list("\"strategy\":\"PAGING\",\"processNumber\":2,\"pageNumber\":4"));
        // The filter keeps P3 to P6, so processNumber is 4 and page 2 of size 3 holds only P3.
        JsonNode filtered = tree(agent("ProcessListRequest", "{\"processType\":\"Orders\",\"strategy\":\"PAGING\",\"processNumber\":3,"
                + "\"pageNumber\":2,\"filter\":\"EventGroupId='G2'\"}"));
        assertEquals(4, filtered.get("processNumber").asInt());
        assertEquals("P3", column(filtered.get("processes"), 0));
        // An unknown process type gives a JSON null reply rather than an error.
        assertEquals("null", agent("ProcessListRequest", "{\"processType\":\"Nope\",\"strategy\":\"TOP\",\"processNumber\":3}"));
    }

    @Test
    void processMessageShowsTheHeaderOfTheQueuedEvent() {
        String reply = agent("ProcessMessageRequest", process("Orders", "P4", ""));
        // Each row is label, widget kind, value; the last row closes the rows array before the
        // target fields. Payload Size is undefined because P4 was raised without data.
        for (String row : List.of("[\"Process Group\",\"label\",\"G2\"]", "[\"Event Id\",\"textfield\",\"event.billing.order\"]",
                "[\"Event Key\",\"textfield\",\"K4\"]", "[\"Correlation Id\",\"textfield\",\"P4\"]", "[\"State\",\"textfield\",\"ENQUEUED\"]",
                "[\"Payload Size\",\"textfield\",\"undefined\"]],\"targetProcessType\":\"Orders\",\"targetProcessId\":\"P4\"")) {
            assertTrue(reply.contains(row), row + " in " + reply);
        }
        // An unknown id in a known queue gives null, while an unknown queue gives an error row.
        assertEquals("null", agent("ProcessMessageRequest", process("Orders", "PX", "")));
        assertTrue(agent("ProcessMessageRequest", process("Nope", "PX", "")).contains("[[\"Error\",\"error\",\"PX process isn't found in Nope\"]]"));
    }

    @Test
    void processPayloadIsTheQueuedEventsData() throws Exception {
        // The payload is the third cell of the first row; the check only needs a and 2 to appear
        // between > and <.
        String payload = tree(agent("ProcessMessagePayloadRequest", process("Orders", "P2", ""))).get("rows").get(0).get(2).asText();
        assertTrue(payload.contains(">a<") && payload.contains(">2<"), payload);
        // Payload Size equals the payload's length in characters, reported as bytes.
        assertTrue(agent("ProcessMessageRequest", process("Orders", "P2", "")).contains("[\"Payload Size\",\"textfield\",\"" + payload.length() + " bytes\"]"));
        assertEquals("null", agent("ProcessMessagePayloadRequest", process("Orders", "PX", "")));
    }

    @Test
    void processPropertiesDescribeTheQueue() {
        assertEquals("{\"processType\":\"Orders\",\"processState\":\"RUNNING\",\"constraint\":\"event.billing.order\",\"consumers\":[{\"name\":\"consumer\","
                + "\"state\":\"RUNNING\",\"offerInterval\":100,\"numberOfAttempts\":5,\"timeout\":2000,\"suspendOnFailure\":false}]}",
                agent("ProcessPropertiesRequest", "{\"processType\":\"Orders\"}"));
        assertEquals("null", agent("ProcessPropertiesRequest", "{\"processType\":\"Nope\"}"));
    }

    @Test
    void processStatisticsCountEveryState() throws Exception {
        JsonNode stats = tree(agent("ProcessStatisticsRequest", "{\"processType\":\"Orders\"}"));
        List<String> counts = new ArrayList<>();
        stats.get("rows").forEach(row -> counts.add(row.get(0).asText() + "=" + row.get(1).asText()));
        // One row per state, states with a zero count included.
        assertEquals(10, counts.size());
        assertTrue(counts.containsAll(List.of("ENQUEUED=3", "DISCARDED=3", "LOCKED_FOR_OFFER=0")), counts.toString());
        assertEquals("null", agent("ProcessStatisticsRequest", "{\"processType\":\"Nope\"}"));
    }

    @Test
    void discardMarksTheProcessAuditsItAndResumesTheQueue() {
        // Suspended first so the test can show that discarding resumes the queue.
        agent("SuspendProcessQueueRequest", "{\"processType\":\"Returns\"}");
        int m = mark();
        assertTrue(agent("DiscardProcessRequest", process("Returns", "R1", ",\"comment\":\"bad order\""))
                .contains("\"success\":true,\"errorMessage\":null,\"additionalMessage\":\"Process R1 was discarded successfully.\""));
        assertEquals("STATE\nDISCARDED", state("R1"));
        assertTrue(qs("SHOW QUEUE STATE FOR \"Returns.Process\"").endsWith("\nRUNNING"));
        // The audit group is the process type and the severity WARNING.
        assertEquals("MESSAGE | USERNAME | EVENTGROUPID | Severity\nUser operator discarded R1. | operator | Returns | WARNING",
                qs("SELECT Message, userName, EventGroupId, \"Severity\" FROM \"Agent.UserAudit\" WHERE CorrelationId='R1'"));
        assertEquals("bad order", since(m, "event.audit.user").get(0).getEventStringProperty("userComment"));
        String notification = data(m, "event.redsquare.notification");
        // \Q...\E keeps the JSON literal and only the date is matched as digits, since the
        // notification is dated when made; group and source are both node1.
        assertTrue(notification.matches("\\Q{\"source\":\"node1\",\"description\":\"User operator discarded R1.\",\"details\":\"bad order\","
                + "\"group\":\"node1\",\"severity\":\"GENERIC\",\"type\":\"UserAction\",\"date\":\\E\\d+}"), "dated when made: " + notification);
        assertEquals("R1", since(m, "event.redsquare.notification").get(0).getCorrelationId());
        assertTrue(agent("DiscardProcessRequest", process("Returns", "RX", "")).contains("\"success\":false"));
    }

    @Test
    void retryEnqueuesTheProcessAgainAndResumesTheQueue() {
        // Discarded first so the retry acts on a discarded process.
        agent("DiscardProcessRequest", process("Returns", "R2", ""));
        agent("SuspendProcessQueueRequest", "{\"processType\":\"Returns\"}");
        assertTrue(agent("RetryProcessRequest", process("Returns", "R2", "")).contains("\"additionalMessage\":\"Process R2 was retried.\""));
        assertEquals("STATE\nENQUEUED", state("R2"));
        assertTrue(qs("SHOW QUEUE STATE FOR \"Returns.Process\"").endsWith("\nRUNNING"));
        assertTrue(qs("SELECT Message FROM \"Agent.UserAudit\" WHERE CorrelationId='R2'").endsWith("\nUser operator retried R2."));
        assertTrue(agent("RetryProcessRequest", process("Returns", "RX", "")).contains("\"success\":false,\"errorMessage\":\"Process 'RX' not found"));
    }

    @Test
    void reofferEnqueuesTheProcessAgainAndLeavesTheQueueSuspended() {
        agent("DiscardProcessRequest", process("Returns", "R3", ""));
        agent("SuspendProcessQueueRequest", "{\"processType\":\"Returns\"}");
        int m = mark();
        assertTrue(agent("ReofferProcessRequest", process("Returns", "R3", "")).contains("\"additionalMessage\":\"Process R3 was reoffered.\""));
        assertEquals("STATE\nENQUEUED", state("R3"));
        // Reoffer leaves the queue suspended, unlike discard and retry, so the next line resumes
        // it for later Returns tests.
        assertTrue(qs("SHOW QUEUE STATE FOR \"Returns.Process\"").endsWith("\nSUSPENDED"));
        agent("ResumeProcessQueueRequest", "{\"processType\":\"Returns\"}");
        assertTrue(data(m, "event.redsquare.notification").contains("\"description\":\"User operator reoffered R3.\""));
        assertTrue(agent("ReofferProcessRequest", process("Returns", "RX", "")).contains("\"success\":false"));
    }

    @Test
    void removeDeletesTheProcessUnlessItIsLockedForOffer() {
        int m = mark();
        // A successful removal has no additionalMessage and echoes the process type and id.
        assertTrue(agent("RemoveProcessRequest", process("Returns", "R4", ""))
                .contains("\"success\":true,\"errorMessage\":null,\"additionalMessage\":null,\"processType\":\"Returns\",\"processId\":\"R4\""));
        assertEquals("STATE", state("R4"));
        AuditEvent audit = (AuditEvent) since(m, "event.audit.user").get(0);
        assertEquals("User operator removed R4.", audit.getAuditData());
        assertEquals("Process Removal.", audit.getEventStringProperty("userComment"));
        assertTrue(data(m, "event.redsquare.notification").contains("\"description\":\"User operator removed R4.\",\"details\":\"Process Removal.\""));
        // the audit rows of the removed process are purged right after
        assertTrue(qs("SELECT COUNT(*) FROM \"Agent.UserAudit\" WHERE CorrelationId='R4'").endsWith("\n0"));
        // The purge is reported as exactly one progress notification.
        assertEquals(List.of("purgingAuditQueues>purgingAuditQueues:RUNNING"), progress(m));
        // Set straight in the table to reach the refusal branch of removal.
        qs("UPDATE \"Returns.Process\" SET State='LOCKED_FOR_OFFER' WHERE ProcessId='R5'");
        assertTrue(agent("RemoveProcessRequest", process("Returns", "R5", ""))
                .contains("\"success\":false,\"errorMessage\":\"Failed to remove process in state 'LOCKED_FOR_OFFER'.\""));
        assertEquals("STATE\nLOCKED_FOR_OFFER", state("R5"));
    }

    @Test
    void processSqlAndUserAuditOfOneProcess() throws Exception {
        // With no type given, the process audit lists A1's Step1 and Step2 only; the user audit
        // entry of Step3 is left out.
        JsonNode audit = tree(agent("ProcessAuditRequest", "{\"processId\":\"A1\",\"processType\":\"Orders\"}"));
        assertEquals("Step1,Step2", column(audit, 1));
        assertEquals("received,stored", column(audit, 2));
        assertEquals("node1//Console,node1//DBEventSink.OrdersDB", column(audit, 3));
        assertEquals("A1", audit.get("targetProcessId").asText());
        JsonNode sql = tree(agent("ProcessAuditRequest", "{\"processId\":\"A1\",\"processType\":\"Orders\",\"type\":\"SQL\"}"));
        // Column 7 holds the statements and column 9 the URL, which is null for the second
        // statement.
        assertEquals("INSERT_ORDER,UPDATE_STOCK", column(sql, 7));
        assertEquals("jdbc:h2:mem:orders,null", column(sql, 9));
        JsonNode user = tree(agent("ProcessAuditRequest", "{\"processId\":\"A1\",\"processType\":\"Orders\",\"type\":\"User\"}"));
        assertEquals("Step3|looked|admin", column(user, 1) + "|" + column(user, 2) + "|" + column(user, 7));
    }

    @Test
    void auditStepShowsOneEntryWithItsSqlAudit() throws Exception {
        // Index 1 skips the header line of the qs reply.
        String seq = qs("SELECT SeqId FROM \"Agent.Audit\" WHERE CorrelationId='A1' AND EventKey='Step2'").split("\n")[1];
        // auditId goes as a JSON string here and as a number in the Step1 request; both are
        // accepted.
        JsonNode step = tree(agent("AuditStepRequest", "{\"processId\":\"A1\",\"processType\":\"Orders\",\"step\":\"Step2\",\"auditId\":\"" + seq + "\"}"));
        // Column 0 holds the labels; a step with SQL audit adds six SQL labels to the five basic
        // ones.
        assertEquals("Timestamp,Source Component,Process Group,Process Id,Audit Message,ComponentType,ComponentName,SQLType,URL,Database,SQL",
                column(step, 0));
        // Drops the timestamp value before the first comma; both statements are joined in one
        // cell, each ending in a newline.
        assertEquals("node1//DBEventSink.OrdersDB,G1,A1,stored,DBEventSink,OrdersDB,INSERT,jdbc:h2:mem:orders,ORDERS,INSERT_ORDER\nUPDATE_STOCK\n",
                column(step, 2).substring(column(step, 2).indexOf(',') + 1));
        seq = qs("SELECT SeqId FROM \"Agent.Audit\" WHERE CorrelationId='A1' AND EventKey='Step1'").split("\n")[1];
        String plain = "{\"processId\":\"A1\",\"processType\":\"Orders\",\"step\":\"Step1\",\"auditId\":" + seq + "}";
        assertEquals("Timestamp,Source Component,Process Group,Process Id,Audit Message", column(tree(agent("AuditStepRequest", plain)), 0));
        // Step2 with Step1's audit id gives null, so step and id have to match.
        assertEquals("null", agent("AuditStepRequest", plain.replace("Step1", "Step2")));
    }
}
