/*
 * Drives the manager service through console requests and checks both its JSON replies and the
 * table rows those requests leave behind. Small helpers build each request body by string
 * concatenation and cut the row array out of a reply. The tests cover listing and editing global
 * variable pools, creating, editing and deleting documentation entries, and listing the dataspaces
 * and user functions that the manager gathers from a running agent. All tests in the class share
 * one booted node. Documentation entries created in one test therefore stay visible to later ones.
 * The agent tests first wait until the agent's heartbeat reports it as RUNNING.
 */
package com.alvitra.mf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The manager's global variables, documentation entries, and dataspaces and user functions across agents. */
class ManagerVariablesDocsTest extends NodeTestBase {

    /**
     * The prefix ends with "PROCESS_TYPE=", so callers append a quoted type such as 'Orders'. The
     * console prints a header line and then one "a | b | c" line per row, which is why callers
     * split on newlines and on " | ".
     */
    private static final String DOCS = "sql RedSquareManagerTS SELECT ID, PROCESS_TYPE, DOCUMENTATION_ADDRESS, ENTRY_NAME, MAIN_LINK"
            + " FROM \"rs$ProcessesDocumentation\" WHERE PROCESS_TYPE=";

    /**
     * Prefixes the request id with "event.redsquare.", sends it to the service named Manager as
     * admin, and returns whatever the console prints.
     */
    private static String manager(String requestId, String json) {
        return request("Manager", "event.redsquare." + requestId, json);
    }

    /**
     * Nothing is escaped, so the arguments must not contain quotes. An empty variable name
     * addresses the whole pool, as the Rates create and delete show.
     */
    private static String variable(String action, String pool, String variable, String value) {
        return manager("globalVariableActionRequest", "{\"poolName\":\"" + pool + "\",\"variableName\":\"" + variable
                + "\",\"value\":\"" + value + "\",\"action\":\"" + action + "\"}");
    }

    /**
     * Returns the text between "\"rows\":" (7 characters, hence +7) and ",\"targetProcessType\"".
     * For example, ..."rows":[["A"]],"targetProcessType"... yields [["A"]]. The reply must hold
     * both keys, in that order.
     */
    private static String rows(String reply) {
        return reply.substring(reply.indexOf("\"rows\":") + 7, reply.indexOf(",\"targetProcessType\""));
    }

    /**
     * The action comes first and json is spliced in after a comma, so json must be bare members
     * with no braces of its own.
     */
    private static String document(String action, String json) {
        return manager("documentationActionRequest", "{\"action\":\"" + action + "\"," + json + "}");
    }

    /** Waits until the agent's heartbeat has put it in rs$Agents in the given state. */
    private static void awaitAgent(String state) throws InterruptedException {
        // Polls at most 100 times with 100 ms sleeps, about ten seconds in all. endsWith looks
        // only at the end of the output, which is the state column of the last row printed.
        for (int i = 0; i < 100 && !run("sql RedSquareManagerTS SELECT AGENT_STATE FROM \"rs$Agents\"").endsWith(state); i++) {
            Thread.sleep(100);
        }
        // The query runs once more after the loop, so a timeout fails the test here instead of
        // letting it go on.
        assertTrue(run("sql RedSquareManagerTS SELECT AGENT_STATE FROM \"rs$Agents\"").endsWith(state));
    }

    @Test
    void globalVariablesListPoolsOrOnePoolsVariables() {
        // Without poolName the reply lists the pool names, with ManagementFramework first. With a
        // poolName the rows are [name, value, pool].
        assertTrue(rows(manager("GlobalVariablesRequest", "{}")).startsWith("[[\"ManagementFramework\"]"));
        assertEquals("[[\"System\",\"Domain\",\"ManagementFramework\"]]",
                rows(manager("GlobalVariablesRequest", "{\"poolName\":\"ManagementFramework\"}")));
        // An unknown pool gives a reply naming UnresolvedVariableException rather than an empty
        // row set.
        assertTrue(manager("GlobalVariablesRequest", "{\"poolName\":\"Nowhere\"}").contains("UnresolvedVariableException"));
    }

