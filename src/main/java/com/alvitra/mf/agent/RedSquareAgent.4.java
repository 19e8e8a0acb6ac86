package com.alvitra.mf.agent;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.mf.agent.enums.AuditTypeEnum;
import com.alvitra.mf.agent.enums.ProcessDeploymentState;
import com.alvitra.mf.agent.enums.ProcessQueueState;
import com.alvitra.mf.agent.sdo.ProcessAuditRequest;
import com.alvitra.mf.agent.sdo.ProcessIdentifier;
import com.alvitra.mf.agent.sdo.ProcessInstallRequest;
import com.alvitra.mf.agent.sdo.ProcessProvisionResponse;
import com.alvitra.mf.agent.sdo.ProgressNotification;
import com.alvitra.mf.agent.sdo.RedSquareOperationResponse;
import com.alvitra.mf.agent.sdo.RedSquareRowSet;
import com.alvitra.mf.agent.sdo.ServiceGroupRequest;
import com.alvitra.mf.agent.sdo.ServiceGroupResponse;
import com.alvitra.mf.agent.sdo.ServiceListRequest;
import com.alvitra.mf.agent.sdo.ServiceListResponse;
import com.alvitra.mf.utils.RowSetUtils;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricManagedComponent;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.service.ServiceContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.List;

public class RedSquareAgent extends AbstractSystemService
{
	// Constants
	//
	private final String INSTALL_FILE_NAME = "/" + FILE_PATH + "/InstallRedSquareAgent.sql";

	// Properties
	//
	protected String auditQueueName = "";
	protected String sqlAuditQueueName = "";
	protected String userOperationAuditQueueName = "";
	protected DataspaceAccessor tspaceAccessor = null;
	protected DataspaceAccessor qspaceAccessor = null;
	protected String tableSpaceName = null;
	protected String queueSpaceName = null;
	private String thisNode = null;
	private ProcessQueueStateChangeSender processQueueStateChangeSender;

