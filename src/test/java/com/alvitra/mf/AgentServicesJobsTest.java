/*
 * Tests the agent's requests for hosted services, table install, deploy and undeploy, event ids,
 * dataspaces, user functions and queries. Each sends JSON through agent(...) and checks the reply
 * text, the progress steps after a mark, published data or table rows. The service listings read
 * rs$ServiceTypes, which ProcessProvisionRequest fills, so those tests provision first or clear
 * the table to fix its content. Replies are matched by exact text or substrings, so the field
 * order and spelling shown here are part of what is checked.
 */
package com.alvitra.mf;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Services, installation, deployment, event ids and dataspaces of the agent. */
class AgentServicesJobsTest extends AgentTestSupport {

    /**
     * Rows of the two Billing services in the order Orders then Invoices; the full listings put
     * RedSquareManager.Manager before them.
     */
    private static final String BILLING = "[\"Billing.Orders\",\"Billing\",\"STARTED\"],[\"Billing.Invoices\",\"Billing\",\"STARTED\"]";

    @Test
    void provisionFillsTheServiceTableFromTheHostedServices() {
        // Stopping Invoices makes its provisioned row read STOPPED; it is restarted before any
        // assertion, so a failing check cannot leave it stopped for later tests.
        run("stop Billing.Invoices");
        int m = mark();
        String reply = agent("ProcessProvisionRequest", "{}");
        run("start Billing.Invoices");
        assertTrue(reply.contains("{\"services\":{\"columns\":3,\"rows\":[[\"RedSquareManager.Manager\",\"RedSquare\",\"STARTED\"],"
                + BILLING.replace("Invoices\",\"Billing\",\"STARTED", "Invoices\",\"Billing\",\"STOPPED") + "]"), reply);
        assertTrue(reply.endsWith("\"ok\":true,\"nodeName\":\"node1\"}"), reply);
        // One table step per hosted service, named after the last part of the service name; the
        // final step has no RUNNING entry.
        assertEquals(List.of("doProvisionStart>doProvisionClearTable:OK", "doProvisionClearTable>doProvisionClearTable:RUNNING",
                "doProvisionClearTable>doProvisionUpdatingTable:OK", "doProvisionUpdatingTable>doProvisionUpdatingTable:RUNNING",
                "doProvisionUpdatingTable>doProvisionUpdatingTableManager:OK", "doProvisionUpdatingTableManager>doProvisionUpdatingTableManager:RUNNING",
                "doProvisionUpdatingTableManager>doProvisionUpdatingTableOrders:OK", "doProvisionUpdatingTableOrders>doProvisionUpdatingTableOrders:RUNNING",
                "doProvisionUpdatingTableOrders>doProvisionUpdatingTableInvoices:OK", "doProvisionUpdatingTableInvoices>:OK"), progress(m));
    }

    @Test
    void servicesAreListedWithAndWithoutAGroup() {
        // With an empty table the listing gives services null, not empty rows.
        ts("DELETE FROM \"rs$ServiceTypes\"");
        assertEquals("{\"agentName\":\"Agent\",\"groupName\":null,\"services\":null}", agent("getServicesRequest", "{}"));
        agent("ProcessProvisionRequest", "{}");
        assertTrue(agent("getServicesRequest", "{}").contains("\"rows\":[[\"RedSquareManager.Manager\",\"RedSquare\",\"STARTED\"]," + BILLING + "]"));
        assertTrue(agent("getServicesRequest", "{\"serviceGroup\":\"Billing\"}")
                .startsWith("{\"agentName\":\"Agent\",\"groupName\":\"Billing\",\"services\":{\"columns\":3,\"rows\":[" + BILLING + "]"));
        // An unknown group also gives services null.
        assertEquals("{\"agentName\":\"Agent\",\"groupName\":\"Nope\",\"services\":null}", agent("getServicesRequest", "{\"serviceGroup\":\"Nope\"}"));
    }

    @Test
    void serviceGroupsAreTheDistinctGroupsOfTheTable() {
        agent("ProcessProvisionRequest", "{}");
        // One row per distinct group: Billing and RedSquare.
        assertTrue(agent("getServiceGroupsRequest", "{}").startsWith("{\"serviceGroups\":{\"columns\":1,\"rows\":[[\"Billing\"],[\"RedSquare\"]]"));
    }

