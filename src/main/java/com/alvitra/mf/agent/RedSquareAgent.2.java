package com.alvitra.mf.agent;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.collection.ProcessQueue;
import com.alvitra.mf.agent.enums.ProcessQueueState;
import com.alvitra.mf.agent.sdo.CreateQueueRequest;
import com.alvitra.mf.agent.sdo.DropQueueRequest;
import com.alvitra.mf.agent.sdo.ProcessIdentifier;
import com.alvitra.mf.agent.sdo.ProgressNotification;
import com.alvitra.mf.agent.sdo.RecipientCreationRequest;
import com.alvitra.mf.agent.sdo.RecipientRemovalRequest;
import com.alvitra.mf.agent.sdo.RedSquareOperationResponse;
import com.alvitra.mf.agent.sdo.RedSquareRowSet;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * System service to execute operations over the RedSquare queue spaces.
 * Provide access to the metadata and message queues.
 */
public class RedSquareAgent extends AbstractSystemService {

    protected String processQueueSuffix = ".Process";
    protected String auditQueueName = "";
    protected String sqlAuditQueueName = "";
    protected String userOperationAuditQueueName = "";

    private static final long MAX_MESSAGE_SIZE_TO_PURGE = 1024 * 1024 * 10;

    protected DataspaceAccessor tspaceAccessor = null;
    protected DataspaceAccessor qspaceAccessor = null;

    protected XSerializer serializer = null;

    private ProcessQueueStateChangeSender processQueueStateChangeSender;

    public RedSquareOperationResponse updateQueueConsumer(String jsondata) throws Exception {
        CreateQueueRequest request = deserialize(jsondata, CreateQueueRequest.class);

        ProcessQueue processQueue = null;
        try {
            processQueue = getProcessQueue(request.getQueueName());
        } catch (Exception exception) {
            return buildErrorResponse("Failed to get process queue.", exception, request.getQueueName());
        }

        try {
            if (processQueue.getParallelDegree() != request.getNumberOfConsumers()) {
                processQueue.stop();
                processQueue.setParallelDegree(request.getNumberOfConsumers());
                processQueue.start();
            }
            processQueue.setPollerConfiguration(request.getOfferInterval(), request.getTimeout(),
                    request.getDeliveryAttempts(), request.isSuspendOnFailure());
        } catch (Exception exception) {
            return buildErrorResponse("Failed to update process queue offer rules.", exception, request.getQueueName());
        }

        RedSquareOperationResponse response = new RedSquareOperationResponse();
        response.setProcessType(request.getQueueName());
        return response;
    }

    public RedSquareOperationResponse removeRecipient(String jsondata)
            throws FabricComponentAccessorException, SerializerException {
        RecipientRemovalRequest request = deserialize(jsondata, RecipientRemovalRequest.class);
        RedSquareOperationResponse response = new RedSquareOperationResponse();

        String req = "DROP RECIPIENT " + request.getName() + " ON " + escape(request.getQueueName());
        Trace.logDebug(this, req);

        SLResponse slResponse = qspaceAccessor.invokeLanguageRequest(req);
        if (slResponse == null || !slResponse.isOK()) {
            printSLResponseIfError("Unable drop recipient.", slResponse);
            response.setErrorMessage("Unable to remove recipient");
            response.setAdditionalMessage("Unable to remove recipient: " + slResponse.getException().getMessage());
            response.setSuccess(false);
            return response;
        }
        response.setAdditionalMessage("Recipient " + request.getName() + " has been removed from " + request.getQueueName());

        return response;
    }

