/*
 * Drives the agent's log requests and the manager's log download, using the node's own trace log.
 * badDate writes ERROR records carrying a marker that is unique to this run, by sending a start
 * date that cannot be parsed. firstTimestamp then finds the time of such a record, so that date
 * windows can be cut between records. Replies are parsed with Jackson, and messages and levels
 * read their traceRecords array. logLines picks the LogLine events out of the shared events list
 * after a mark. Archives are checked in memory, and aliases reads the HTTP acceptor's URL-to-path
 * map, through which the manager publishes archives.
 */
package com.alvitra.mf;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.mf.agent.sdo.LogLineEvent;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.trace.LogSplitter;
import com.alvitra.sef.trace.TraceConfigurator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The node's trace log: latest records, live log lines, the zipped log file and its download alias. */
class LogJobsTest extends NodeTestBase {

    /**
     * A single mapper serves every test, for parsing replies only.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The current time in base 36 makes each marker unique to this run, so records left in the log
     * by an earlier run never match.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Names the node, service type and service whose log the manager fetches. One test swaps the
     * service name for one that has no service.
     */
    private static final String AGENT_LOG = "{\"nodeName\":\"node1\",\"serviceType\":\"RedSquareAgent\",\"serviceName\":\"Agent\"}";

    @Test
    void latestRecordsBetweenTwoDates() throws Exception {
        // The 20 ms pauses give the three markers distinct timestamps, so a window can start and
        // stop between them.
        String a = badDate("range-A");
        Thread.sleep(20);
        String b = badDate("range-B");
        Thread.sleep(20);
        String c = badDate("range-C");

        // The window opens at B's first record and closes 1 ms before C's first record, so both of
        // B's records fall inside it while A and C fall outside.
        JsonNode reply = latestLogs("\"logLevels\":[\"ERROR\"],\"startDate\":\"" + date(firstTimestamp(b))
                + "\",\"stopDate\":\"" + date(firstTimestamp(c) - 1) + "\"");
        assertEquals("node1", reply.get("node").asText());
        List<String> messages = messages(reply);
        // badDate leaves two ERROR records that name its marker, so exactly two are expected for
        // B.
        assertEquals(2, messages.stream().filter(m -> m.contains(b)).count(), messages.toString());
        assertTrue(messages.stream().noneMatch(m -> m.contains(a) || m.contains(c)), messages.toString());
        assertEquals(Set.of("ERROR"), levels(reply));
    }

    @Test
    void levelFlagsLevelListAndCountSelectTheRecords() throws Exception {
        // The ping writes an INFO record, and the bad date writes ERROR records, so both levels
        // are present to filter.
        run("raise event.redsquare.agent.ping data=\"ping\"");
        badDate("levels");

        // debug and error without info: no INFO record, though the ping wrote one
        Set<String> debugAndError = levels(logs("{\"logCount\":40,\"debug\":true,\"error\":true}"));
        assertTrue(debugAndError.contains("ERROR") && !debugAndError.contains("INFO"), debugAndError.toString());
        // A level list on its own selects only the levels it names.
        JsonNode info = logs("{\"logCount\":40,\"logLevels\":[\"INFO\"]}");
        assertEquals(Set.of("INFO"), levels(info));
        assertTrue(messages(info).stream().anyMatch(m -> m.startsWith("Ping recieved")), messages(info).toString());
        // no flag: every level
        assertTrue(levels(logs("{\"logCount\":40}")).containsAll(Set.of("ERROR", "INFO")));
        // logCount caps how many records the reply carries.
        assertEquals(3, logs("{\"logCount\":3}").get("traceRecords").size());
    }