    @Test
    void installRecreatesTheTables() {
        createType("Orders", "Billing");
        int m = mark();
        // Install drops and recreates the tables, so the configuration row createType made is
        // gone.
        assertTrue(agent("ProcessInstallRequest", "{\"processType\":\"Orders\"}").contains("\"success\":true,\"errorMessage\":null,\"additionalMessage\":null,\"processType\":\"Orders\""));
        assertTrue(ts("SELECT COUNT(*) FROM \"rs$ProcessConfiguration\"").endsWith("\n0"));
        List<String> steps = progress(m);
        assertEquals(List.of("installAgentStart>agentCreateReadFile:OK", "agentCreateReadFile>agentCreateReadFile:RUNNING",
                "agentCreateReadFile>agentCreateLineProcessing:OK"), steps.subList(0, 3));
        // Each script line is appended to the step name, starting with the drop of
        // rs$ProcessConfiguration.
        assertTrue(steps.get(3).startsWith("agentCreateLineProcessing>agentCreateLineProcessingDROP TABLE IF EXISTS \"rs$ProcessConfiguration\":OK"));
        // The last step is the CREATE TABLE for rs$Notifications; the regex escapes $ as \\$.
        assertTrue(steps.get(steps.size() - 1).matches("agentCreateLineProcessingCREATE TABLE .*\"rs\\$Notifications\".*>:OK"), steps.toString());
    }

    @Test
    void deployAndUndeploySetTheStateAndTellTheManager() {
        createType("Invoices", "Billing");
        int m = mark();
        // The table stores DEPLOYED while the event sent to the manager says RUNNING.
        assertTrue(agent("DeployProcessRequest", "{\"processType\":\"Invoices\"}").contains("\"success\":true,\"errorMessage\":null,\"additionalMessage\":\"Invoices in now Deployed\""));
        assertTrue(ts("SELECT PROCESS_STATE FROM \"rs$ProcessConfiguration\" WHERE PROCESS_NAME='Invoices'").endsWith("\nDEPLOYED"));
        assertTrue(data(m, "event.redsquare.agent.ProcessStateChange").contains("\"processType\":\"Invoices\",\"processState\":\"RUNNING\""));
        assertEquals(List.of("deployProcessStart>deployProcessBeginDataBaseUpdate:OK", "deployProcessBeginDataBaseUpdate>deployProcessBeginDataBaseUpdate:RUNNING",
                "deployProcessBeginDataBaseUpdate>sendingEventToManager:OK", "sendingEventToManager>updatingManagerTable:OK",
                "updatingManagerTable>updatingManagerTable:RUNNING"), progress(m));
        m = mark();
        assertTrue(agent("UndeployProcessRequest", "{\"processType\":\"Invoices\"}").contains("\"additionalMessage\":\"Invoices in now Undeployed\""));
        // Undeploy stores UNDEPLOYED and announces UNKNOWN, the same state a new type starts with.
        assertTrue(ts("SELECT PROCESS_STATE FROM \"rs$ProcessConfiguration\" WHERE PROCESS_NAME='Invoices'").endsWith("\nUNDEPLOYED"));
        assertTrue(data(m, "event.redsquare.agent.ProcessStateChange").contains("\"processType\":\"Invoices\",\"processState\":\"UNKNOWN\""));
        assertEquals(List.of("undeployProcessStart>undeployProcessBeginDataBaseUpdate:OK",
                "undeployProcessBeginDataBaseUpdate>undeployProcessBeginDataBaseUpdate:RUNNING", "undeployProcessBeginDataBaseUpdate>sendingEventToManager:OK",
                "sendingEventToManager>updatingManagerTable:OK", "updatingManagerTable>updatingManagerTable:RUNNING"), progress(m));
    }

    @Test
    void eventIdsOfTheNodeAndOfOneService() {
        String all = agent("EventListRequest", "{}");
        // The node list holds event.instance.change and no redsquare event ids.
        assertTrue(all.contains("[\"event.instance.change\"]") && !all.contains("redsquare"), all);
        assertEquals("{\"columns\":1,\"rows\":[[\"event.instance.change\"]],\"targetProcessType\":null,\"targetProcessId\":null}",
                agent("EventListRequest", "{\"serviceName\":\"node1//RedSquareAgent.Agent\"}"));
        // An unknown service gives empty rows instead of an error.
        assertTrue(agent("EventListRequest", "{\"serviceName\":\"node1//Nope.Nope\"}").startsWith("{\"columns\":1,\"rows\":[],"));
    }