    public RedSquareOperationResponse createRecipient(String jsondata)
            throws FabricComponentAccessorException, SerializerException {

        RecipientCreationRequest request = deserialize(jsondata, RecipientCreationRequest.class);
        RedSquareOperationResponse response = new RedSquareOperationResponse();

        if (request.isRecreate()) {
            String req = "DROP RECIPIENT " + request.getName() + " ON " + escape(request.getQueueName());
            SLResponse slResponse = qspaceAccessor.invokeLanguageRequest(req);
            if (slResponse == null || !slResponse.isOK()) {
                response.setErrorMessage("Unable to remove recipient");
                response.setAdditionalMessage("Unable to remove recipient: " + slResponse.getException().getMessage());
            }
        }
        String req = "CREATE " + (request.isCertified() ? "CERTIFIED" : "") + " RECIPIENT " + request.getName() + " ON QUEUE " + escape(request.getQueueName());
        if (request.getRoutingRules() != null && request.getRoutingRules().length() > 0) {
            req += " WHEN (" + request.getRoutingRules() + ") ";
        }
        req += " RAISE EVENT ON " + escape(request.getEventID());

        SLResponse slResponse = qspaceAccessor.invokeLanguageRequest(req);
        if (slResponse == null || !slResponse.isOK()) {
            printSLResponseIfError("Unable to create recipient.", slResponse);
            if (slResponse.getException() != null && slResponse.getException().getMessage() != null) {
                response.setErrorMessage("Unable to create recipient " + slResponse.getException().getMessage());
                response.setAdditionalMessage("Unable to create recipient! " + slResponse.getException().getMessage());
            } else if (slResponse.getText() != null) {
                response.setErrorMessage("Unable to create recipient " + slResponse.getText());
                response.setAdditionalMessage("Unable to create recipient! " + slResponse.getText());
            } else {
                response.setErrorMessage("Unable to create recipient: unknown error.");
                response.setAdditionalMessage("Unable to create recipient: unknown error.");
            }

            response.setSuccess(false);
            return response;
        }

        if (!request.isRecreate()) {
            response.setAdditionalMessage("Recipient has been created!");
        } else {
            response.setAdditionalMessage("Recipient definition has been updated!");
        }
        return response;
    }

    public RedSquareOperationResponse dropQueue(String jsondata, String userName)
            throws FabricComponentAccessorException, SerializerException {

        DropQueueRequest request = deserialize(jsondata, DropQueueRequest.class);

        sendOperationStateEvent(new ProgressNotification(
                "dropQueueStart",
                "dropQueueBeginDataBaseUpdate",
                "Starting queue removing...",
                "OK",
                userName
        ));

        RedSquareOperationResponse response = new RedSquareOperationResponse();
        response.setSuccess(true);

        sendOperationStateEvent(new ProgressNotification(
                "dropQueueBeginDataBaseUpdate",
                "dropQueueBeginDataBaseUpdate",
                "Updating queue configuration...",
                "RUNNING",
                userName
        ));

        SLResponse slResponse = qspaceAccessor.invokeLanguageRequest("DROP COLLECTION " + escape(request.getQueueName()));
        if (slResponse == null || !slResponse.isOK()) {
            printSLResponseIfError("Unable to drop " + request.getQueueName() + " queue.", slResponse);
            response.setAdditionalMessage("Unable to drop queue");
            response.setSuccess(false);

            sendOperationStateEvent(new ProgressNotification(
                    "dropQueueBeginDataBaseUpdate",
                    "",
                    "Unable to drop queue.",
                    "NOK",
                    userName
            ));

            return response;
        }

        String queueName = request.getQueueName().split("\\.")[0];

        sendOperationStateEvent(new ProgressNotification(
                "dropQueueBeginDataBaseUpdate",
                "",
                "Updating queue configuration...",
                "OK",
                userName
        ));

        response.setAdditionalMessage("Queue " + request.getQueueName() + "' was dropped.");

        // update configuration table
        SLResponse slTableUpdateResponse = tspaceAccessor.invokeLanguageRequest("UPDATE \"rs$ProcessConfiguration\" SET CONSTRAINT_EVENT='' WHERE PROCESS_NAME='" + literal(queueName) + "'");
        printSLResponseIfError("Unable to update configuration table!", slTableUpdateResponse);

        return response;
    }