    @Test
    void badDateIsLoggedAndLeavesThatSideOpen() throws Exception {
        String a = badDate("open-A");
        Thread.sleep(20);
        String b = badDate("open-B");
        long fromB = firstTimestamp(b);

        // The stop date cannot be parsed, so only the start bound applies: B is inside the window
        // and A is not.
        List<String> after = messages(latestLogs("\"logLevels\":[\"ERROR\"],\"startDate\":\"" + date(fromB)
                + "\",\"stopDate\":\"" + a + "-stop\""));
        assertTrue(after.stream().anyMatch(m -> m.contains(b)) && after.stream().noneMatch(m -> m.contains(a)), after.toString());
        // Here the start date cannot be parsed, so only the stop bound at fromB - 1 applies: A is
        // inside the window and B is not.
        List<String> before = messages(latestLogs("\"logLevels\":[\"ERROR\"],\"startDate\":\"" + b + "-start\",\"stopDate\":\""
                + date(fromB - 1) + "\""));
        assertTrue(before.stream().anyMatch(m -> m.contains(a)) && before.stream().noneMatch(m -> m.contains(b)), before.toString());

        // Each bound that cannot be parsed is logged as its own ERROR, naming the field and the
        // text and ending in a period.
        List<String> errors = messages(latestLogs("\"logLevels\":[\"ERROR\"]"));
        assertTrue(errors.contains("Invalid stopDate date format " + a + "-stop."), errors.toString());
        assertTrue(errors.contains("Invalid startDate date format " + b + "-start."), errors.toString());
    }

    @Test
    void subscriptionRaisesMatchingRecordsAsLogLines() throws Exception {
        int from = events.size();
        // The first subscription starts the consumer with a selector for ERROR, and every raised
        // LogLine is ERROR from node1.
        assertEquals("Successfully started consumer node1_LogEventConsumer",
                subscribe("{\"selector\":\"level = 'ERROR'\"}").get("additionalMessage").asText());
        String first = badDate("sub-1");
        List<LogLineEvent> lines = logLines(from);
        assertTrue(lines.stream().anyMatch(l -> l.getTraceRecord().getMessage().contains(first)), lines.toString());
        assertTrue(lines.stream().allMatch(l -> "ERROR".equals(l.getTraceRecord().getLevel())
                && "node1".equals(l.getNodeName())));

        // A second subscription that carries a selector changes the existing consumer's selector
        // instead of starting another consumer, and the change is logged at DEBUG.
        assertEquals("Successfully set consumer selector for node1_LogEventConsumer to level = 'DEBUG'",
                subscribe("{\"selector\":\"level = 'DEBUG'\"}").get("additionalMessage").asText());
        assertTrue(messages(latestLogs("\"logLevels\":[\"DEBUG\"]"))
                .contains("Request for log events selector change: changing selector to level = 'DEBUG'"));
        // Under the DEBUG selector, the ERROR records of sub-2 are not raised as LogLines.
        from = events.size();
        String second = badDate("sub-2");
        assertTrue(logLines(from).stream().noneMatch(l -> l.getTraceRecord().getMessage().contains(second)));

        JsonNode stop = subscribe("{\"start\":false}");
        assertTrue(stop.get("success").asBoolean());
        assertEquals("Successfully dropped consumer node1_LogEventConsumer", stop.get("additionalMessage").asText());
        // the drop is logged at DEBUG while the consumer still listens
        assertTrue(logLines(from).stream().anyMatch(l ->
                "Request for log events subscription: dropping consumer".equals(l.getTraceRecord().getMessage())));

        // Once the consumer is dropped, records raise neither event.log events nor LogLine events,
        // and broadcasting of all records stays off.
        from = events.size();
        badDate("sub-3");
        assertTrue(events.subList(from, events.size()).stream()
                .noneMatch(e -> e.getEventId().startsWith("event.log") || e.getEventId().endsWith("LogLine")));
        assertFalse(TraceConfigurator.getInstance().isBroadcastAll());
        // a second stop finds no consumer and starts none
        assertTrue(subscribe("{\"start\":false}").get("additionalMessage").isNull());
        assertFalse(TraceConfigurator.getInstance().isBroadcastAll());
    }

