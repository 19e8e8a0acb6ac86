package com.alvitra.mf;

import com.alvitra.mf.agent.sdo.ProgressNotification;
import com.alvitra.sdo.event.DataEvent;

import java.util.List;
import java.util.stream.Collectors;

/** Requests to the agent and what it raised since a mark, for the agent's request jobs. */
abstract class AgentTestSupport extends NodeTestBase {

    static String agent(String requestId, String json) {
        return request("Agent", "event.redsquare." + requestId, json);
    }

    static int mark() {
        return events.size();
    }

    /** The agent's own progress events since the mark, one "step>nextStep:status" each, in order. */
    static List<String> progress(int mark) {
        return since(mark, "event.redsquare.agent.OperationProgress").stream()
                .filter(e -> e.getEventSource().endsWith("RedSquareAgent.Agent"))
                .map(e -> (ProgressNotification) ((DataEvent) e).getData())
                .map(p -> p.getStep() + ">" + p.getNextStep() + ":" + p.getStatus()).collect(Collectors.toList());
    }

    /** The data of the agent's events of that id since the mark, as JSON texts. */
    static String data(int mark, String eventId) {
        return since(mark, eventId).stream().map(NodeTestBase::json)
                .collect(Collectors.joining("\n"));
    }

    static String createType(String type, String group) {
        return agent("ProcessConfigurationCreate", "{\"processType\":\"" + type + "\",\"processDescription\":\"" + type
                + " flow\",\"serviceGroup\":\"" + group + "\",\"constraintEvent\":\"\",\"processFlowType\":\"SEQ\","
                + "\"processFlowStart\":\"Billing.Orders\",\"organization\":\"RedSquare\",\"certifiedDelivery\":true,"
                + "\"staged\":false,\"suspendOnFailure\":false}");
    }

    static String createQueue(String queue, String kind, String eventId) {
        return agent("CreateQueueRequest", "{\"queueName\":\"" + queue + "\",\"queueType\":\"" + kind + "\",\"eventId\":\""
                + eventId + "\",\"numberOfConsumers\":2,\"offerInterval\":100,\"deliveryAttempts\":5,\"timeout\":2000,"
                + "\"suspendOnFailure\":false}");
    }

    static String qs(String statement) {
        return run("sql RedSquareAgentQS " + statement);
    }

    static String ts(String statement) {
        return run("sql RedSquareAgentTS " + statement);
    }
}