    @Test
    void dataspacesAreListedByEventScope() {
        String all = agent("ListDataspacesRequest", "{}");
        // With no scopes asked, each of these three dataspaces is listed as OBSERVABLE.
        for (String dataspace : List.of("TSPACE.Billing", "TSPACE.RedSquareAgentTS", "QSPACE.RedSquareAgentQS")) {
            assertTrue(all.contains("{\"agentName\":\"Agent\",\"eventScope\":\"OBSERVABLE\",\"dataspace\":\"" + dataspace + "\"}"), all);
        }
        // The scope is matched without regard to case, so "global" selects GLOBAL entries.
        String global = agent("ListDataspacesRequest", "{\"eventScopes\":[\"global\"]}");
        assertTrue(global.contains("\"eventScope\":\"GLOBAL\"") && !global.contains("OBSERVABLE"), global);
        assertEquals("{\"dataspaces\":[]}", agent("ListDataspacesRequest", "{\"eventScopes\":[\"LOCAL\"]}"));
    }

    @Test
    void userFunctionsAreListedWithTheirArguments() {
        String function = "{\"agentName\":\"Agent\",\"dataspace\":\"TSPACE.Billing\",\"functionName\":\"ADD_NUMBERS\",\"returnType\":\"INTEGER\","
                + "\"arguments\":{\"P1\":\"INTEGER\",\"P2\":\"INTEGER\"}}";
        assertEquals("{\"functions\":[" + function + "]}", agent("ListUserFunctionsRequest", "{\"dataspaces\":[\"TSPACE.Billing\"]}"));
        // Asking for all dataspaces finds the same single function as naming its dataspace;
        // RedSquare dataspaces alone give none.
        assertEquals("{\"functions\":[" + function + "]}", agent("ListUserFunctionsRequest", "{\"includeAllDataspaces\":true}"));
        assertEquals("{\"functions\":[]}", agent("ListUserFunctionsRequest", "{\"includeRedSquareDataspaces\":true}"));
        // A dataspace name without its type prefix is rejected.
        assertTrue(agent("ListUserFunctionsRequest", "{\"dataspaces\":[\"Billing\"]}").contains("Invalid dataspace name 'Billing'"));
    }

    @Test
    void userFunctionsAreCalledOnTheAgentsAndOtherDataspaces() {
        assertEquals("5", agent("CallUserFunction", "{\"dataspace\":\"TSPACE.Billing\",\"functionName\":\"ADD_NUMBERS\",\"arguments\":[2,3]}"));
        // The dataspace type prefix is accepted in lower case, and a built-in function works too:
        // ABS(-3) gives 3.
        assertEquals("3", agent("CallUserFunction", "{\"dataspace\":\"tspace.RedSquareAgentTS\",\"functionName\":\"ABS\",\"arguments\":[-3]}"));
        // A known type with a dataspace that does not exist fails differently from an unknown type
        // prefix such as XSPACE.
        assertTrue(agent("CallUserFunction", "{\"dataspace\":\"QSPACE.Billing\",\"functionName\":\"ADD_NUMBERS\",\"arguments\":[2,3]}")
                .contains("Dataspace 'QSPACE.Billing' doesn't exist or not available."));
        assertTrue(agent("CallUserFunction", "{\"dataspace\":\"XSPACE.Billing\",\"functionName\":\"ADD_NUMBERS\",\"arguments\":[]}")
                .contains("Invalid dataspace type 'XSPACE' specified."));
    }

    @Test
    void queriesAreInvokedWithTheirArguments() {
        // Arguments bind to the ? markers in order: ADD_NUMBERS(4, 5) is 9, times 2 gives 18.
        assertEquals("18", agent("InvokeQueryRequest", "{\"dataspace\":\"TSPACE.Billing\",\"query\":\"SELECT ADD_NUMBERS(?, ?) * 2\",\"arguments\":[4,5]}"));
        agent("ProcessProvisionRequest", "{}");
        // A string result comes back JSON-quoted; the query's table name is escaped twice, once
        // for Java and once for JSON.
        assertEquals("\"Billing\"", agent("InvokeQueryRequest", "{\"dataspace\":\"TSPACE.RedSquareAgentTS\",\"query\":\"SELECT SERVICE_GROUP FROM "
                + "\\\"rs$ServiceTypes\\\" WHERE SERVICE_NAME = ?\",\"arguments\":[\"Billing.Orders\"]}"));
        // One audit raised for Q1 makes the count 1 in the agent's queue dataspace.
        run("raise event.audit.process corr=Q1 Message=m");
        assertEquals("1", agent("InvokeQueryRequest", "{\"dataspace\":\"QSPACE.RedSquareAgentQS\",\"query\":\"SELECT COUNT(*) FROM \\\"Agent.Audit\\\" "
                + "WHERE CorrelationId = ?\",\"arguments\":[\"Q1\"]}"));
    }
}
