package com.alvitra.mf.agent;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.collection.ProcessQueue;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueRecipientsTableManager;
import com.alvitra.lib.zip.ZipArchiveEntry;
import com.alvitra.lib.zip.ZipArchiveOutputStream;
import com.alvitra.mf.agent.enums.ProcessDeploymentState;
import com.alvitra.mf.agent.enums.ProcessQueueState;
import com.alvitra.mf.agent.sdo.EventListRequest;
import com.alvitra.mf.agent.sdo.LogListRequest;
import com.alvitra.mf.agent.sdo.LogListResponse;
import com.alvitra.mf.agent.sdo.LogsSubscribeRequest;
import com.alvitra.mf.agent.sdo.ProcessConfigurationObject;
import com.alvitra.mf.agent.sdo.ProcessIdentifier;
import com.alvitra.mf.agent.sdo.ProgressNotification;
import com.alvitra.mf.agent.sdo.RecipientProperties;
import com.alvitra.mf.agent.sdo.RedSquareOperationResponse;
import com.alvitra.mf.agent.sdo.RedSquareRowSet;
import com.alvitra.mf.manager.sdo.NotificationConfigEntryRequest;
import com.alvitra.mf.utils.LogsHelper;
import com.alvitra.mf.utils.RowSetUtils;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventSelectorFormatException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.IllegalConsumerStateException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.trace.TraceConfigurator;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class RedSquareAgent extends AbstractSystemService {

	/**
	 * Static, so one log consumer is shared by every agent instance in the JVM; null means no
	 * subscription is active.
	 */
	private static EventConsumer logConsumer = null;
	protected String processQueueSuffix = ".Process";

	protected FabricConnection connection = null;
	protected DataspaceAccessor tspaceAccessor = null;
	protected DataspaceAccessor qspaceAccessor = null;

	// field to store node (identifier) of this Management RedSquare Node
	private String thisNode = null;

	private ProcessQueueStateChangeSender processQueueStateChangeSender;

	public RedSquareOperationResponse logsSubscriptionHandler(String jsondata) throws FabricConnectionException,
			FabricEventDispatcherException, EventSelectorFormatException, IllegalConsumerStateException,
			SerializerException {
		LogsSubscribeRequest request = deserialize(jsondata, LogsSubscribeRequest.class);
		RedSquareOperationResponse response = new RedSquareOperationResponse();
		response.setProcessType(thisNode);

		// Creation happens whenever no consumer exists, before isStart is checked. Broadcast of
		// all trace events is switched on first, so the new consumer has events to receive.
		if (logConsumer == null) {
			// we should create an event consumer
			TraceConfigurator.getInstance().setBroadcastAll(true);
			Trace.logDebug(this, "Request for log events subscription: creating consumer");
			logConsumer = connection.createEventConsumer(thisNode + "_LogEventConsumer", new LogEventListener(),
					"event.log.Trace", request.getSelector(), EventScope.INHERITED, true);
			response.setAdditionalMessage("Successfully started consumer " + thisNode + "_LogEventConsumer");
		} else if (!request.isStart()) {
			// we should destroy existing consumer
			Trace.logDebug(this, "Request for log events subscription: dropping consumer");
			// The consumer is dropped before the static reference is cleared and broadcast is
			// switched off, which undoes creation in reverse order.
			connection.dropConsumer(logConsumer.getName());
			logConsumer = null;
			TraceConfigurator.getInstance().setBroadcastAll(false);
			response.setAdditionalMessage("Successfully dropped consumer " + thisNode + "_LogEventConsumer");
		} else {
			// we should change consumer selector
			Trace.logDebug(this, "Request for log events selector change: changing selector to" + request.getSelector());
			logConsumer.setEventSelector(request.getSelector());
			response.setAdditionalMessage("Successfully set consumer selector for " + thisNode + "_LogEventConsumer to "
					+ request.getSelector());
		}

		response.setSuccess(true);
		return response;
	}

	/**
	 * Get log file as zipped byte array.
	 */
	public byte[] getFullLogFile(byte[] input) {
		ctx.logDebug("Management RedSquare node requests log file");
		byte[] response = null;
		ZipArchiveOutputStream zos = null;
		FileInputStream fis = null;
		File logFile = TraceConfigurator.getInstance().getLogFile();

		// Temporary names come from the current millisecond and are relative to the working
		// directory, e.g. 1700000000000 and 1700000000000.zip. Two calls in the same millisecond
		// use the same files.
		String tmpName = Long.valueOf(new Date().getTime()).toString();
		String zipFileName = tmpName + ".zip";
		File tmpFile = new File(tmpName);
		File zipFile = null;

		try {
			ctx.logDebug("Copying log file to local copy");
			try {
				FileUtils.copyFile(logFile, tmpFile);
			} catch (IOException ex) {
				ctx.logDebug("An exception has been raised during copying.");

				// A failed copy is accepted when a non-empty partial copy exists. Only a missing
				// or empty copy aborts.
				if (!tmpFile.exists() || tmpFile.length() == 0L) {
					throw new IOException(ex.getMessage());
				}
			}

			ctx.logDebug("Preparing zip file");
			zipFile = new File(zipFileName);
			zos = new ZipArchiveOutputStream(zipFile);
			// The entry takes the live log file's name, not the temporary name, so the archive
			// unpacks to the original file name.
			ZipArchiveEntry in = new ZipArchiveEntry(tmpFile, logFile.getName());
			zos.putArchiveEntry(in);

			byte[] b = new byte[1024];
			fis = new FileInputStream(tmpFile);
			int read;
			while ((read = fis.read(b)) > 0) {
				zos.write(b, 0, read);
			}
			// The input stream is closed and nulled before the archive is finalised, so the zip
			// length read below is complete.
			fis.close();
			fis = null;
			zos.closeArchiveEntry();
			zos.close();

			ctx.logDebug("Check size limitation. File's size is " + zipFile.length());
			// Limit is 5 * 1024 * 1024 = 5,242,880 bytes. Under it, the int cast of the length
			// cannot overflow.
			if (zipFile.length() > 5 * 1024 * 1024) {
				// send empty byte array if size more than 5Mb
				response = new byte[0];
			} else {
				FileInputStream fin = new FileInputStream(zipFile);
				response = new byte[(int) zipFile.length()];
				fin.read(response);
				fin.close();
			}

			// Both temporary files are removed on success; the catch block below removes them on
			// failure.
			zipFile.delete();
			tmpFile.delete();
		} catch (IOException ex) {
			ctx.logError("Can not prepare log file: " + ex.getMessage());
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			if (null != zipFile && zipFile.exists()) {
				zipFile.delete();
			}
		}
		return response;
	}

	/**
	 * Get latest log records.
	 */
	public LogListResponse getLatestLogs(String jsondata) throws com.alvitra.repository.cache.IllegalStateException,
			IllegalArgumentException, IOException, ParseException, SerializerException {
		LogListRequest request = deserialize(jsondata, LogListRequest.class);
		LogListResponse response = new LogListResponse();
		response.setNode(thisNode);

		// prepare levels for filtering
		if (request.getLogLevels() == null) {
			List<Trace.Level> levels = new ArrayList<>();
			if (request.isDebug()) {
				levels.add(Trace.Level.DEBUG);
			}
			if (request.isError()) {
				levels.add(Trace.Level.ERROR);
			}
			if (request.isInfo()) {
				levels.add(Trace.Level.INFO);
			}
			if (levels.isEmpty()) {
				// no level selected: take all levels
				request.setLogLevels(Arrays.asList(Trace.Level.values()));
			} else {
				request.setLogLevels(levels);
			}
		}

		// send last log records response according to the logCount variable
		File logFile = TraceConfigurator.getInstance().getLogFile();
		if (logFile != null) {
			// The count is passed negated, e.g. 100 becomes -100, with the levels and the date
			// range. When no trace file is configured, the response carries no records.
			response.setTraceRecords(LogsHelper.getLogTraceRecords(logFile, -request.getLogCount(),
					request.getLogLevels(), request.getStartDate(), request.getStopDate()));
		} else {
			ctx.logDebug("No trace file configured");
		}
		return response;
	}

    public RedSquareRowSet getEventsList(String jsondata) throws com.alvitra.repository.cache.IllegalStateException,
            SerializerException {
        EventListRequest request = deserialize(jsondata, EventListRequest.class);
		List<String> events = new LinkedList<String>();
        // A null or empty service name lists every cached event id. Otherwise only the named
        // service's sink events are listed, and an unknown service gives an empty result.
        if (request.getServiceName() == null || request.getServiceName().length()==0) {
            List<String> allEvents = context.getDatagramPrototypeCache().listEventIds();
            for (String eventID : allEvents) {
                // Excludes ids starting with "advisory" or "e." and ids containing "redsquare"
                // (case-sensitive). The same filter is repeated for service events below.
                if (!eventID.startsWith("advisory") && !eventID.startsWith("e.") && (eventID.contains("redsquare") == false)) {
                    events.add(eventID);
                }
            }
        } else {
            ServiceContext service = (ServiceContext) this.context.lookupComponentByFQName(request.getServiceName());
            if ((service != null) && (service.listSinkEvents() != null)) {
            	for (String eventID : service.listSinkEvents()) {
                    if (!eventID.startsWith("advisory") && !eventID.startsWith("e.")
                            && (eventID.contains("redsquare") == false)) {
                        events.add(eventID);
                    }
                }
            }
        }

        // One column, one row per id, in source order.
        RedSquareRowSet result = new RedSquareRowSet(1, events.size());
        for (String id : events) {
            result.addRow(new Object[] { id });
        }
        return result;
    }

	/**
	 * Progress notifications carry (current step, next step, text, status), so a listener can
	 * follow the steps. On a failed insert this returns null rather than an error response.
	 */
	public RedSquareOperationResponse createProcessConfiguration(String jsondata, String userName)
			throws FabricComponentAccessorException, SerializerException {
		ProcessConfigurationObject request = deserialize(jsondata, ProcessConfigurationObject.class);
		sendOperationStateEvent(new ProgressNotification("createConfigurationStart",
				"createConfigurationBeginDataBaseUpdate", "Starting process configuration creation...", "OK", userName));

		RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
		opResponse.setProcessType(request.getProcessType());
		opResponse.setSuccess(true);

		// insert a new entry in the rs$ProcessConfiguration table
		sendOperationStateEvent(new ProgressNotification("createConfigurationBeginDataBaseUpdate",
				"createConfigurationBeginDataBaseUpdate", "Updating Configuration...", "RUNNING", userName));
		// New configurations always start with PROCESS_STATE set to UNDEPLOYED, whatever the
		// request holds.
		SLResponse response = tspaceAccessor
				.invokeLanguageRequest("INSERT INTO \"rs$ProcessConfiguration\" (PROCESS_NAME, "
						+ "PROCESS_DESCRIPTION, FLOW_START, CONSTRAINT_EVENT, "
						+ "FLOW_TYPE, ORGANIZATION, CERTIFIED_DELIVERY, "
						+ "SERVICE_GROUP, PROCESS_STATE, STAGED, SUSPEND_ON_FAILURE) VALUES " + "("
						+ sqlLiteral(request.getProcessType()) + "," + sqlLiteral(request.getProcessDescription()) + ","
						+ sqlLiteral(request.getProcessFlowStart()) + "," + sqlLiteral(request.getConstraintEvent()) + ","
						+ sqlLiteral(request.getProcessFlowType()) + "," + sqlLiteral(request.getOrganization()) + ","
						+ sqlLiteral(request.getCertifiedDelivery()) + "," + sqlLiteral(request.getServiceGroup()) + ","
						+ sqlLiteral(ProcessDeploymentState.UNDEPLOYED) + "," + sqlLiteral(request.getStaged()) + ","
						+ sqlLiteral(request.getSuspendOnFailure()) + ")");

		if (response == null || !response.isOK()) {
			Trace.logError(this, "Unable Create configuration in'rs$ProcessConfiguration' table.");
			sendOperationStateEvent(
					new ProgressNotification("createConfigurationBeginDataBaseUpdate", "", "Updating Configuration...", "NOK", userName));

			return null;
		}

		sendOperationStateEvent(new ProgressNotification("createConfigurationBeginDataBaseUpdate", "sendingEventToManager",
				"Updating Configuration...", "OK", userName));
		// Send-Sync event to Manager
		sendOperationStateEvent(new ProgressNotification("sendingEventToManager", "updatingManagerTable",
				"Sending Manager event...", "OK", userName));
		// The manager is notified with state UNKNOWN only after the row was inserted.
		processQueueStateChangeSender.send(request.getProcessType(), ProcessQueueState.UNKNOWN,
				request.getOrganization());
		sendOperationStateEvent(new ProgressNotification("updatingManagerTable", "updatingManagerTable",
				"Updating Processes...", "RUNNING", userName));
		return opResponse;
	}

	/**
	 * Updates the configuration row matched by PROCESS_NAME, then the process queue's
	 * suspend-on-failure flag, then notifies the manager.
	 */
	public RedSquareOperationResponse updateProcessConfigurationObject(String jsondata)
			throws FabricComponentAccessorException, SerializerException {
		ProcessConfigurationObject request = deserialize(jsondata, ProcessConfigurationObject.class);
		RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
		opResponse.setProcessType(request.getProcessType());
		opResponse.setSuccess(true);

		SLResponse response = tspaceAccessor.invokeLanguageRequest("UPDATE \"rs$ProcessConfiguration\" SET"
				+ " PROCESS_DESCRIPTION=" + sqlLiteral(request.getProcessDescription()) + ", FLOW_START="
				+ sqlLiteral(request.getProcessFlowStart()) + ", CONSTRAINT_EVENT=" + sqlLiteral(request.getConstraintEvent())
				+ ", FLOW_TYPE=" + sqlLiteral(request.getProcessFlowType()) + ", ORGANIZATION=" + sqlLiteral(request.getOrganization())
				+ ", CERTIFIED_DELIVERY=" + sqlLiteral(request.getCertifiedDelivery()) + ", STAGED="
				+ sqlLiteral(request.getStaged()) + ", SUSPEND_ON_FAILURE=" + sqlLiteral(request.getSuspendOnFailure())
				+ ", SERVICE_GROUP=" + sqlLiteral(request.getServiceGroup()) + " WHERE PROCESS_NAME="
				+ sqlLiteral(request.getProcessType()));

		if (printSLResponseIfError("Unable UPDATE configuration in 'rs$ProcessConfiguration' table.", response)) {
			opResponse.setErrorMessage("Unable UPDATE configuration in 'rs$ProcessConfiguration' table.");
			opResponse.setSuccess(false);
			return opResponse;
		}

        ProcessQueue processQueue;
        // Queue name is the process type plus the suffix, e.g. "Orders" gives "Orders.Process".
        String processQueueName = request.getProcessType() + processQueueSuffix;
        try {
            processQueue = getProcessQueue(processQueueName);
        } catch (Exception exception) {
            return buildErrorResponse("Failed to get process queue.", exception,
                    request.getProcessType());
        }

        // The table row is already updated at this point. A failure here returns an error
        // response, and the row keeps its new values.
        try {
		    processQueue.setSuspendOnFailure(request.getSuspendOnFailure());
        } catch (Exception exception) {
            return buildErrorResponse("Failed to update process queue suspend on failure.", exception,
                    request.getProcessType());
        }

		// Send-Sync event to Manager
		processQueueStateChangeSender.send(request.getProcessType(), ProcessQueueState.UNKNOWN,
				request.getOrganization());
		return opResponse;
	}

	/**
	 * Returns null when the query fails or no row matches. Queue fields keep the defaults below
	 * unless the matching queue exists.
	 */
	public ProcessConfigurationObject getProcessConfigurationObject(String jsondata)
			throws FabricComponentAccessorException, SQLException, SerializerException {
		ProcessIdentifier request = deserialize(jsondata, ProcessIdentifier.class);
		ProcessConfigurationObject confObject = new ProcessConfigurationObject();

		SLResponse response = tspaceAccessor
				.invokeLanguageRequest("SELECT * FROM \"rs$ProcessConfiguration\" WHERE PROCESS_NAME="
						+ sqlLiteral(request.getProcessType()));
		if (printSLResponseIfError("Unable to extract configuration from 'rs$ProcessConfiguration' table.", response)) {
			return null;
		}

		RowSet rowSet = response.getRowSet();
		if (!rowSet.first()) {
			Trace.logError(this, "Unable to retrieve info for '" + request.getProcessType() + "'" + ", no such process");
			return null;
		}

		// extract some info from "rs$ProcessConfiguration" table
		confObject.setProcessType(request.getProcessType());
		// Every column must be non-null; toString on a null column throws NullPointerException out
		// of this method.
		confObject.setProcessDescription(rowSet.getObject("PROCESS_DESCRIPTION").toString());
		confObject.setConstraintEvent(rowSet.getObject("CONSTRAINT_EVENT").toString());
		confObject.setProcessFlowStart(rowSet.getObject("FLOW_START").toString());
		confObject.setProcessFlowType(rowSet.getObject("FLOW_TYPE").toString());
		confObject.setOrganization(rowSet.getObject("ORGANIZATION").toString());
		confObject.setServiceGroup(rowSet.getObject("SERVICE_GROUP").toString());
		// Boolean.valueOf yields true only for the text "true" (any case); any other stored text
		// reads as false.
		confObject.setCertifiedDelivery(Boolean.valueOf(rowSet.getObject("CERTIFIED_DELIVERY").toString()));
		confObject.setStaged(Boolean.valueOf(rowSet.getObject("STAGED").toString()));
		confObject.setSuspendOnFailure(Boolean.valueOf(rowSet.getObject("SUSPEND_ON_FAILURE").toString()));

		// audit queue names default to empty
		confObject.setAuditQueueName("");
		confObject.setSQLAuditQueueName("");

		// init process queue section with default values
		confObject.setProcessQueueName("");
		confObject.setConsumersSize(1);
		confObject.setConsumersTimeout(3000L);
		confObject.setConsumersOfferInterval(0L);
		confObject.setConsumersNumerOfAttempts(3);

		try {
			// Names are matched against literal suffixes, independent of processQueueSuffix. An
			// error while listing is logged, and the partly filled object is still returned.
			for (String queueName : qspaceAccessor.listCollections()) {
				if (queueName.equals(request.getProcessType() + ".Audit")) {
					confObject.setAuditQueueName(request.getProcessType() + ".Audit");
				} else if (queueName.equals(request.getProcessType() + ".Process")) {
					confObject.setProcessQueueName(request.getProcessType() + ".Process");
					// extract process queue related info
					extractProcessQueueRelatedInfo(request, confObject);
				} else if (queueName.equals(request.getProcessType() + ".SQLAudit")) {
					confObject.setSQLAuditQueueName(request.getProcessType() + ".SQLAudit");
				}
			}
		} catch (Exception error) {
			Trace.logException(RedSquareAgent.class, error, true);
		}

		return confObject;
	}

    /**
     * Overwrites the defaults with live queue properties. If the queue cannot be obtained,
     * confObject keeps its defaults.
     */
    private void extractProcessQueueRelatedInfo(ProcessIdentifier request, ProcessConfigurationObject confObject) throws FabricComponentAccessorException,
            SQLException {
        ProcessQueue processQueue;
        try {
            processQueue = getProcessQueue(getProcessQueueName(request));
        } catch (Exception exception) {
            buildErrorResponse("Failed to get process queue.", exception,
                    request.getProcessType());
            return;
        }

		try {
			confObject.setProcessQueueSize(processQueue.size());
			// Maps between enums by name. A name missing from ProcessQueueState throws here; the
			// exception is caught below, and the fields set before it keep their queue values.
			confObject.setProcessQueueStatus(ProcessQueueState.valueOf(processQueue.getQueueState().name()));
			confObject.setConsumersOfferInterval(processQueue.getOfferInterval());
			confObject.setConsumersNumerOfAttempts(processQueue.getMaxAttempts());
			confObject.setConsumersTimeout(processQueue.getRecipientTimeout());
			confObject.setSuspendOnFailure(processQueue.getSuspendOnFailure());
			confObject.setConsumersSize(processQueue.getParallelDegree());
			List<RecipientProperties> recipients = new ArrayList<>();
			for (ProcessQueueRecipientsTableManager.RecipientInfo recipientInfo : processQueue.getRecipients()) {
				RecipientProperties recipientProperties = new RecipientProperties();
				recipientProperties.setName(recipientInfo.getRecipientName());
				recipientProperties.setEventId(recipientInfo.getEventId());
				recipientProperties.setRoutingRules(recipientInfo.getSubscriptionRule());
				recipientProperties.setCertified(recipientInfo.isCertified());
				recipients.add(recipientProperties);
			}
			confObject.setRecipients(recipients);
		} catch (Exception exception) {
			Trace.logError(this, "Unable to get properties of '" + getProcessQueueName(request) + "' process queue.");
			Trace.logException(this, exception, true);
		}
	}

    /**
     * Delete, Create and Edit leave response null, so they count as successful unless they throw.
     * Any exception becomes a failed SLResponse carrying its message.
     */
    public RedSquareOperationResponse doNotificationConfigAction(String jsondata) throws Exception {
        NotificationConfigEntryRequest request = deserialize(jsondata, NotificationConfigEntryRequest.class);
        Trace.logDebug(this, "Notification config action request processing. Action: " + request.getAction());
        RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
        SLResponse response = null;
        String postAction = null;
        try {
            // A null action throws inside the try and is reported as a failed response.
            switch (request.getAction()) {
            case Delete:
                postAction = "removed";
                removeNotificationListenerEntry(request);
                break;
            case Create:
                postAction = "created";

                createNotificationListenerEntry(request);

                // always start consumer for newly created entry
                startNotificationConsumer(request);
                break;
            case Edit:
                postAction = "edited";
                updateNotificationListenerEntry(request);
                break;
            case AllOff:
                postAction = "turned off";
                // No WHERE clause: every notification entry is switched at once.
                response = tspaceAccessor.invokeLanguageRequest(
                        "UPDATE " + escape("rs$Notifications") + " SET ENABLED='false'");
                break;
            case AllOn:
                postAction = "turned on";
                response = tspaceAccessor.invokeLanguageRequest(
                        "UPDATE " + escape("rs$Notifications") + " SET ENABLED='true'");
                break;
            }
        } catch (Exception exception) {
            response = new SLResponse(exception.getMessage(), false);
        }

        if ((response != null) && (!response.isOK())) {
            ctx.logError("Unable to " + request.getAction() + " notification config entry. Reason: " + response.getText());
            opResponse.setSuccess(false);
            opResponse.setErrorMessage("Unable to " + request.getAction() + " entry! Reason: " + response.getText());
            return opResponse;
        }

        opResponse.setSuccess(true);
        opResponse.setAdditionalMessage(
                "Notification config entry: " + request.getEventId() + " was " + postAction + " successfully.");
        return opResponse;
    }

	/**
	 * Rows are ordered by EVENT_ID. Returns null when the query fails or yields no row set.
	 */
	public RedSquareRowSet getNotificationConfigList(String jsondata)
			throws com.alvitra.repository.cache.IllegalStateException, FabricComponentAccessorException,
			SQLException, SerializerException {
		Trace.logDebug(this, "Notification configs request processing.");

		SLResponse response = tspaceAccessor
				.invokeLanguageRequest("SELECT * FROM " + escape("rs$Notifications") + " ORDER BY EVENT_ID");
		if ((response != null) && (response.isOK()) && (response.getRowSet() != null)) {
			return RowSetUtils.initFromRowSet(response.getRowSet());
		}

		printSLResponseIfError("Unable to extract notifications config definitions from 'rs$Notifications' table.",
				response);
		return null;
	}

	/**
	 * Quotes any value as an SQL string literal, doubling embedded single quotes, e.g. O'Brien
	 * becomes 'O''Brien'. Null becomes the text 'null' through String.valueOf, and booleans and
	 * enums become their String.valueOf text.
	 */
	private static String sqlLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
}