    @Test
    void recordsAboutLogEventsAreNotEchoed() throws Exception {
        int from = events.size();
        String guarded;
        String shown;
        // The finally block drops the consumer even if a step fails, so later tests see no stray
        // LogLines.
        subscribe("{}");
        try {
            // This marker contains "event.log". Its records are broadcast as event.log.Trace but
            // are not echoed as LogLines, while the other marker's two records are echoed.
            guarded = badDate("event.log");
            shown = badDate("echoed");
        } finally {
            subscribe("{\"start\":false}");
        }
        List<String> echoed = logLines(from).stream().map(l -> l.getTraceRecord().getMessage()).collect(Collectors.toList());
        assertEquals(2, echoed.stream().filter(m -> m.contains(shown)).count(), echoed.toString());
        assertTrue(echoed.stream().noneMatch(m -> m.contains("event.log")), echoed.toString());
        // the records themselves were broadcast
        assertTrue(events.subList(from, events.size()).stream().anyMatch(e -> "event.log.Trace".equals(e.getEventId())
                && e.getEventStringProperty("message").equals("Invalid startDate date format " + guarded + ".")));
    }

    @Test
    void agentReturnsTheLogZippedUnderItsOwnName() throws Exception {
        // The snapshot of the working directory proves that building the zip leaves no file
        // behind.
        Set<String> before = workingDirectory();
        BytesEvent ask = (BytesEvent) EventDatagramFactory.getInstance().createEvent("event.redsquare.agent.GetLogFileRequest");
        // The request goes straight to the agent service on node1, without passing through the
        // manager.
        EventDatagram reply = new FabricConnection().createServiceAccessor("node1", "RedSquareAgent", "Agent")
                .invokeServiceRequest(ask);

        assertEquals("event.redsquare.agent.GetLogFileResponse", reply.getEventId());
        byte[] log = unzip(((BytesEvent) reply).getBytes(), "test-node.log");
        // The log keeps growing during the test, so the archive must be a prefix of the current
        // file: it can be no longer, and its bytes must equal the file's first bytes.
        byte[] now = Files.readAllBytes(new File("target/test-node.log").toPath());
        assertTrue(log.length > 0 && log.length <= now.length);
        assertArrayEquals(Arrays.copyOf(now, log.length), log);
        assertEquals(before, workingDirectory());
    }

    @Test
    void managerFetchesTheAgentLogAndPublishesIt() throws Exception {
        JsonNode reply = JSON.readTree(request("Manager", "event.redsquare.NodeLogsRequest", AGENT_LOG));

        assertTrue(reply.get("success").asBoolean(), reply.toString());
        String name = reply.get("filePath").asText();
        // Archive names take the form node1_<digits>LogFile.zip. The archive is stored under
        // .agentlogs, and the alias of the same name points to that file.
        assertTrue(name.matches("node1_\\d+LogFile\\.zip"), name);
        File archive = new File(".agentlogs", name);
        assertEquals(archive.getCanonicalFile(), new File(aliases().get(name)).getCanonicalFile());
        assertTrue(unzip(Files.readAllBytes(archive.toPath()), "test-node.log").length > 0);
    }

    @Test
    void managerPrunesOldArchivesAndReportsFailures() throws Exception {
        // This fake archive is dated 11 minutes back and registered as an alias, so the manager's
        // pruning has something to remove.
        File old = new File(".agentlogs", "node1_1LogFile.zip");
        Files.write(old.toPath(), new byte[] {1});
        assertTrue(old.setLastModified(System.currentTimeMillis() - 11 * 60 * 1000L));
        aliases().put(old.getName(), old.getAbsolutePath());

        // The request for a service that does not exist fails with an empty filePath. The old
        // archive and its alias are still removed, so pruning takes place even when the fetch
        // fails.
        JsonNode unknown = JSON.readTree(request("Manager", "event.redsquare.NodeLogsRequest",
                AGENT_LOG.replace("\"Agent\"", "\"Nobody\"")));
        assertFalse(unknown.get("success").asBoolean());
        assertEquals("", unknown.get("filePath").asText());
        assertFalse(old.exists());
        assertNull(aliases().get(old.getName()));

        // a log whose zip passes 5 MB comes back empty
        File big = new File("target/oversize-node.log");
        // 6 MB of seeded random bytes barely compress, so the zip stays above the 5 MB limit.
        byte[] noise = new byte[6 * 1024 * 1024];
        new Random(5).nextBytes(noise);
        Files.write(big.toPath(), noise);
        File log = TraceConfigurator.getInstance().getLogFile();
        Set<String> before = workingDirectory();
        JsonNode tooBig;
        try {
            // The log file is swapped for the oversize one. The finally block restores it and
            // deletes the big file, so later tests read the real log.
            TraceConfigurator.getInstance().setLogFile(big);
            tooBig = JSON.readTree(request("Manager", "event.redsquare.NodeLogsRequest", AGENT_LOG));
        } finally {
            TraceConfigurator.getInstance().setLogFile(log);
            big.delete();
        }
        assertFalse(tooBig.get("success").asBoolean());
        assertEquals("", tooBig.get("filePath").asText());
        assertEquals("Size of packed log file from node1 node exceeds 5 mb.", tooBig.get("errorMessage").asText());
        assertEquals(before, workingDirectory());
    }