    public RedSquareOperationResponse suspendQueue(String jsondata)
            throws com.alvitra.repository.cache.IllegalStateException, FabricComponentAccessorException, SerializerException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);

        ProcessQueue processQueue = null;
        try {
            processQueue = getProcessQueue(getProcessQueueName(process));
        } catch (Exception exception) {
            return buildErrorResponse("Failed to get process queue.", exception, process.getProcessType());
        }

        try {
            processQueue.suspend();
        } catch (Exception exception) {
            return buildErrorResponse("Failed to suspend process queue.", exception, process.getProcessType());
        }

        RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
        opResponse.setProcessType(process.getProcessType());
        opResponse.setAdditionalMessage("Queue of " + process.getProcessType() + " has been suspended.");

        return opResponse;
    }

    public RedSquareOperationResponse resumeQueue(String jsondata)
            throws com.alvitra.repository.cache.IllegalStateException, FabricComponentAccessorException, SerializerException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);

        ProcessQueue processQueue = null;
        try {
            processQueue = getProcessQueue(getProcessQueueName(process));
        } catch (Exception exception) {
            return buildErrorResponse("Failed to get process queue.", exception, process.getProcessType());
        }

        try {
            processQueue.resume();
        } catch (Exception exception) {
            return buildErrorResponse("Failed to resume process queue.", exception, process.getProcessType());
        }

        RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
        opResponse.setProcessType(process.getProcessType());
        opResponse.setAdditionalMessage("Queue of " + process.getProcessType() + " has been resumed.");

        return opResponse;
    }

    public RedSquareOperationResponse purgeQueue(String jsondata) throws com.alvitra.repository.cache.IllegalStateException, FabricComponentAccessorException, SerializerException, DataspaceComponentException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);

        List<String> processesList = new ArrayList<String>();
        try {
            processesList = getProcessIds(process);
        } catch (Exception exception) {
            return buildErrorResponse("Failed to get process ids.", exception, process.getProcessType());
        }

        try {
            qspaceAccessor.executeQuery("purge queue " + escape(getProcessQueueName(process)));
        } catch (Exception exception) {
            return buildErrorResponse("Failed to purge process queue.", exception, process.getProcessType());
        }

        purgeAuditQueues(processesList);

        RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
        opResponse.setProcessType(process.getProcessType());
        opResponse.setAdditionalMessage("Queue of " + process.getProcessType() + " has been purged.");

        return opResponse;
    }

    private List<String> getProcessIds(ProcessIdentifier process) throws Exception {
        List<String> processesList = new ArrayList<>();
        int oldFetchSize = qspaceAccessor.getFetchSize();
        try {
            qspaceAccessor.setFetchSize(10000);
            RowSet rowSet = qspaceAccessor.executeQuery("select ProcessId from " + escape(getProcessQueueName(process)));
            while (rowSet.next()) {
                processesList.add(rowSet.getString(1));
            }
        } finally {
            qspaceAccessor.setFetchSize(oldFetchSize);
        }
        return processesList;
    }

    private void purgeAuditQueues(List<String> processesList) {
        Iterator<String> iterator = processesList.iterator();
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
            if (builder.length() == 0) {
                builder.append("(");
            } else {
                builder.append(",");
            }
            builder.append("'").append(literal(iterator.next())).append("'");

            if (builder.length() > MAX_MESSAGE_SIZE_TO_PURGE) {
                purgeAuditQueues(builder);
                builder = new StringBuilder();
            }
        }

        purgeAuditQueues(builder);
    }

    private void purgeAuditQueues(StringBuilder builder) {
        if (builder.length() == 0) {
            /*Can't purge empty values!*/
            return;
        }

        builder.append(")");
        String inValuesValue = builder.toString();

        purgeAuditQueue(inValuesValue, auditQueueName);
        purgeAuditQueue(inValuesValue, sqlAuditQueueName);
        purgeAuditQueue(inValuesValue, userOperationAuditQueueName);
    }

    private void purgeAuditQueue(String inValuesValue, String queueName) {
        try {
            qspaceAccessor.executeQuery("delete from " + escape(queueName) + " where CorrelationId in " + inValuesValue);
        } catch (DataspaceComponentException exception) {
            ctx.logError("Failed to delete from '" + queueName + "'. Cause: " + exception.getMessage());
        }
    }

    private static String literal(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Delete process type configuration from table 'rs$ProcessConfiguration', drop the
     * process queue in QSpace and purge the audit queues of its processes.
     *
     * @param jsondata JSON string identifying the process type to be deleted.
     * @return this response contains success = 'true' in case of deleting completed successfully,
     * or 'false' - otherwise.
     */
    public RedSquareOperationResponse removeProcessType(String jsondata, String userName)
            throws FabricComponentAccessorException, SerializerException {

        ProcessIdentifier request = deserialize(jsondata, ProcessIdentifier.class);
        RedSquareOperationResponse opResponse = new RedSquareOperationResponse();

        //check if DB queue exist, and get process id from running queue
        boolean processQueueExists = true;
        List<String> processesList = new ArrayList<String>();
        try {
            processesList = getProcessIds(request);
        } catch (Exception exception) {
            if (exception.getMessage() != null &&
                    exception.getMessage().contains("not found: " + getProcessQueueName(request))) {
                // we can continue process queue removal from configuration
                processQueueExists = false;
            } else {
                sendOperationStateEvent(new ProgressNotification(
                        "removeProcessStart",
                        "",
                        "Getting process ids...",
                        "NOK",
                        userName
                ));
                return buildErrorResponse("Failed to get process ids.", exception, request.getProcessType());
            }
        }

        if (processQueueExists) {
            sendOperationStateEvent(new ProgressNotification(
                    "removeProcessStart",
                    "dropProcessQueue",
                    "Starting process removal...",
                    "OK",
                    userName
            ));
            sendOperationStateEvent(new ProgressNotification(
                    "dropProcessQueue",
                    "dropProcessQueue",
                    "Dropping process queue...",
                    "RUNNING",
                    ""
            ));

            //drop DB processing queue for process
            SLResponse response = qspaceAccessor.invokeLanguageRequest("DROP COLLECTION " + escape(getProcessQueueName(request)));
            if (response == null || !response.isOK()) {
                Trace.logError(this, "Unable to drop process queue " + request.getProcessType());
                sendOperationStateEvent(new ProgressNotification(
                        "dropProcessQueue",
                        "",
                        "Dropping process queue...",
                        "NOK",
                        ""
                ));
                opResponse.setSuccess(false);
                return opResponse;
            } else {
                sendOperationStateEvent(new ProgressNotification(
                        "dropProcessQueue",
                        "purgingAuditQueues",
                        "Dropping process queue...",
                        "OK",
                        ""
                ));
            }

            sendOperationStateEvent(new ProgressNotification(
                    "purgingAuditQueues",
                    "purgingAuditQueues",
                    "Purging audit queues...",
                    "RUNNING",
                    userName
            ));
            purgeAuditQueues(processesList);

            sendOperationStateEvent(new ProgressNotification(
                    "purgingAuditQueues",
                    "removeAgentConfiguration",
                    "Purging audit queues...",
                    "OK",
                    userName
            ));
        } else {
            sendOperationStateEvent(new ProgressNotification(
                    "removeProcessStart",
                    "removeAgentConfiguration",
                    "Starting process removal...",
                    "OK",
                    userName
            ));
        }

        sendOperationStateEvent(new ProgressNotification(
                "removeAgentConfiguration",
                "removeAgentConfiguration",
                "Removing agent configuration...",
                "RUNNING",
                ""
        ));

        //remove process configuration from rs$ProcessConfiguration
        SLResponse response = tspaceAccessor.invokeLanguageRequest("DELETE FROM \"rs$ProcessConfiguration\" WHERE PROCESS_NAME='" +
                literal(request.getProcessType()) + "'");

        if (response != null && response.isOK()) {
            sendOperationStateEvent(new ProgressNotification(
                    "removeAgentConfiguration",
                    "sendingEventToManager",
                    "Removing agent configuration...",
                    "OK",
                    userName
            ));

            sendOperationStateEvent(new ProgressNotification(
                    "sendingEventToManager",
                    "sendingEventToManager",
                    "Sending Manager event...",
                    "RUNNING",
                    userName
            ));
            processQueueStateChangeSender.send(request.getProcessType(), ProcessQueueState.DELETED);

            sendOperationStateEvent(new ProgressNotification(
                    "sendingEventToManager",
                    "",
                    "Sending Manager event...",
                    "OK",
                    userName
            ));

            opResponse.setSuccess(true);
            opResponse.setAdditionalMessage(request.getProcessType() + " is Removed");
        } else {
            Trace.logDebug(this, "Unable to remove process from configuration in'rs$ProcessConfiguration' table.");

            opResponse.setSuccess(false);

            sendOperationStateEvent(new ProgressNotification(
                    "removeAgentConfiguration",
                    "",
                    "Removing agent configuration...",
                    "NOK",
                    userName
            ));

            return opResponse;
        }

        return opResponse;
    }

    public RedSquareRowSet getProcessMessage(String jsondata)
            throws IAbstractExceptionEvent, SQLException, FabricException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);

        SLResponse response =
                qspaceAccessor.invokeLanguageRequest("select SeqId,Created,EventGroupId,EventKey,ProcessId,State,Acknowledged from " +
                        escape(process.getProcessType() + processQueueSuffix) +
                        " where ProcessId='" + literal(process.getProcessId()) + "'");

        RedSquareRowSet result = new RedSquareRowSet(3, 30);
        RowSet rowSet = response.getRowSet();

        if (response == null || !response.isOK() || response.getRowSet() == null) {
            printSLResponseIfError("Unable to extract process message from the specified '" + escape(process.getProcessType() + processQueueSuffix) + "' process queue.", response);
            result.addRow(new Object[]{"Error", "error", process.getProcessId() + " process isn't found in " + process.getProcessType()});
            return result;
        }

        if (!rowSet.first()) {
            Trace.logDebug(this, "Unable to get request message for '" + process.getProcessId() + "' process.");
            return null;
        }

        String seqId = rowSet.getObject("SeqId").toString();
        Object timestamp = rowSet.getObject("Created");
        String processGroup = rowSet.getString("EventGroupId");
        String eventKey = rowSet.getString("EventKey");
        String processId = rowSet.getString("ProcessId");
        String state = rowSet.getObject("State").toString();
        Object timestampAcknowledged = rowSet.getObject("Acknowledged");

        // Getting request event data
        String eventId = null;
        long payloadSize = -1;
        response = qspaceAccessor.invokeLanguageRequest("QUERY EVENT \"" + seqId + "\" FROM " + escape(process.getProcessType() + processQueueSuffix));
        if (!printSLResponseIfError("Unable to extract process message from the specified '" + processQueueSuffix + "' process queue.", response)) {
            response.getRowSet().first();
            String xmlData = (String) response.getRowSet().getObject(1);
            ImmutableEventDatagram event = (ImmutableEventDatagram) serializer.deserialize("event", xmlData);
            if (event != null) {
                eventId = event.getEventId();
            }

            String payload = getSerializedPayload(event);
            if (payload != null) {
                payloadSize = payload.length();
            }
        }

        result.addRow(new Object[]{"Timestamp", "label", (timestamp != null ? timestamp.toString() : "unknown")});
        result.addRow(new Object[]{"", "label", ""});
        result.addRow(new Object[]{"Process Group", "label", processGroup});
        result.addRow(new Object[]{"Event Id", "textfield", eventId});
        result.addRow(new Object[]{"Event Key", "textfield", eventKey});
        result.addRow(new Object[]{"Correlation Id", "textfield", processId});
        result.addRow(new Object[]{"State", "textfield", state});
        result.addRow(new Object[]{"Acknowledged", "textfield", (timestampAcknowledged != null ? timestampAcknowledged.toString() : null)});
        result.addRow(new Object[]{"Payload Size", "textfield", (payloadSize == -1 ? "undefined" : (payloadSize + " bytes"))});

        result.compact();
        result.setTargetProcessType(process.getProcessType());
        result.setTargetProcessId(process.getProcessId());

        return result;
    }


    public RedSquareRowSet getProcessMessagePayload(String jsondata)
            throws IAbstractExceptionEvent, SQLException, FabricException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);

        RedSquareRowSet result = new RedSquareRowSet(3, 1);
        SLResponse response =
                qspaceAccessor.invokeLanguageRequest("select SeqId from " + escape(process.getProcessType() + processQueueSuffix) + " where ProcessId='" + literal(process.getProcessId()) + "'");
        RowSet rowSet = response.getRowSet();

        if (printSLResponseIfError("Unable to extract process message from the specified '" + escape(process.getProcessType() + processQueueSuffix) + "' process queue.", response)) {
            result.addRow(new Object[]{"Error", "error", process.getProcessId() + " process isn't found in " + process.getProcessType()});
            return result;
        }

        if (!rowSet.first()) {
            Trace.logError(this, "Unable to get request message for '" + process.getProcessId() + "' process.");
            return null;
        }

        String seqId = rowSet.getObject("SeqId").toString();

        // Getting request event data
        response = qspaceAccessor.invokeLanguageRequest("QUERY EVENT \"" + seqId + "\" FROM " + escape(process.getProcessType() + processQueueSuffix));

        if (response == null || !response.isOK() || response.getRowSet() == null || !response.getRowSet().next()) {
            printSLResponseIfError("Unable to extract process message from the specified '" + processQueueSuffix + "' process queue.", response);
            return null;
        }

        String xmlData = (String) response.getRowSet().getObject(1);
        ImmutableEventDatagram event = (ImmutableEventDatagram) serializer.deserialize("event", xmlData);
        if (event != null && event instanceof EventDatagram) {
            result.addRow(new Object[]{"Payload", "textarea", getSerializedPayload(event)});
            result.compact();
            result.setTargetProcessType(process.getProcessType());
            result.setTargetProcessId(process.getProcessId());

            return result;
        }

        Trace.logError(this, "Unsupported process request type.");
        return null;
    }
}