	/**
	 * Builds a caption / widget kind / value view of one audit entry selected by process id, step
	 * and audit id. Returns null when the query fails, finds no row, or Created, EventSource,
	 * CorrelationId or Message is null. Only EventGroupId may be missing, and then it shows as
	 * empty.
	 */
	public RedSquareRowSet getDetailedAudit(String jsondata) throws com.alvitra.repository.cache.IllegalStateException, FabricComponentAccessorException, SQLException,
			SerializerException
	{
		RedSquareRowSet result;
		SLResponse response;
		RowSet rowSet;
		Object timestamp, source, processGroup, processId, message, value;
		String textValue;
		ProcessAuditRequest processStep = deserialize(jsondata, ProcessAuditRequest.class);
		// timestamp, source, message from audit queue
		response = qspaceAccessor.invokeLanguageRequest(
				"select * from " + escape(auditQueueName) + " where CorrelationId='" + literal(processStep.getProcessId()) + "' AND "
						+ "EventKey='" + literal(processStep.getStep()) + "' AND SeqId=" + numeric(processStep.getAuditId()));
		if (response != null && response.isOK() && response.getRowSet() != null)
		{
			// Three columns match the caption, widget kind and value held by every added row.
			result = new RedSquareRowSet(3, 30);
			rowSet = response.getRowSet();
			if (rowSet.first())
			{
				timestamp = rowSet.getObject("Created");
				if (timestamp != null)
				{
					result.addRow(new Object[] { "Timestamp", "label", timestamp.toString() });
				}
				else
				{
					Trace.logError(this, "Unable to extract 'timestamp' for '" + processStep.getStep() + "' step of the '" + processStep.getProcessId()
							+ "' process.");
					return null;
				}
				source = rowSet.getObject("EventSource");
				if (source != null)
				{
					result.addRow(new Object[] { "Source Component", "label", source.toString() });
				}
				else
				{
					Trace.logError(this, "Unable to extract 'source' for '" + processStep.getStep() + "' step of the '" + processStep.getProcessId()
							+ "' process.");
					return null;
				}
				processGroup = rowSet.getObject("EventGroupId");
				if (processGroup != null)
				{
					result.addRow(new Object[] { "Process Group", "label", processGroup.toString() });
				}
				else
				{
					result.addRow(new Object[] { "Process Group", "label", "" });
				}
				processId = rowSet.getObject("CorrelationId");
				if (processId != null)
				{
					result.addRow(new Object[] { "Process Id", "textfield", processId.toString() });
				}
				else
				{
					Trace.logError(this, "Unable to extract 'process id' for '" + processStep.getStep() + "' step of the '" + processStep.getProcessId()
							+ "' process.");
					return null;
				}
				message = rowSet.getObject("Message");
				if (message != null)
				{
					result.addRow(new Object[] { "Audit Message", "textarea", message.toString() });
				}
				else
				{
					Trace.logError(this, "Unable to extract 'message' for '" + processStep.getStep() + "' step of the '" + processStep.getProcessId()
							+ "' process.");
					return null;
				}
				// set SQL if database was an endpoint
				if (((String) source).contains("DBEventSink"))
				{
					response = qspaceAccessor.invokeLanguageRequest(
							"select * from " + escape(sqlAuditQueueName) + " where CorrelationId='" + literal(processStep.getProcessId())
									+ "' AND EventKey='" + literal(processStep.getStep()) + "'");
					if (response != null && response.isOK() && response.getRowSet() != null)
					{
						rowSet = response.getRowSet();
						if (rowSet.first())
						{
							// These properties come from the first SQL audit row only; later rows
							// contribute just their SQL text.
							extractUserPropertyFromAuditQueue("ComponentType", rowSet, result);
							extractUserPropertyFromAuditQueue("ComponentName", rowSet, result);

							extractUserPropertyFromAuditQueue("SQLType", rowSet, result);
							extractUserPropertyFromAuditQueue("URL", rowSet, result);
							extractUserPropertyFromAuditQueue("Database", rowSet, result);

							StringBuilder sqlBatch = new StringBuilder();
							// The cursor already sits on the first row after first(), so a
							// do/while is needed to include it; a plain while(next()) would drop
							// the first SQL statement. Null SQL values are skipped and each kept
							// one ends with a newline.
							do
							{
								value = rowSet.getObject("SQL");
								if (value != null)
								{
									textValue = value.toString();
									sqlBatch.append(textValue).append("\n");
								}
							}
							while (rowSet.next());
							String resultSqlBatch = sqlBatch.toString();
							if (resultSqlBatch.length() > 0)
							{
								result.addRow(new Object[] { "SQL", "textarea", resultSqlBatch });
							}
						}
					}
					else
					{
						Trace.logDebug(this, "Unable to extract SQL audit for '" + processStep.getStep() + "' step of the '" + processStep.getProcessId()
								+ "' process.");
						// Failure of this second query discards the rows already built from the
						// main audit queue, so the caller gets null rather than a partial view.
						return null;
					}
				}
				result.compact();
				result.setTargetProcessType(processStep.getProcessType());
				result.setTargetProcessId(processStep.getProcessId());
				return result;
			}
			else
			{
				Trace.logDebug(this, "Unable to extract detailed audit for '" + processStep.getStep() + "' step of the '" + processStep.getProcessId()
						+ "' process.");
				return null;
			}
		}
		else
		{
			Trace.logDebug(this, "Unable to extract detailed audit for '" + processStep.getStep() + "' step of the '" + processStep.getProcessId()
					+ "' process.");
			return null;
		}
	}

