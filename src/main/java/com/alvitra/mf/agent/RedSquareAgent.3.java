package com.alvitra.mf.agent;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.mf.agent.enums.ProcessesRetrievalStrategy;
import com.alvitra.mf.agent.sdo.ProcessIdentifier;
import com.alvitra.mf.agent.sdo.ProcessListRequest;
import com.alvitra.mf.agent.sdo.ProcessListResponse;
import com.alvitra.mf.agent.sdo.ProcessPropertiesResponse;
import com.alvitra.mf.agent.sdo.ProgressNotification;
import com.alvitra.mf.agent.sdo.RedSquareOperationResponse;
import com.alvitra.mf.agent.sdo.RedSquareRowSet;
import com.alvitra.mf.agent.sdo.RegisteredConsumerProperties;
import com.alvitra.mf.utils.RowSetUtils;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedSquareAgent extends AbstractSystemService {

    protected String processQueueSuffix = ".Process";

    protected DataspaceAccessor qspaceAccessor = null;
    protected XSerializer serializer = null;

    public RedSquareOperationResponse retryProcess(String jsondata) throws com.alvitra.repository.cache.IllegalStateException,
            FabricComponentAccessorException, SerializerException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);
        // retry the process
        String operation = "RETRY PROCESS " + escape(process.getProcessId()) + " ON "
                + escape((process.getProcessType() + this.processQueueSuffix));
        if (process.getComment() != null) {
        }
        SLResponse response = this.qspaceAccessor.invokeLanguageRequest(operation);
        if ((response == null) || !response.isOK()) {
            printSLResponseIfError("Unable to retry process '" + process.getProcessId()
                    + "' on the specified '" + process.getProcessType()
                    + this.processQueueSuffix + "' process queue.", response);
            return processFailedOperation(response, process.getProcessId());
        }
        // send audit events
        try {
            sendUserAuditAndNotification("retried", process);
        } catch (Exception e) {
            Trace.logError(this, "Can not send audit event and notification for process operation. " + e.getMessage());
            Trace.logException(this, e, true);
        }
        // resume the process queue
        response = this.qspaceAccessor.invokeLanguageRequest("RESUME QUEUE " +
                escape(process.getProcessType() + this.processQueueSuffix));
        if ((response != null) && response.isOK()) {
            RedSquareOperationResponse operationResponse = new RedSquareOperationResponse(process.getProcessId());
            operationResponse.setAdditionalMessage("Process " + process.getProcessId() + " was retried.");
            return operationResponse;
        }
        printSLResponseIfError("Unable to resume '" + process.getProcessType()
                + this.processQueueSuffix + "' process queue.", response);
        return processFailedOperation(response, process.getProcessId());
    }

    public RedSquareOperationResponse reofferProcess(String jsondata) throws com.alvitra.repository.cache.IllegalStateException,
            FabricComponentAccessorException, SerializerException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);
        // reoffer the process
        String operation = "REOFFER PROCESS " + escape(process.getProcessId()) + " ON "
                + escape((process.getProcessType() + this.processQueueSuffix));
        if (process.getComment() != null) {
        }
        SLResponse response = this.qspaceAccessor.invokeLanguageRequest(operation);
        if ((response == null) || !response.isOK()) {
            printSLResponseIfError("Unable to retry process '" + process.getProcessId()
                    + "' on the specified '" + process.getProcessType()
                    + this.processQueueSuffix + "' process queue.", response);
            return processFailedOperation(response, process.getProcessId());
        }
        // send audit events
        try {
            sendUserAuditAndNotification("reoffered", process);
        } catch (Exception e) {
            Trace.logError(this, "Can not send audit event and notification for process operation. " + e.getMessage());
            Trace.logException(this, e, true);
        }
        RedSquareOperationResponse operationResponse = new RedSquareOperationResponse(process.getProcessId());
        operationResponse.setAdditionalMessage("Process " + process.getProcessId() + " was reoffered.");
        return operationResponse;
    }

    public RedSquareOperationResponse discardProcess(String jsondata) throws com.alvitra.repository.cache.IllegalStateException,
            FabricComponentAccessorException, SerializerException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);
        String operation = "DISCARD PROCESS " +
                escape(process.getProcessId()) + " ON " +
                escape((process.getProcessType() + this.processQueueSuffix));
        SLResponse response = this.qspaceAccessor.invokeLanguageRequest(operation);
        if ((response == null) || !response.isOK()) {
            printSLResponseIfError("Unable to discard process '" + process.getProcessId()
                    + "' on the specified '" + process.getProcessType()
                    + this.processQueueSuffix + "' process queue.", response);
            return processFailedOperation(response, process.getProcessId());
        }
        // send audit events
        try {
            sendUserAuditAndNotification("discarded", process);
        } catch (Exception e) {
            Trace.logError(this, "Can not send audit event and notification for process removal. " + e.getMessage());
            Trace.logException(this, e, true);
        }
        // resume the process queue
        response = this.qspaceAccessor.invokeLanguageRequest("RESUME QUEUE " + escape(process.getProcessType() + this.processQueueSuffix));
        if ((response != null) && response.isOK()) {
            RedSquareOperationResponse operationResponse = new RedSquareOperationResponse(process.getProcessId());
            operationResponse.setAdditionalMessage("Process " + process.getProcessId() + " was discarded successfully.");
            return operationResponse;
        }
        printSLResponseIfError("Unable to resume '" + process.getProcessType() + this.processQueueSuffix + "' process queue.", response);
        return processFailedOperation(response, process.getProcessId());
    }

    public RedSquareOperationResponse removeProcess(String jsondata, String userName) throws com.alvitra.repository.cache.IllegalStateException,
            FabricComponentAccessorException, SerializerException, SQLException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);
        try {
            RowSet rowSet = this.qspaceAccessor.executeQuery("delete from " +
                    escape(process.getProcessType() + this.processQueueSuffix) +
                    " where ProcessId=? and State <> ?", new Object[]{process.getProcessId(), ProcessState.LOCKED_FOR_OFFER.name()});
            if (!rowSet.next()) {
                return processFailedOperation("Failed to remove process.", process.getProcessId());
            }
            if (rowSet.getInt(1) < 1) {
                rowSet = this.qspaceAccessor.executeQuery("select State from " +
                        escape(process.getProcessType() + this.processQueueSuffix) +
                        " where ProcessId=?", new Object[]{process.getProcessId()});
                if (rowSet.next()) {
                    String state = rowSet.getString(1);
                    if ((state != null) && state.equals(ProcessState.LOCKED_FOR_OFFER.name())) {
                        return processFailedOperation("Failed to remove process in state '" + ProcessState.LOCKED_FOR_OFFER.name() + "'.",
                                process.getProcessId());
                    } else {
                        return processFailedOperation("Please try to process again.", process.getProcessId());
                    }
                }
            }
        } catch (Exception exception) {
            String error = "Failed to delete process '" + process.getProcessId() + "' from the specified '" + process.getProcessType() +
                    this.processQueueSuffix + "' process queue.";
            Trace.logError(this, error + " Cause: " + exception.getMessage());
            return processFailedOperation(error, process.getProcessId());
        }
        // send audit events
        try {
            process.setComment("Process Removal.");
            sendUserAuditAndNotification("removed", process);
        } catch (Exception e) {
            Trace.logError(this, "Can not send audit event and notification for process removal." + e.getMessage());
            Trace.logException(this, e, true);
        }
        //start purging the audit queues
        ProgressNotification notification = new ProgressNotification("purgingAuditQueues", "purgingAuditQueues",
                "Purging audit queues...", "RUNNING", userName);
        sendOperationStateEvent(notification);
        List<String> processesList = new ArrayList<>();
        processesList.add(process.getProcessId());
        this.purgeAuditQueues(processesList);
        RedSquareOperationResponse operationResponse = new RedSquareOperationResponse(process.getProcessId());
        operationResponse.setProcessType(process.getProcessType());
        return operationResponse;
    }

    public ProcessPropertiesResponse getProcessProperties(String jsondata) throws com.alvitra.repository.cache.IllegalStateException,
            FabricComponentAccessorException, SerializerException, SQLException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);
        // perform the request
        SLResponse response = this.qspaceAccessor.invokeLanguageRequest("DESCRIBE COLLECTION " +
                escape((process.getProcessType() + this.processQueueSuffix)));
        if ((response != null) && response.isOK() && (response.getRowSet() != null)) {
            ProcessPropertiesResponse processProperties = new ProcessPropertiesResponse();
            processProperties.setProcessType(process.getProcessType());
            RegisteredConsumerProperties consumerProperties = new RegisteredConsumerProperties();
            consumerProperties.setName("consumer");
            processProperties.addConsumer(consumerProperties);
            RowSet rowSet = response.getRowSet();
            rowSet.beforeFirst();
            while (rowSet.next()) {
                String propName = (String) rowSet.getObject(1);
                if (propName.equalsIgnoreCase("state")) {
                    processProperties.setProcessState((String) rowSet.getObject(2));
                } else if (propName.equalsIgnoreCase("Event")) {
                    processProperties.setConstraint((String) rowSet.getObject(2));
                } else if (propName.equalsIgnoreCase("queue state")) {
                    consumerProperties.setState((String) rowSet.getObject(2));
                } else if (propName.equalsIgnoreCase("Poller Offer Interval")) {
                    consumerProperties.setOfferInterval(Integer.parseInt(rowSet.getObject(2).toString()));
                } else if (propName.equalsIgnoreCase("Poller Max Attempts")) {
                    consumerProperties.setNumberOfAttempts(Integer.parseInt(rowSet.getObject(2).toString()));
                } else if (propName.equalsIgnoreCase("Poller Recipient Timeout")) {
                    consumerProperties.setTimeout(Integer.parseInt(rowSet.getObject(2).toString()));
                } else if (propName.equalsIgnoreCase("Poller Suspend On Failure")) {
                    consumerProperties.setSuspendOnFailure((Boolean) rowSet.getObject(2));
                }
            }
            return processProperties;
        }
        Trace.logDebug(this, "Unable to get queue state for " + process.getProcessType() + this.processQueueSuffix);
        return null;

    }

    public RedSquareRowSet getProcessStatistics(String jsondata) throws SQLException, FabricComponentAccessorException,
            SerializerException, com.alvitra.repository.cache.IllegalStateException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);
        String procType = process.getProcessType();
        // perform the request
        SLResponse response = this.qspaceAccessor.invokeLanguageRequest("SHOW QUEUE STATS FOR " + escape(procType + this.processQueueSuffix));
        if ((response != null) && response.isOK() && (response.getRowSet() != null)) {
            //set all the possible message states to zero initialy
            Map<String, Integer> messageStates = new HashMap<>();
            messageStates.put(ProcessState.ACKNOWLEDGED.name(), 0);
            messageStates.put(ProcessState.DISCARDED.name(), 0);
            messageStates.put(ProcessState.ENQUEUED.name(), 0);
            messageStates.put(ProcessState.EXPIRED.name(), 0);
            messageStates.put(ProcessState.LOCKED_FOR_OFFER.name(), 0);
            messageStates.put(ProcessState.PENDING.name(), 0);
            messageStates.put(ProcessState.SKIPPED.name(), 0);
            messageStates.put(ProcessState.UNACKNOWLEDGED.name(), 0);
            messageStates.put(ProcessState.UNDELIVERED.name(), 0);
            messageStates.put(ProcessState.UNKNOWN.name(), 0);

            RowSet rowSet = response.getRowSet();
            rowSet.beforeFirst();
            while (rowSet.next()) {
                messageStates.put((String) rowSet.getObject(1), ((Number) rowSet.getObject(2)).intValue());
            }
            RowSet temp = new RowSet(rowSet.getRowMetaData());
            for (Map.Entry<String, Integer> entry : messageStates.entrySet()) {
                temp.addRow(new Object[]{entry.getKey(), entry.getValue()});
            }

            RedSquareRowSet result = RowSetUtils.initFromRowSet(temp);
            result.setTargetProcessType(process.getProcessType());
            return result;
        }
        Trace.logDebug(this, "Unable to extract statistics for '" + procType + this.processQueueSuffix + "' process queue.");
        return null;
    }

    public ProcessListResponse getProcessesList(String jsondata) throws com.alvitra.repository.cache.IllegalStateException, SQLException, FabricComponentAccessorException, SerializerException {
        ProcessListRequest request = deserialize(jsondata, ProcessListRequest.class);
        String procType = request.getProcessType();
        String sortField = "SeqId";
        String order = "DESC";
        if (request.getOrder() != null) {
            order = request.getOrder();
        }
        String filter = "SeqId >= 0";
        if (request.getFilter() != null) {
            filter = "(" + request.getFilter() + ")";
        }
        // the total number of processes in the collection
        String operation = "select count(SeqId) AS TOTAL from " + escape(procType + this.processQueueSuffix) + " where " + filter;
        SLResponse response = this.qspaceAccessor.invokeLanguageRequest(operation);
        if ((response != null) && response.isOK() && (response.getRowSet() != null)) {
            RowSet temp = response.getRowSet();
            if (!temp.first()) {
                Trace.logDebug(this, "Unable to extract process instances from the specified '" + procType +
                        this.processQueueSuffix + "' process queue.");
                return null;
            }
            int processNumber = ((Number) temp.getObject(1)).intValue();
            // the strategy processes are extracted
            if (request.getStrategy() == ProcessesRetrievalStrategy.TOP) {
                response = this.qspaceAccessor.invokeLanguageRequest("select top " + request.getProcessNumber() + " ProcessId,State,Created,Acknowledged from " + escape(procType + this.processQueueSuffix) + " ORDER BY SeqId DESC");
            } else if (request.getStrategy() == ProcessesRetrievalStrategy.WINDOW) {
                String middleSeqIdReqyest = "(SELECT MIN(SeqId) FROM " + escape(procType + this.processQueueSuffix) + " WHERE State='LOCKED_FOR_OFFER' OR State='ENQUEUED')";
                response = this.qspaceAccessor.invokeLanguageRequest(middleSeqIdReqyest);
                int seqId = 0;
                String middleSeqId = "UNKNOWN";
                if (response != null && response.getRowSet() != null && response.getRowSet().first() && response.getRowSet().getObject(1) != null) {
                    middleSeqId = response.getRowSet().getObject(1).toString();
                }
                if (!middleSeqId.isEmpty() && !middleSeqId.equals("UNKNOWN")) {
                    seqId = Integer.parseInt(middleSeqId);
                }
                if (middleSeqId.equals("UNKNOWN")) {
                    response = this.qspaceAccessor.invokeLanguageRequest("select top " + request.getProcessNumber() + " ProcessId,State,Created,Acknowledged from " + escape(procType + this.processQueueSuffix) + " ORDER BY SeqId DESC");
                } else {
                    int halfFromProcessNumber = request.getProcessNumber() / 2;
                    // count the entries that come before the middle SeqId
                    boolean queueVeryStart = false;
                    response = this.qspaceAccessor.invokeLanguageRequest("SELECT COUNT(*) FROM " + escape(procType + this.processQueueSuffix) +
                            " WHERE SeqId < " + seqId);
                    if (response != null && response.getRowSet() != null && response.getRowSet().first()) {
                        String entriesCountString = response.getRowSet().getObject(1).toString();
                        int entriesCoount = Integer.parseInt(entriesCountString);
                        if (halfFromProcessNumber > entriesCoount) {
                            queueVeryStart = true;
                        }
                    }
                    if (queueVeryStart) {
                        response = this.qspaceAccessor.invokeLanguageRequest("select ProcessId,State,Created,Acknowledged  from (select * from "
                                + escape(procType + this.processQueueSuffix) + " ORDER BY SeqId ASC LIMIT " + request.getProcessNumber()
                                + ") ORDER BY SeqId DESC");
                    } else {
                        response = this.qspaceAccessor.invokeLanguageRequest("select ProcessId,State,Created,Acknowledged from "
                                + escape(procType + this.processQueueSuffix) + " where SeqId in "
                                + "(select SeqId from " + escape(procType + this.processQueueSuffix) + " where SeqId>=" + seqId + " ORDER BY SeqId ASC LIMIT " + halfFromProcessNumber + ") "
                                + "or SeqId in (select SeqId from " + escape(procType + this.processQueueSuffix) + "where SeqId<" + seqId + " ORDER BY SeqId DESC LIMIT " + halfFromProcessNumber
                                + ") ORDER BY SeqId DESC");
                    }
                    if (response != null && response.getRowSet() != null) {
                        response.getRowSet().beforeFirst();
                        if (response.getRowSet().getRowCount() < request.getProcessNumber()) {
                            // fall back to the newest entries when the window is incomplete
                            response = this.qspaceAccessor.invokeLanguageRequest("select top " + request.getProcessNumber() + " ProcessId,State,Created,Acknowledged from " + escape(procType + this.processQueueSuffix) + " ORDER BY SeqId DESC");
                        } else {
                            //we need to set the reaultSet cursor before first item again...
                            response.getRowSet().beforeFirst();
                        }

                    }
                }

            } else if (request.getStrategy() == ProcessesRetrievalStrategy.PAGING) {
                long pagesNumber = processNumber / request.getProcessNumber();
                if ((processNumber % request.getProcessNumber()) > 0) {
                    pagesNumber++;
                }
                if (pagesNumber == 1) { // one page only
                    response = this.qspaceAccessor.invokeLanguageRequest("select ProcessId,State,Created,Acknowledged from "
                            + escape(procType + this.processQueueSuffix) + " where " + filter + " ORDER BY " + sortField + " " + order);
                } else { // the processes that will be extracted are calculated
                    if (request.getPageNumber() <= pagesNumber) {
                        response = this.qspaceAccessor.invokeLanguageRequest("select SeqId from "
                                + escape(procType + this.processQueueSuffix) + " where " + filter + " ORDER BY " + sortField + " " + order);
                        if ((response == null) || !response.isOK() || (response.getRowSet() == null)) {
                            Trace.logDebug(this, "Unable to extract process instances from the specified '" + procType +
                                    this.processQueueSuffix + "' process queue.");
                            return null;
                        }
                        RowSet rowSet = response.getRowSet();
                        if (rowSet.absolute((request.getPageNumber() - 1) * request.getProcessNumber())) {
                            int startSeqId = ((Number) rowSet.getObject(1)).intValue();
                            int endSeqId = startSeqId;
                            if (rowSet.absolute((request.getPageNumber() * request.getProcessNumber()) - 1)) {
                                endSeqId = ((Number) rowSet.getObject(1)).intValue();
                            } else {
                                rowSet.absolute(processNumber - 1);
                                endSeqId = ((Number) rowSet.getObject(1)).intValue();
                            }
                            if (startSeqId > endSeqId) {
                                response = this.qspaceAccessor.invokeLanguageRequest("select top " + request.getProcessNumber() + " ProcessId,State,Created,Acknowledged from "
                                        + escape(procType + this.processQueueSuffix) + " where SeqId <= " + startSeqId + "AND SeqId >= " + endSeqId + " AND "
                                        + filter + " ORDER BY " + sortField + " " + order);
                            } else {
                                response = this.qspaceAccessor.invokeLanguageRequest("select top " + request.getProcessNumber() + " ProcessId,State,Created,Acknowledged from "
                                        + escape(procType + this.processQueueSuffix) + " where SeqId >= " + startSeqId + "AND SeqId <= " + endSeqId + " AND "
                                        + filter + " ORDER BY " + sortField + " " + order);
                            }
                        }
                    } else {
                        response = new SLResponse(new RowSet());
                    }
                }
            }
            if ((response != null) && response.isOK() && (response.getRowSet() != null)) {
                RedSquareRowSet result = RowSetUtils.initFromRowSet(response.getRowSet());
                result.setTargetProcessType(request.getProcessType());
                ProcessListResponse processListResponse = new ProcessListResponse();
                processListResponse.setProcesses(result);
                processListResponse.setProcessNumber(processNumber);
                processListResponse.setProcessType(request.getProcessType());
                return processListResponse;
            }
            Trace.logDebug(this, "Unable to extract process instances from the specified '" + procType + this.processQueueSuffix + "' process queue.");
            return null;

        } else {
            Trace.logError(this, "Unable to extract process instances from the specified '" + procType + this.processQueueSuffix + "' process queue.");
            return null;
        }
    }


    private String getSerializedPayload(ImmutableEventDatagram event) throws SecurityViolationException, SDOException, SerializerException {
        String serializedPayload = null;
        if (event instanceof DataEvent) {
            Object payload = ((DataEvent) event).getData();
            if (payload != null) {
                serializedPayload = this.serializer.serialize(payload);
            }
        } else if (event instanceof XMLEvent) {
            serializedPayload = ((XMLEvent) event).getXML();
        } else {
            serializedPayload = this.serializer.serialize(event);
        }
        return serializedPayload;
    }
}