    @Test
    void globalVariableActionsCreateEditAndDeletePoolsAndVariables() {
        // Create with an empty variable name creates the pool itself, and processType comes back
        // as an empty string.
        assertEquals("{\"success\":true,\"errorMessage\":null,\"additionalMessage\":\"Pool Rates was created.\",\"processType\":\"\","
                + "\"processId\":null}", variable("Create", "Rates", "", ""));
        // Creating a variable reports the pool name as processType.
        assertTrue(variable("Create", "Rates", "Currency", "EUR").contains("\"additionalMessage\":\"Variable Currency was created successfully.\",\"processType\":\"Rates\""));
        variable("Create", "Rates", "Limit", "100");
        assertTrue(variable("Edit", "Rates", "Currency", "USD").contains("Variable Currency was edited successfully."));
        // After the edit Currency reads USD. The rows come back Currency first, then Limit.
        assertEquals("[[\"Currency\",\"USD\",\"Rates\"],[\"Limit\",\"100\",\"Rates\"]]",
                rows(manager("GlobalVariablesRequest", "{\"poolName\":\"Rates\"}")));
        assertTrue(variable("Delete", "Rates", "Limit", "").contains("Variable Limit was deleted.\",\"processType\":\"Rates\""));
        assertEquals("[[\"Currency\",\"USD\",\"Rates\"]]", rows(manager("GlobalVariablesRequest", "{\"poolName\":\"Rates\"}")));
        // Delete with an empty variable name drops the whole pool, so the unfiltered listing no
        // longer names it.
        assertTrue(variable("Delete", "Rates", "", "").contains("Pool Rates was deleted."));
        assertFalse(rows(manager("GlobalVariablesRequest", "{}")).contains("Rates"));

        // An unrecognised action such as AllOn is refused with only errorMessage set. Editing a
        // variable that does not exist reports UnresolvedVariableException.
        assertEquals("{\"success\":false,\"errorMessage\":\"ERROR: Unknown action type.\",\"additionalMessage\":null,"
                + "\"processType\":null,\"processId\":null}", variable("AllOn", "ManagementFramework", "System", "x"));
        assertTrue(variable("Edit", "ManagementFramework", "Missing", "x").contains("UnresolvedVariableException"));
    }

    @Test
    void documentationListsMainEntriesOrTheEntriesOfOneProcessType() {
        // Creates three entries, two of them main entries. Rows read [id, process type, address,
        // entry name, main flag].
        document("Create", "\"processType\":\"Payments\",\"entryName\":\"FAQ\",\"entryAddress\":\"http://doc/pay/faq\",\"mainEntry\":false");
        document("Create", "\"processType\":\"Payments\",\"entryName\":\"Guide\",\"entryAddress\":\"http://doc/pay\",\"mainEntry\":true");
        document("Create", "\"processType\":\"Loans\",\"entryName\":\"Guide\",\"entryAddress\":\"http://doc/loans\",\"mainEntry\":true");
        String main = rows(manager("documentationRequest", "{}"));
        // The unfiltered request must start with the main entries, Loans before Payments. The
        // trailing .* tolerates rows that other tests leave behind. Ids are matched as \d+ because
        // the manager assigns them.
        assertTrue(main.matches("\\[\\[\"\\d+\",\"Loans\",\"http://doc/loans\",\"Guide\",\"true\"\\],\\[\"\\d+\",\"Payments\",\"http://doc/pay\",\"Guide\",\"true\"\\].*"), main);
        // The filter returns every entry of one type, main or not. Here it must be exactly FAQ,
        // then Guide.
        String payments = rows(manager("documentationRequest", "{\"filterProcessTypeName\":\"Payments\"}"));
        assertTrue(payments.matches("\\[\\[\"\\d+\",\"Payments\",\"http://doc/pay/faq\",\"FAQ\",\"false\"\\],\\[\"\\d+\",\"Payments\",\"http://doc/pay\",\"Guide\",\"true\"\\]\\]"), payments);
    }

    @Test
    void documentationActionsCreateEditAndDeleteEntries() {
        assertEquals("{\"success\":true,\"errorMessage\":null,\"additionalMessage\":\"Document entry Manual was created successfully.\","
                + "\"processType\":null,\"processId\":null}",
                document("Create", "\"processType\":\"Orders\",\"entryName\":\"Manual\",\"entryAddress\":\"http://doc/o\",\"mainEntry\":true"));
        String id = run(DOCS + "'Orders'").split("\n")[1].split(" \\| ")[0];
        // Edit addresses the entry by id. It changes the name and address while the type and main
        // flag stay, as the next assertion shows.
        assertTrue(document("Edit", "\"id\":" + id + ",\"entryName\":\"Handbook\",\"entryAddress\":\"http://doc/o2\"").contains("Handbook was edited successfully."));
        assertTrue(run(DOCS + "'Orders'").endsWith(id + " | Orders | http://doc/o2 | Handbook | true"));
        // Delete addresses the entry by type and name. Afterwards only the header line remains, so
        // the split gives length 1.
        assertTrue(document("Delete", "\"processType\":\"Orders\",\"entryName\":\"Handbook\"").contains("Handbook was deleted successfully."));
        assertEquals(1, run(DOCS + "'Orders'").split("\n").length);

        // Edit without an id fails with "Unable to Edit NoId entry!". An unknown action such as
        // AllOff gets the same message shape.
        assertTrue(document("Edit", "\"processType\":\"Orders\",\"entryName\":\"NoId\",\"entryAddress\":\"x\"")
                .startsWith("{\"success\":false,\"errorMessage\":\"Unable to Edit NoId entry!\""));
        assertTrue(document("AllOff", "\"processType\":\"Orders\",\"entryName\":\"X\"")
                .startsWith("{\"success\":false,\"errorMessage\":\"Unable to AllOff X entry!\""));
    }