	/**
	 * Doubles single quotes so the value can sit inside a '...' literal, e.g. it's becomes it''s.
	 * A null argument becomes the four letters null via String.valueOf, not SQL NULL.
	 */
	private static String literal(Object value)
	{
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Formats a value for an unquoted numeric position. Null becomes the SQL keyword null, a
	 * Number is used as is, and any other value must parse as a long after trimming, e.g. " 42 "
	 * gives 42; text such as "4.5" or "abc" throws NumberFormatException before any query is sent.
	 */
	private static String numeric(Object value)
	{
		if (value == null)
		{
			return "null";
		}
		if (value instanceof Number)
		{
			return value.toString();
		}
		return Long.toString(Long.parseLong(value.toString().trim()));
	}

	/**
	 * Adds the named property as a textfield when shorter than 80 characters and as a textarea
	 * from 80 up; a null value adds no row.
	 */
	private void extractUserPropertyFromAuditQueue(String propertyName, RowSet rowSet, RedSquareRowSet result) throws com.alvitra.repository.cache.IllegalStateException, SQLException
	{
		Object value;
		String textValue;
		value = rowSet.getObject(propertyName);
		if (value != null)
		{
			textValue = value.toString();
			if (textValue.length() < 80)
			{
				result.addRow(new Object[] { propertyName, "textfield", textValue });
			}
			else
			{
				result.addRow(new Object[] { propertyName, "textarea", textValue });
			}
		}
	}

	/**
	 * A null type falls back to the process audit queue. A type matching none of the three
	 * branches leaves response null, so the method returns null. Rows come ordered by EventKey,
	 * then Created.
	 */
	public RedSquareRowSet getProcessesAuditInfo(String jsondata) throws com.alvitra.repository.cache.IllegalStateException, FabricComponentAccessorException, SQLException,
			SerializerException
	{
		RedSquareRowSet result;
		SLResponse response = null;
		ProcessAuditRequest request = deserialize(jsondata, ProcessAuditRequest.class);

		if (request.getType() == null || request.getType().equals(AuditTypeEnum.Process))
		{
			response = qspaceAccessor.invokeLanguageRequest("select SeqId,EventKey,Message,EventSource,\"Severity\",EventGroupId,Created from "
					+ escape(auditQueueName) + " where CorrelationId='" + literal(request.getProcessId())
					+ "' ORDER BY EventKey,Created");
		}
		else if (request.getType().equals(AuditTypeEnum.SQL))
		{
			response = qspaceAccessor.invokeLanguageRequest("select SeqId,EventKey,Message,EventSource,\"Severity\", EventGroupId,Created,SQL,Database,URL from "
					+ escape(sqlAuditQueueName) + " where CorrelationId='" + literal(request.getProcessId())
					+ "' ORDER BY EventKey,Created");
		}
		else if (request.getType().equals(AuditTypeEnum.User))
		{
			response = qspaceAccessor.invokeLanguageRequest("select SeqId,EventKey,Message,EventSource,\"Severity\",EventGroupId,Created,userName from "
					+ escape(userOperationAuditQueueName) + " where CorrelationId='" + literal(request.getProcessId())
					+ "' ORDER BY EventKey,Created");
		}
		if (response != null && response.isOK() && response.getRowSet() != null)
		{
			result = RowSetUtils.initFromRowSet(response.getRowSet());
			result.setTargetProcessType(request.getProcessType());
			result.setTargetProcessId(request.getProcessId());
			return result;
		}
		else
		{
			Trace.logDebug(this, "Unable to extract audit information from the specified '" + auditQueueName + "' audit queue.");
			return null;
		}
	}

	/**
	 * A null group lists every service. An empty table still yields a response carrying the agent
	 * name, and the group if one was given, but no services; only a conversion failure returns
	 * null.
	 */
	public ServiceListResponse getServices(String jsondata) throws Exception
	{
		RedSquareRowSet result;
		SLResponse response;
		ServiceListRequest request = deserialize(jsondata, ServiceListRequest.class);
		ServiceListResponse opResponse = new ServiceListResponse();
		opResponse.setAgentName(ctx.getName());

		if (request.getServiceGroup() != null)
		{
			response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM \"rs$ServiceTypes\" WHERE SERVICE_GROUP='" + literal(request.getServiceGroup()) + "'");
			opResponse.setGroupName(request.getServiceGroup());
		}
		else
		{
			response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM \"rs$ServiceTypes\"");
		}

		RowSet temp = response.getRowSet();