    /** A start date that does not parse, unique to this run: two ERROR records naming it. */
    private static String badDate(String text) throws Exception {
        // The marker is the text, a dash and this run's id, for example "levels-" followed by RUN.
        String date = text + "-" + RUN;
        // The request exists only to make the agent log its date error, so one record in the reply
        // is enough.
        latestLogs("\"logCount\":1,\"startDate\":\"" + date + "\"");
        return date;
    }

    private static JsonNode latestLogs(String fields) throws Exception {
        // Latest-record queries ask for up to 300 records, and the caller's fields are spliced in
        // after that count.
        return logs("{\"logCount\":300," + fields + "}");
    }

    private static JsonNode logs(String json) throws Exception {
        return JSON.readTree(request("Agent", "event.redsquare.errorLogsRequest", json));
    }

    private static JsonNode subscribe(String json) throws Exception {
        return JSON.readTree(request("Agent", "event.redsquare.logSubscriptionRequest", json));
    }

    private static long firstTimestamp(String text) throws Exception {
        // The scan goes in reply order and returns the first ERROR record that mentions the text.
        // It fails when none of the latest 300 records does.
        for (JsonNode record : latestLogs("\"logLevels\":[\"ERROR\"]").get("traceRecords")) {
            if (record.get("message").asText().contains(text)) {
                return record.get("timestamp").asLong();
            }
        }
        throw new AssertionError("no record mentions " + text);
    }

    private static String date(long timestamp) {
        // The timestamp is formatted with the date format that LogSplitter creates, for use as a
        // start or stop date in log requests.
        return LogSplitter.createDateFormat().format(new Date(timestamp));
    }

    private static List<String> messages(JsonNode reply) {
        List<String> messages = new ArrayList<>();
        reply.get("traceRecords").forEach(r -> messages.add(r.get("message").asText()));
        return messages;
    }

    private static Set<String> levels(JsonNode reply) {
        // A TreeSet drops duplicate levels and sorts them, so sets compare directly with Set.of.
        Set<String> levels = new TreeSet<>();
        reply.get("traceRecords").forEach(r -> levels.add(r.get("level").asText()));
        return levels;
    }

    private static List<LogLineEvent> logLines(int from) {
        return events.subList(from, events.size()).stream()
                .filter(e -> "event.redsquare.agent.LogLine".equals(e.getEventId()))
                .map(e -> (LogLineEvent) ((DataEvent) e).getData()).collect(Collectors.toList());
    }

    private static Map<String, String> aliases() {
        // Reads the alias map of the acceptor named Default under HTTPAcceptorFactory.
        return ((HTTPAcceptor) RuntimeContext.getInstance().getAcceptorManager().lookupFactory("HTTPAcceptorFactory")
                .lookupAcceptor("Default")).getConfiguration().getUrlToPathAliases();
    }

    private static Set<String> workingDirectory() {
        // Sorted names in the current directory, used to compare the directory before and after a
        // request.
        return new TreeSet<>(Arrays.asList(new File(".").list()));
    }

    /** The content of the archive's only entry, which must carry that name. */
    private static byte[] unzip(byte[] zip, String entryName) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals(entryName, entry.getName());
            byte[] content = in.readAllBytes();
            // A second entry must not exist, so the archive holds exactly one file.
            assertNull(in.getNextEntry());
            return content;
        }
    }
}