    @Test
    void listDataspacesOfTheNodeAndOfTheAgentsByEventScope() throws InterruptedException {
        awaitAgent("RUNNING");
        // With only includeMnodeDataspaces set, the reply lists the manager's own dataspaces, each
        // tagged with its event scope.
        String node = manager("ListDataspacesRequest", "{\"includeMnodeDataspaces\":true}");
        assertTrue(node.contains("{\"agentName\":\"Manager\",\"eventScope\":\"OBSERVABLE\",\"dataspace\":\"TSPACE.Billing\"}"), node);
        assertTrue(node.contains("{\"agentName\":\"Manager\",\"eventScope\":\"GLOBAL\",\"dataspace\":\"QSPACE.RedSquareManagerQS\"}"), node);
        // The lowercase filter "global" still selects GLOBAL entries and leaves out the OBSERVABLE
        // one seen above. Manager entries come before agent entries.
        assertEquals("{\"dataspaces\":[{\"agentName\":\"Manager\",\"eventScope\":\"GLOBAL\",\"dataspace\":\"QSPACE.RedSquareManagerQS\"},"
                + "{\"agentName\":\"Agent\",\"eventScope\":\"GLOBAL\",\"dataspace\":\"QSPACE.RedSquareManagerQS\"}]}",
                manager("ListDataspacesRequest", "{\"includeMnodeDataspaces\":true,\"includeAgents\":true,\"eventScopes\":[\"global\"]}"));
        // includeAgents alone leaves out the manager's own dataspaces.
        String agents = manager("ListDataspacesRequest", "{\"includeAgents\":true,\"eventScopes\":[\"OBSERVABLE\"]}");
        assertTrue(agents.contains("{\"agentName\":\"Agent\",\"eventScope\":\"OBSERVABLE\",\"dataspace\":\"TSPACE.Billing\"}"), agents);
        assertFalse(agents.contains("GLOBAL") || agents.contains("Manager\""), agents);
        // With neither flag set, the list is empty.
        assertEquals("{\"dataspaces\":[]}", manager("ListDataspacesRequest", "{}"));
    }

    @Test
    void listUserFunctionsGathersThemFromTheAgents() throws InterruptedException {
        awaitAgent("RUNNING");
        String function = "{\"functions\":[{\"agentName\":\"Agent\",\"dataspace\":\"TSPACE.Billing\",\"functionName\":\"ADD_NUMBERS\","
                + "\"returnType\":\"INTEGER\",\"arguments\":{\"P1\":\"INTEGER\",\"P2\":\"INTEGER\"}}]}";
        // Arguments map each parameter name to its type. Without includeAgents no function is
        // found, since functions come only from agents.
        assertEquals(function, manager("ListUserFunctionsRequest", "{\"includeAgents\":true,\"dataspaces\":[\"TSPACE.Billing\"]}"));
        assertEquals("{\"functions\":[]}", manager("ListUserFunctionsRequest", "{\"dataspaces\":[\"TSPACE.Billing\"]}"));
    }

    @Test
    void aStoppedAgentIsNotAsked() throws InterruptedException {
        awaitAgent("RUNNING");
        // Stopping Agent changes shared node state, so the finally block restarts it for later
        // tests.
        run("stop Agent");
        try {
            awaitAgent("STOPPED");
            // A stopped agent yields empty lists rather than an error.
            assertEquals("{\"dataspaces\":[]}", manager("ListDataspacesRequest", "{\"includeAgents\":true}"));
            assertEquals("{\"functions\":[]}", manager("ListUserFunctionsRequest", "{\"includeAgents\":true,\"includeAllDataspaces\":true}"));
        } finally {
            run("start Agent");
        }
        // Waits for RUNNING again, so the last check sees the restarted agent.
        awaitAgent("RUNNING");
        assertTrue(manager("ListDataspacesRequest", "{\"includeAgents\":true}").contains("\"agentName\":\"Agent\""));
    }
}