		if (temp != null && temp.first())
		{
			try
			{
				result = RowSetUtils.initFromRowSet(temp);
				opResponse.setServices(result);
				return opResponse;
			}
			catch (com.alvitra.repository.cache.IllegalStateException e)
			{
				Trace.logException(RedSquareAgent.class, e, true);
				return null;
			}
		}
		else
		{
			return opResponse;
		}
	}

	/**
	 * Rebuilds rs$ServiceTypes from scratch: every row is deleted, then one row per bound
	 * CTX_SERVICE ServiceContext is inserted as Type.Name, group and state. The group comes from
	 * the service.group advanced property, or DefaultGroup when that property is absent. The table
	 * is then read back for the response.
	 */
	public ProcessProvisionResponse doProvision(String userName) throws FabricComponentAccessorException, SQLException
	{
		ctx.logDebug("Provision request processing.");
		sendOperationStateEvent(new ProgressNotification("doProvisionStart", "doProvisionClearTable", "Starting provisioning...", "OK", userName));

		RedSquareRowSet result;
		SLResponse response;
		ProcessProvisionResponse opResponse = new ProcessProvisionResponse();

		// clear service table
		sendOperationStateEvent(
				new ProgressNotification("doProvisionClearTable", "doProvisionClearTable", "Clearing service list...", "RUNNING", userName));
		Trace.logDebug(this, "Cleaning service table");
		response = tspaceAccessor.invokeLanguageRequest("DELETE FROM \"rs$ServiceTypes\"");
		// populate with list of services
		sendOperationStateEvent(
				new ProgressNotification("doProvisionClearTable", "doProvisionUpdatingTable", "Clearing service list...", "OK", userName));
		Trace.logDebug(this, "Updating service table!");
		List<FabricComponent> components = context.getBoundComponents();
		FabricManagedComponent managedComp;
		String group = "DefaultGroup", insertProcess;
		ServiceContext service;
		ConfigurationProperty serviceGroupProp;
		String name = "";
		for (FabricComponent comp : components)
		{
			if (comp.getComponentModel() == ComponentModel.CTX_SERVICE)
			{
				managedComp = (FabricManagedComponent) comp;
				// Reset for every component so a group read from an earlier service does not carry
				// over to one without service.group.
				group = "DefaultGroup";
				if (managedComp instanceof ServiceContext)
				{
					service = (ServiceContext) managedComp;
					serviceGroupProp = service.getServiceConfiguration().getAdvancedProperty("service.group");
					if (serviceGroupProp != null)
					{
						group = serviceGroupProp.getValue().toString();
					}
					// The agent itself is bound as a service too; skipping it keeps it out of its
					// own service table.
					if (!comp.getName().equals(ctx.getName()))
					{
						// Progress notifications form a chain: each one's first id names the
						// previous step and its second id the current one. name holds the last
						// component handled so consecutive ids link up, and the final notification
						// after the loop closes the chain with an empty next id.
						sendOperationStateEvent(new ProgressNotification("doProvisionUpdatingTable" + name, "doProvisionUpdatingTable" + name,
								"Adding " + comp.getType() + "." + comp.getName() + "...", "RUNNING", userName));
						insertProcess = "INSERT INTO \"rs$ServiceTypes\" VALUES('" + literal(comp.getType() + "." + comp.getName()) + "', '" + literal(group) + "', '"
								+ literal(String.valueOf(service.getState())) + "')";
						response = tspaceAccessor.invokeLanguageRequest(insertProcess);
						if (response.isOK())
						{
							Trace.logDebug(this, "Inserted Service: Name :" + comp.getName() + ". Type: " + group + ". State: "
									+ String.valueOf(managedComp.getState()));
							sendOperationStateEvent(new ProgressNotification("doProvisionUpdatingTable" + name, "doProvisionUpdatingTable" + comp.getName(),
									"Adding " + comp.getType() + "." + comp.getName() + "...", "OK", userName));
							name = comp.getName();
						}
						else
						{
							// One failed insert marks the whole provisioning as not OK, yet the
							// loop carries on with the remaining services.
							opResponse.setOk(false);
							Trace.logDebug(this, "Can not insert service " + comp.getName());
							sendOperationStateEvent(new ProgressNotification("doProvisionUpdatingTable" + name, "doProvisionUpdatingTable" + comp.getName(),
									"Adding " + comp.getType() + "." + comp.getName() + "...", "WARN", userName));
							name = comp.getName();
						}
					}
				}
			}
		}
		sendOperationStateEvent(
				new ProgressNotification("doProvisionUpdatingTable" + name, "", "Updated Configuration.", "OK", userName));
		// read back the service table
		response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM \"rs$ServiceTypes\"");
		RowSet temp = response.getRowSet();
		if (!temp.first())
		{
			return opResponse;
		}
		else
		{
			try
			{
				result = RowSetUtils.initFromRowSet(temp);
				opResponse.setServices(result);
			}
			catch (com.alvitra.repository.cache.IllegalStateException e)
			{
				Trace.logException(this, e, true);
				return opResponse;
			}
		}
		// The node name is set only when the read-back returns rows that convert; both early
		// returns leave it unset.
		opResponse.setNodeName(thisNode);
		return opResponse;
	}

	public ServiceGroupResponse getServiceGroups(String jsondata) throws FabricComponentAccessorException, SQLException, SerializerException
	{
		RedSquareRowSet result;
		SLResponse response;
		ServiceGroupRequest request = deserialize(jsondata, ServiceGroupRequest.class);
		ServiceGroupResponse opResponse = new ServiceGroupResponse();
		opResponse.setAgentName(ctx.getName());

		response = tspaceAccessor.invokeLanguageRequest("SELECT DISTINCT SERVICE_GROUP FROM \"rs$ServiceTypes\"");

		RowSet temp = response.getRowSet();

		if (temp != null && temp.first())
		{
			try
			{
				result = RowSetUtils.initFromRowSet(temp);
				opResponse.setServiceGroups(result);
				return opResponse;
			}
			catch (com.alvitra.repository.cache.IllegalStateException e)
			{
				Trace.logException(RedSquareAgent.class, e, true);
				return null;
			}
		}
		else
		{
			return opResponse;
		}
	}

	/**
	 * Creates the table and queue dataspaces, then sends each line of the bundled SQL file as its
	 * own statement, so every statement must fit on one line. Dataspace creation errors are only
	 * logged, because the dataspaces may already exist.
	 */
	public RedSquareOperationResponse installAgent(String jsondata, String userName) throws Exception
	{
		ProcessInstallRequest request = deserialize(jsondata, ProcessInstallRequest.class);
		sendOperationStateEvent(new ProgressNotification("installAgentStart", "agentCreateReadFile", "Starting agent installation...", "OK", userName));

		Trace.logDebug(this, "Installing agent.");
		InputStream in;
		String strLine;

		RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
		if (request != null)
		{
			opResponse.setProcessType(request.getProcessType());
		}
		SLResponse response;
		// create tspace
		response = tspaceAccessor.invokeLanguageRequest("create dataspace " + tableSpaceName + " MODEL TSPACE");
		printSLResponseIfError("TSPACE." + tableSpaceName + " already exists or error occurred while creating.", response);
		// create Qspace
		response = tspaceAccessor.invokeLanguageRequest("create dataspace " + queueSpaceName + " MODEL QSPACE");
		printSLResponseIfError("QSPACE." + queueSpaceName + " already exists or error occurred while creating.", response);
		// read from file
		sendOperationStateEvent(new ProgressNotification("agentCreateReadFile", "agentCreateReadFile", "Reading installation file...", "RUNNING", userName));
		in = this.getClass().getResourceAsStream(INSTALL_FILE_NAME);
		// No charset is given, so the installation file is decoded with the platform default
		// charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		sendOperationStateEvent(
				new ProgressNotification("agentCreateReadFile", "agentCreateLineProcessing", "Reading installation file...", "OK", userName));
		String name = "";
		while ((strLine = br.readLine()) != null)
		{
			Trace.logDebug(this, "Processing SQL line from file: " + strLine);
			response = tspaceAccessor.invokeLanguageRequest(strLine);
			if (response != null && response.isOK())
			{
				Trace.logDebug(this, "Line processed OK");
				sendOperationStateEvent(
						new ProgressNotification("agentCreateLineProcessing" + name, "agentCreateLineProcessing" + strLine, strLine, "OK", userName));
				name = strLine;
			}
			else
			{
				// A failing line that contains DROP is tolerated because the tables may not exist
				// yet on a first install. Any other failure marks the response unsuccessful, but
				// the remaining lines still run.
				if (strLine.contains("DROP"))
				{
					printSLResponseIfError("Can not drop tables. They do not exist and will be created.", response);
				}
				else
				{
					printSLResponseIfError("Unable to create mandatory tables!", response);
					// create error response
					opResponse.setErrorMessage("Unable to create mandatory tables!");
					opResponse.setSuccess(false);

					sendOperationStateEvent(
							new ProgressNotification("agentCreateLineProcessing" + name, "agentCreateLineProcessing" + strLine, strLine, "WARN", userName));
					name = strLine;
				}
			}
		}
		in.close();
		sendOperationStateEvent(new ProgressNotification("agentCreateLineProcessing" + name, "", "Installation finished", "OK", userName));
		return opResponse;
	}

	/**
	 * The manager is told the queue is RUNNING only after the configuration update reports OK; on
	 * failure no event is sent to it.
	 */
	public RedSquareOperationResponse deployProcess(String jsondata, String userName) throws FabricComponentAccessorException, SerializerException
	{
		ProcessIdentifier request = deserialize(jsondata, ProcessIdentifier.class);
		sendOperationStateEvent(new ProgressNotification("deployProcessStart", "deployProcessBeginDataBaseUpdate", "Starting flow deployment...", "OK", userName));

		RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
		sendOperationStateEvent(new ProgressNotification("deployProcessBeginDataBaseUpdate", "deployProcessBeginDataBaseUpdate",
				"Updating configuration tables...", "RUNNING", userName));
		SLResponse response = tspaceAccessor.invokeLanguageRequest("UPDATE \"rs$ProcessConfiguration\" SET PROCESS_STATE='" + ProcessDeploymentState.DEPLOYED
				+ "' WHERE PROCESS_NAME='" + literal(request.getProcessType()) + "'");
		if (response != null && response.isOK())
		{
			sendOperationStateEvent(new ProgressNotification("deployProcessBeginDataBaseUpdate", "sendingEventToManager",
					"Updating configuration tables...", "OK", userName));
			opResponse.setSuccess(true);
			// Alert manager
			sendOperationStateEvent(new ProgressNotification("sendingEventToManager", "updatingManagerTable", "Sending manager event...", "OK", userName));
			processQueueStateChangeSender.send(request.getProcessType(), ProcessQueueState.RUNNING);
			sendOperationStateEvent(
					new ProgressNotification("updatingManagerTable", "updatingManagerTable", "Updating Manager Table...", "RUNNING", userName));
			opResponse.setAdditionalMessage(request.getProcessType() + " in now Deployed");
		}
		else
		{
			Trace.logDebug(this, "Unable to UPDATE configuration in'rs$ProcessConfiguration' table.");
			opResponse.setSuccess(false);
			sendOperationStateEvent(
					new ProgressNotification("deployProcessBeginDataBaseUpdate", "", "Updating configuration tables...", "NOK", userName));
		}
		return opResponse;
	}

	public RedSquareOperationResponse unDeployProcess(String jsondata, String userName) throws FabricComponentAccessorException, SerializerException
	{
		ProcessIdentifier request = deserialize(jsondata, ProcessIdentifier.class);
		sendOperationStateEvent(new ProgressNotification("undeployProcessStart", "undeployProcessBeginDataBaseUpdate", "Starting process undeployment...", "OK", userName));

		RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
		sendOperationStateEvent(new ProgressNotification("undeployProcessBeginDataBaseUpdate", "undeployProcessBeginDataBaseUpdate",
				"Updating agent configuration...", "RUNNING", ""));
		SLResponse response = tspaceAccessor.invokeLanguageRequest("UPDATE \"rs$ProcessConfiguration\" SET PROCESS_STATE='" + ProcessDeploymentState.UNDEPLOYED
				+ "' WHERE PROCESS_NAME='" + literal(request.getProcessType()) + "'");
		if (response != null && response.isOK())
		{
			sendOperationStateEvent(
					new ProgressNotification("undeployProcessBeginDataBaseUpdate", "sendingEventToManager", "Updating agent configuration...", "OK", userName));
			opResponse.setSuccess(true);
			// Alert manager
			sendOperationStateEvent(new ProgressNotification("sendingEventToManager", "updatingManagerTable", "Sending Manager event...", "OK", userName));
			// Undeployment reports the queue state as UNKNOWN to the manager.
			processQueueStateChangeSender.send(request.getProcessType(), ProcessQueueState.UNKNOWN);
			sendOperationStateEvent(
					new ProgressNotification("updatingManagerTable", "updatingManagerTable", "Updating Manager Table...", "RUNNING", userName));
			opResponse.setAdditionalMessage(request.getProcessType() + " in now Undeployed");
		}
		else
		{
			Trace.logDebug(this, "Unable to UPDATE configuration in'rs$ProcessConfiguration' table.");
			opResponse.setSuccess(false);
			sendOperationStateEvent(
					new ProgressNotification("undeployProcessBeginDataBaseUpdate", "", "Updating agent configuration...", "NOK", userName));
		}
		return opResponse;
	}
}
