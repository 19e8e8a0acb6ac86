/*
 * Runs a management service that keeps a table space of agents, process types, users and
 * documentation plus a notification queue, and answers portal requests that dispatchRequest routes
 * by id to one handler per request type. doInit must run before start: it opens the fabric
 * connection, reads the dataspace names and check interval, and creates the dataspaces, accessors,
 * tables and queue. start launches two monitor workers, ensures the management system variable,
 * pings agents and subscribes to node-disconnect advisories. registerAgent and
 * setProcessTypeStatus stamp last-active times into two concurrent maps, and the workers compare
 * those stamps against 120000 ms to mark stale rows STOPPED. Handlers, the disconnect listener and
 * the process worker set someProcessTypeStateChanged, which makes the process worker raise the
 * whole process table as one event.
 */
package com.alvitra.mf.manager;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.cli.tlp.FabricConnectionFactoryException;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.mf.agent.RedSquareAgent;
import com.alvitra.mf.agent.enums.AgentState;
import com.alvitra.mf.agent.enums.ProcessQueueState;
import com.alvitra.mf.agent.sdo.AgentRegisterEvent;
import com.alvitra.mf.agent.sdo.ListDataspacesRequest;
import com.alvitra.mf.agent.sdo.ListDataspacesResponse;
import com.alvitra.mf.agent.sdo.ListUserFunctionsRequest;
import com.alvitra.mf.agent.sdo.ListUserFunctionsResponse;
import com.alvitra.mf.agent.sdo.ProcessStateChangeResponse;
import com.alvitra.mf.agent.sdo.ProgressNotification;
import com.alvitra.mf.agent.sdo.RedSquareFilter;
import com.alvitra.mf.agent.sdo.RedSquareOperationResponse;
import com.alvitra.mf.agent.sdo.RedSquareRequestWrapper;
import com.alvitra.mf.agent.sdo.RedSquareResponseWrapper;
import com.alvitra.mf.agent.sdo.RedSquareRowSet;
import com.alvitra.mf.manager.sco.SCOProperties;
import com.alvitra.mf.manager.sdo.AgentListResponse;
import com.alvitra.mf.manager.sdo.AgentStateEvent;
import com.alvitra.mf.manager.sdo.DocumentationEntryActionRequest;
import com.alvitra.mf.manager.sdo.GlobalVariablesRequest;
import com.alvitra.mf.manager.sdo.NodeLogsRequest;
import com.alvitra.mf.manager.sdo.NodeLogsResponse;
import com.alvitra.mf.manager.sdo.PortalNotification;
import com.alvitra.mf.manager.sdo.PortalNotificationArray;
import com.alvitra.mf.manager.sdo.ProcessTypesRequest;
import com.alvitra.mf.manager.sdo.RedSquareUser;
import com.alvitra.mf.manager.sdo.RedSquareUserInfo;
import com.alvitra.mf.manager.sdo.UserInfosForOrganizationRequest;
import com.alvitra.mf.utils.ConfigurationChecker;
import com.alvitra.mf.utils.RowSetUtils;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.globals.UnresolvedVariableException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.glv.VariableFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

/**
 * Service adapted to Message Broker components management.
 * Contains operations like :
 * - list agents
 * - get notifications for agent + filter
 * - list processes types
 * - list documentation
 */
public class RedSquareManager extends AbstractSystemService {

	/**
	 * Role of users that are not enrolled.
	 */
	public static final String NOT_ENROLLED_ROLE = "Not Enrolled";
	
	/**
	 * Literal pool and variable names, related to systems and used for management framework.
	 */
	public static final String MANAGEMENT_POOL_NAME = "ManagementFramework";
	/**
	 * Name of the variable inside MANAGEMENT_POOL_NAME that holds the current system; start
	 * creates it with MAIN_DOMAIN_NAME when missing, and getUserInfo, enrolUser and
	 * getRedSquareUsersForOrganization read it.
	 */
	public static final String SYSTEM_VARIABLE_NAME = "System";
	
	public static final int MAX_TEXT_FIELD_WIDTH = 80;
	/**
	 * Raised by the process worker; its data is the whole process table rowset (ID, PROCESS_STATE,
	 * PROCESS_ORGANIZATION), not a single changed row.
	 */
	public static final String PROCESS_STATE_CHANGE_EVENT_ID = "event.redsquare.someProcessTypeStateChange";
	/**
	 * Raised by sendAgentStateChange with an AgentStateEvent carrying one agent's name, node and
	 * new state.
	 */
	public static final String AGENT_STATE_CHANGE_EVENT_ID = "event.redsquare.agentStateChange";
	
	/**
	 * Notification event id.
	 */
	public static final String NOTIFICATION_EVENT_ID = "event.redsquare.notification";
	

	/**
	 * Agent operation progress event id. It is sent out to show that an operation is in progress or the state is being changed.
	 */
	public static final String RED_SQUARE_AGENT_OPERATION_PROGRESS_EVENT_ID = "event.redsquare.agent.OperationProgress";
		
	/**
	 * Table names.
	 */
	private final String USERS_ORGANIZATIONS_TABLE_NAME = "rs$UsersOrganizations";
	/**
	 * Each table name is wrapped in double quotes by escapeDataSpaceObjectName before it goes into
	 * a statement; initializeSystemTablesAndAccessors requires the users, organizations, process
	 * and agent tables to exist after the install script runs.
	 */
	private final String USERS_TABLE_NAME = "rs$Users";
	private final String PROCESS_TYPES_TABLE_NAME = "rs$Processes";
	private final String DOCUMENTATION_TABLE_NAME = "rs$ProcessesDocumentation";
	private final String AGENTS_TABLE_NAME = "rs$Agents";

	/**
	 * The name of domain system. This is default one. It is used when the literal pool and system variable are not assigned.
	 */
	private final String MAIN_DOMAIN_NAME = "Domain"; 

	/**
	 * Path to installation script for tables (table space).
	 */
	private final String FILE_PATH = RedSquareManager.class.getPackage().getName().replaceAll("\\.", "/");
	/**
	 * The package name with dots replaced by slashes gives an absolute classpath path, e.g.
	 * com.alvitra.mf.manager becomes /com/alvitra/mf/manager/InstallRedSquareManager.sql, which
	 * initializeSystemTablesAndAccessors reads line by line.
	 */
	private final String INSTALL_FILE_NAME = "/" + FILE_PATH + "/InstallRedSquareManager.sql"; 
	
	/**
	* Temporary name of folder at local node for storing the agent's logs.
	*/
    private final String AGENT_LOGS_FOLDER = "." + System.getProperty("file.separator") + ".agentlogs";
	/**
	 * Archives in the log folder whose modification time is more than 600000 ms before now are
	 * deleted, together with their HTTP alias, at the start of each getLogsForNode call.
	 */
	private final Long AGENT_LOGS_LIVETIME = 10*60*1000L; //10 min
	/**
	 * Suffix of each generated archive name; that name is also the key under which the archive is
	 * registered as an HTTP alias.
	 */
	private final String AGENT_LOGS_TMPFILE_END = "LogFile.zip";
	
	/**
	 * Global system variables.
	 */
	protected FabricConnection connection = null;
	/**
	 * Shared table-space accessor used by request handlers and by registerAgent and
	 * setProcessTypeStatus; the two workers and the disconnect listener open accessors of their
	 * own.
	 */
	protected DataspaceAccessor tspaceAccessor = null;
	/**
	 * Queue-space accessor used to create and check the notification queue and, in
	 * filterNotifications, to query it.
	 */
	protected DataspaceAccessor qspaceAccessor = null;
	protected String tableSpaceName = null;
	protected String notifQueueName = null;
	protected String queueSpaceName = null;
	protected XSerializer serializer = null;
	/**
	 * Stays -1 until doInit sets the configured value or 10000 ms; start passes it as the timeout
	 * of both workers, so start has to follow doInit.
	 */
	protected Long agentStateCheckInterval = -1L; // check interval for agents and processes to see if they are alive.
	
	/**
	 * Set in doInit from the service context; every outgoing event (ping, state change, progress,
	 * log request, agent request) is created through it.
	 */
	EventDatagramFactory datagramFactory = null;

	/**
	 * Map of last active times for agents (with key: {node name}.{agent name}
	 * - to prevent the duplicates, because agent names can be the same for different agents at different nodes)
	 * and processes (key: processName).
	 */
	private Map<String, Long> agentsLastActiveTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * Process stamps are keyed by process type alone, while agent stamps use node.agent;
	 * setProcessTypeStatus writes or removes entries and ProcessesStateProcessor reads them.
	 */
	private Map<String, Long> processesLastActiveTimes = new ConcurrentHashMap<String, Long>();
	
	/**
	 * Set when some process state changed, so that the whole rowset is sent to portal.
	 */
	private volatile boolean someProcessTypeStateChanged = false;
	
	/**
	 * Worker threads for monitoring the process and agent states.
	 */
	private ProcessesStateProcessor processesChecker = null;
	/**
	 * Created in start and stopped and nulled in stop; stays null when its constructor throws, in
	 * which case stop skips it.
	 */
	private AgentsStateProcessor agentsChecker = null;

	/**
	 * Event async consumer for node disconnection advisories.
	 */
	private EventAsyncConsumer redSquareAgentsDisconnectedConsumer = null;

	/**
	 * Set in doInit from HTTPUtils; deserialize uses it to turn every portal JSON payload into a
	 * request object.
	 */
	private JSONSerializer jsonSerializer = null;

	/**
	 * Default constructor.
	 * @throws Exception
	 */
	public RedSquareManager() throws Exception {
		// Both checks run at construction; an exception from either leaves the constructor, so no
		// instance exists when the configuration fails them.
		ConfigurationChecker.checkSemanticTypes();
		ConfigurationChecker.checkEventPrototypes();
	}


	/**
	 * Returns the minor build.
	 * @return
	 */
	public int getMinorBuild() {
		return Version.getBuild();
	}

	/**
	 * Returns the major version of this service.
	 * @return int 
	 */
	public int getMajorVersion() {
		return Version.getMajorVersion();
	}

	/**
	 * Returns the minor version of this service.
	 * @return int 
	 */
	public int getMinorVersion() {
		return Version.getMinorVersion();
	}

	public String getVersion() {
		return Version.getVersionString();
	}

	/**
	 * Start the Red Square Manager service threads.
	 */
	@Override
	public void start() {
		// Workers, management variable, ping and consumer are set up in this order; each step
		// catches its own failure so a later step still runs.
		ctx.logDebug("Starting RS Manager heartbeat check threads.");
		try {
			// The worker constructor also opens a table-space accessor, so a failure there lands
			// in this catch too, though the log line names only the interval.
			agentsChecker = new AgentsStateProcessor("AgentStateProcessor", "Checks agents states and sends it to Portal in case of any changes", this.agentStateCheckInterval);
			agentsChecker.start();
			ctx.logDebug("RS Agents HeartBeat check thread started.");
		} catch (Exception exception) {
			ctx.logError("Unable to set " + agentStateCheckInterval + " timeout for AgentStateProcessor.");
		}
		try {
			processesChecker = new ProcessesStateProcessor("ProcessStateProcessor", "Checks process states and sends it to portal in case of any changes", this.agentStateCheckInterval);
			processesChecker.start();
			ctx.logDebug("RS Processes HeartBeat check thread started.");
		} catch (Exception exception) {
			ctx.logError("Unable to set " + agentStateCheckInterval + " timeout for ProcessStateProcessor.");
		}
		try {
			// An existing System variable keeps its value; only a missing pool or variable is
			// created and then set to MAIN_DOMAIN_NAME.
			if(VariableFactory.existsLiteralPool(MANAGEMENT_POOL_NAME)){
				if(!(VariableFactory.existsVariable(MANAGEMENT_POOL_NAME, SYSTEM_VARIABLE_NAME))){
					VariableFactory.addVariable(MANAGEMENT_POOL_NAME, SYSTEM_VARIABLE_NAME);
					VariableFactory.setVariable(MANAGEMENT_POOL_NAME, SYSTEM_VARIABLE_NAME, MAIN_DOMAIN_NAME);
				}
			} else {
				VariableFactory.addLiteralPool(MANAGEMENT_POOL_NAME);
				VariableFactory.addVariable(MANAGEMENT_POOL_NAME, SYSTEM_VARIABLE_NAME);
				VariableFactory.setVariable(MANAGEMENT_POOL_NAME, SYSTEM_VARIABLE_NAME, MAIN_DOMAIN_NAME);
			}
		} catch (Exception exception) {
			ctx.logError("Unable to set " + MANAGEMENT_POOL_NAME + " System variable");
		}
		// Raises the ping event once per start; a failure is logged inside pingAgents and start
		// continues.
		this.pingAgents();
		// Subscribes to node-disconnect advisories; the listener needs connection and
		// tableSpaceName from doInit.
		this.startAgentsDisconnectedConsumer();
		//Creating Folder for storing an agent logs
	    //(this folder is temporary and it should be cleared after restart or closed application)
        new File(AGENT_LOGS_FOLDER).mkdir();
	}

	/**
	 * Stop the Red Square Manager service.
	 */
	public void stop() {
		ctx.logDebug("Stopping RS Manager HeartBeat Threads.");
		// The consumer is dropped before the workers stop; each reference is nulled so calling
		// stop again skips what is already gone.
		this.stopAgentsDisconnectedConsumer();
		if(agentsChecker != null) {
			agentsChecker.stop();
			agentsChecker = null;
		}
		if(processesChecker != null) {
			processesChecker.stop();
			processesChecker = null;
		}
		//Deleting Folder for storing an agent logs
        try {
			// Deletes the folder with any archives still in it; an IO failure is only logged.
			FileUtils.deleteDirectory(new File(AGENT_LOGS_FOLDER));
		} catch (IOException ex) {
			ctx.logError("Can not remove " + AGENT_LOGS_FOLDER + " directory : " + ex.getMessage());
		}
		try {
			// One second pause after the workers are told to stop; on interruption the thread's
			// interrupt flag is set again instead of being lost.
			Thread.sleep(1000);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
		}
		ctx.logDebug("Stopped RS Agents HeartBeat Threads.");
	}

	/**
	 * Destroy the resources created.
	 */
	public void destroy() {
		// All three closes share one try block, so an exception caught here skips the closes that
		// follow it and is only traced.
		try {
			if(tspaceAccessor != null){
				tspaceAccessor.close();
			}
			if(qspaceAccessor != null){
				qspaceAccessor.close();
			}
			if(connection != null){
				connection.close();
			}
		} catch (FabricConnectionException exception) {
			Trace.logException(this, exception, false);
		}
	}

	/**
	 * Initialize the Red Square Manager. 
	 * Initialize an SFI connection to the platform.
	 * Initialize the system tables on need.
	 * @throws ServiceFrameworkException
	 */
	protected void doInit() throws ServiceFrameworkException {
		try {
			// Triggers are created from the bundled resource before the connection is opened.
			ConfigurationChecker.createTriggers(ctx, "/resources/RedSquareManagerTriggers.slang");
			// The connection must be open before initializeSystemTablesAndAccessors creates
			// accessors from it.
			connection = new FabricConnectionFactory().createConnection();
			connection.open();
			queueSpaceName = ctx.lookupStringProperty(SCOProperties.QUEUE_SPACE_NAME);
			ctx.logInfo("Queue space name '" + queueSpaceName + "'.");
			notifQueueName = ctx.lookupStringProperty(SCOProperties.NOTIF_QUEUE_NAME);
			ctx.logInfo("Notifications queue name '" + notifQueueName + "'.");
			tableSpaceName = ctx.lookupStringProperty(SCOProperties.TABLE_SPACE_NAME);
			ctx.logInfo("Table space name '" + tableSpaceName + "'.");
			// Without the property the interval falls back to 10000 ms; the value only becomes the
			// workers' timeout when start runs.
			if(sco.hasProperty(SCOProperties.AGENTS_STATUS_CHECK_INTERVAL)) {
				agentStateCheckInterval = ctx.lookupNumericProperty(SCOProperties.AGENTS_STATUS_CHECK_INTERVAL);
				ctx.logInfo("Interval for agent and processes states check is '" + agentStateCheckInterval + "'.");
			} else {
				agentStateCheckInterval = 10000L;
				ctx.logInfo("Interval for agent and processes states check is not specified and set to default " + agentStateCheckInterval + "ms.");
			}
			// Serializer for notification events read from the notifications queue.
			serializer = context.getXSerializerFactory().createSerializer("RedSquareManagerSerializer");
			// Maps the SemanticType attribute to class for the serializer that filterNotifications
			// uses on queued events.
			serializer.mapAttribute("SemanticType", "class");
			datagramFactory = context.getEventDatagramFactory();
			// Needs the connection, the three names and datagramFactory set above; a missing
			// system table or queue throws here and aborts init.
			this.initializeSystemTablesAndAccessors();
			this.jsonSerializer = HTTPUtils.getJsonSerializerForFabric();
		} catch (FabricConnectionFactoryException error) {
			// Every failure is reported as ServiceFrameworkException code 6065; the first two keep
			// only the message, the last wraps the whole exception.
			throw new ServiceFrameworkException(6065, error.getMessage());
		} catch (ServiceConfigurationException error) {
			throw new ServiceFrameworkException(6065, error.getMessage());
		} catch (Exception error) {
			throw new ServiceFrameworkException(6065, error);
		}
	}
	
	/**
	 * Executes corresponding methods to requests from portal, and returns the appropriate response object to portal.
	 * @param event - DataEvent
	 * @return Object (event for response)
	 * @throws Exception
	 */
	public RedSquareResponseWrapper dispatchRequest(ImmutableEventDatagram event) throws Exception {
		// The event is cast to DataEvent and its data to RedSquareRequestWrapper; a null wrapper
		// or id is rejected before dispatch.
		Object result = null;
		RedSquareRequestWrapper wrapper = (RedSquareRequestWrapper) ((DataEvent) event).getData();
		if (wrapper == null) {
			throw new Exception("Null data in redsquare request.");
		}
		if (wrapper.getId() == null) {
			throw new Exception("Null id in redsquare request data.");
		}
		
		// Each case passes the raw JSON text on to its handler, which deserializes it into its own
		// request type.
		switch (wrapper.getId()) {
		case "event.redsquare.AgentsListRequest" :
			result = this.getAgentsList(wrapper.getJsondata());
			break;
		case "event.redsquare.globalVariableActionRequest" :
			result = this.doGlobalVariableAction(wrapper.getJsondata());
			break;
		case "event.redsquare.GlobalVariablesRequest" :
			result = this.getGlobalVariables(wrapper.getJsondata());
			break;
		case "event.redsquare.LoggedInUsersRequest" :
			result = this.getLoggedInUsers(wrapper.getJsondata());
			break;
		case "event.redsquare.UserInfoRequest" :
			result = this.getUserInfo(wrapper.getJsondata());
			break;
		case "event.redsquare.CreateUserInfoRequest" :
			result = this.createRedSquareUser(wrapper.getJsondata());
			break;
		case "event.redsquare.enrolUserRequest":
			result = this.enrolUser(wrapper.getJsondata());
			break;
		case "event.redsquare.updateEnroledUserRequest":
			result = this.updateEnroledUser(wrapper.getJsondata());
			break;
		case "event.redsquare.expelUserRequest":
			result = this.expelUser(wrapper.getJsondata());
			break;
		case "event.redsquare.RedSquareUsersForOrganizationRequest" :
			result = this.getRedSquareUsersForOrganization(wrapper.getJsondata());
			break;
		case "event.redsquare.ProcessTypesRequest" :
			result = this.getProcessTypesList(wrapper.getJsondata());
			break;
		case "event.redsquare.documentationRequest" :
			result = this.getDocumentationProcessTypesList(wrapper.getJsondata());
			break;
		case "event.redsquare.documentationActionRequest" :
			result = this.doDocumentationEntryAction(wrapper.getJsondata());
			break;
		case "event.redsquare.NodeLogsRequest" :
			result = this.getLogsForNode(wrapper.getJsondata());
			break;
		case "event.redsquare.FilterNotificationsRequest" :
			result = this.filterNotifications(wrapper.getJsondata());
			break;
		case "event.redsquare.ListDataspacesRequest":
			result = this.listDataspaces(wrapper.getJsondata());
			break;
		case "event.redsquare.ListUserFunctionsRequest":
			result = this.listUserFunctions(wrapper.getJsondata());
			break;
		default:
			// An unknown id is only logged, so the portal receives a wrapper with a null result
			// rather than an error.
			ctx.logError("Unknown redsquare request id:" + wrapper.getId());
			break;
		}
		// result may also be null when a handler returns null on its own failure path.
		return new RedSquareResponseWrapper(result);
	}

	/**
	 * Deserializes JSON node into Red Square object.
	 * @param jsondata	JSON from Portal
	 * @param clazz	Red Square class
	 * @return type corresponding to class
	 * @throws SerializerException
	 */
	private <T> T deserialize(String jsondata, Class<T> clazz) throws SerializerException {
		// Unchecked cast of the serializer's result to the requested type.
		return (T) this.jsonSerializer.deserialize(clazz, jsondata);
	}
	
	/**
	 * Makes SQL query to system DB and sends the response as rowSet to Portal. 
	 * This rowSet contains information about agents.
	 * @param jsondata
	 * @return AgentListResponse
	 * @throws IllegalStateException
	 * @throws FabricComponentAccessorException
	 * @throws SQLException
	 * @throws SerializerException 
	 */
	public AgentListResponse getAgentsList(String jsondata) throws com.alvitra.repository.cache.IllegalStateException, FabricComponentAccessorException, SQLException, SerializerException {
		Trace.logDebug(this, "Agents list request processing.");
		// Only agents whose state is not STOPPED, ordered by name; httpLinks is built in the same
		// row order so entry i belongs to row i.
		SLResponse response = tspaceAccessor.invokeLanguageRequest("SELECT AGENT_NAME,AGENT_STATE,AGENT_NODE FROM " + escapeDataSpaceObjectName(AGENTS_TABLE_NAME) + " WHERE AGENT_STATE <> 'STOPPED' ORDER BY AGENT_NAME");
		
		// An SL error is logged and the caller gets null instead of a response.
		if (printSLResponseIfError("Unable to extract agents definitions from '" + AGENTS_TABLE_NAME + "' table.", response)) {
			return null;
		} 		
		RedSquareRowSet rowSet = RowSetUtils.initFromRowSet(response.getRowSet());
		AgentListResponse result = new AgentListResponse();
		result.setAgentSet(rowSet);
		ArrayList<String> httpList = new ArrayList<>();
		RowSet agentRowSet = response.getRowSet();
		// first() tests for at least one row; beforeFirst then rewinds so the while loop also
		// visits that first row.
		if(agentRowSet.first()){
			agentRowSet.beforeFirst();
			while(agentRowSet.next()){
				// Stays empty when no fabric node has the agent's node name or that node has no
				// HTTP acceptor; the break leaves only the acceptor loop, so if several nodes
				// match the last one's address is kept.
				String httpAddress = "";
				for(FabricNodeReference node : this.ctx.getModerator().getFabricNodes()){
					if(node.getName().equals(agentRowSet.getObject("AGENT_NODE"))){
						for(LinkAddress acceptor : node.getAcceptors()){
							if(acceptor.getProtocol().equals(LinkProtocol.HTTP)){
								httpAddress = acceptor.getAddress().toString();
								break;
							}
						}
					}
				}
				httpList.add(httpAddress);
			}
		}
		result.setHttpLinks(httpList);
		return result;
		
	}
	
	/**
	 * Methods, used for CRUD operations with global variables.
	 * @param jsondata
	 * @throws UnresolvedVariableException 
	 */
	public RedSquareOperationResponse doGlobalVariableAction(String jsondata) throws Exception {
		// The action decides the operation and an empty variable name makes it act on the whole
		// pool; processType carries the pool name for variable actions and an empty string for
		// pool actions.
		GlobalVariablesRequest request = this.deserialize(jsondata, GlobalVariablesRequest.class); 
		Trace.logDebug(this, "Global variables action request processing. Action: " + request.getAction());
		RedSquareOperationResponse response = new RedSquareOperationResponse();
		switch(request.getAction()){
			case Delete:
				// Requires a non-null variable name; an empty one removes the pool itself.
				if(request.getVariableName().isEmpty()){
					VariableFactory.removeLiteralPool(request.getPoolName());
					response.setSuccess(true);
					response.setAdditionalMessage("Pool " + request.getPoolName() + " was deleted.");
					response.setProcessType("");
				} else {
					VariableFactory.removeVariable(request.getPoolName(), request.getVariableName());
					response.setSuccess(true);
					response.setAdditionalMessage("Variable " + request.getVariableName() + " was deleted.");
					response.setProcessType(request.getPoolName());
				}
				break;
			case Create:
				if(request.getVariableName().isEmpty()){
					VariableFactory.addLiteralPool(request.getPoolName());
					response.setSuccess(true);
					response.setAdditionalMessage("Pool " + request.getPoolName() + " was created.");
					response.setProcessType("");
				} else {
					// Creating a variable takes two calls: add, then set its value from the
					// request.
					VariableFactory.addVariable(request.getPoolName(), request.getVariableName());
					VariableFactory.setVariable(request.getPoolName(), request.getVariableName(), request.getValue());
					response.setSuccess(true);
					response.setProcessType(request.getPoolName());
					response.setAdditionalMessage("Variable " + request.getVariableName() + " was created successfully.");
				}
				break;
			case Edit:
				// Edit only sets the value of the named variable; it does not add it first.
				VariableFactory.setVariable(request.getPoolName(), request.getVariableName(), request.getValue());
				response.setSuccess(true);
				response.setProcessType(request.getPoolName());
				response.setAdditionalMessage("Variable " + request.getVariableName() + " was edited successfully.");
				break;
			// Any other action yields success false with an error message instead of an exception.
			default:
				response.setSuccess(false);
				response.setErrorMessage("ERROR: Unknown action type.");
				break;
		}
		return response;
	}
	
	/**
	 * Gets the table of global variables.
	 * When request is about pools: rowSet consists of pool names, without variables.
	 * When it is about variables: rowSet consists of variable names, values and concerning pool names.
	 * @throws UnresolvedVariableException 
	 */
	public RedSquareRowSet getGlobalVariables(String jsondata) throws Exception {
		Trace.logDebug(this, "Global variables request processing.");
		GlobalVariablesRequest request = this.deserialize(jsondata, GlobalVariablesRequest.class);
		// A null or empty pool name lists pools in a one-column rowset; otherwise a three-column
		// rowset of name, value and pool, e.g. pool P with a=1 and b=2 gives rows [a,1,P] and
		// [b,2,P].
		if(request.getPoolName() == null || request.getPoolName().isEmpty()){
			List<String> globalVarsPools = VariableFactory.listLiteralPools();
			RedSquareRowSet result = new RedSquareRowSet(1, globalVarsPools.size());
			for(String poolName : globalVarsPools ){
				result.addRow(new Object[]{poolName});
			}
			return result;
		} else {
			List<String> globalVarsPoolVars = VariableFactory.listLiteralPoolVariables(request.getPoolName());
			RedSquareRowSet result = new RedSquareRowSet(3, globalVarsPoolVars.size());
			for(String varName : globalVarsPoolVars){
				// One lookup per variable, so the rowset reflects values at the time of this loop.
				String value = VariableFactory.getVariable(request.getPoolName(), varName);
				result.addRow(new Object[]{varName, value, request.getPoolName()});
			}
			return result;
		}
	}

	/**
	 * Gets the list of logged in users: user name and the component the user is connected with.
	 * Returns null on failure.
	 */
	public RedSquareRowSet getLoggedInUsers(String jsondata) {
		try {
			Trace.logDebug(RedSquareManager.class, "Logged in users request processing.");
			// Component names that contain Client_HTTP, @ and redsquare are taken as portal user
			// connections.
			List<String> compList = connection.getModerator().listComponents();
			List<String> usersList = new ArrayList<>();
			List<String> userCompList = new ArrayList<>();
			for (String comp : compList) {
				if (comp.contains("Client_HTTP") && comp.contains("@") && comp.contains("redsquare")) {
					String userName = comp.split("\\.")[1].split("@")[0];
					// Only the first component per user is kept, so usersList and userCompList
					// stay index-aligned for the rows below.
					if (!usersList.contains(userName)) {

						usersList.add(userName);

						userCompList.add(comp);
					}
				}
			}
			RedSquareRowSet result = new RedSquareRowSet(2, usersList.size());
			for (int i = 0; i < usersList.size(); i++) {
				result.addRow(new Object[]{
						usersList.get(i),
						userCompList.get(i)
				});
			}
			Trace.logDebug(RedSquareManager.class, "Logged in users request processed.");
			return result;
		} catch (Exception e) {
			// Any exception while listing or parsing component names is traced and the whole
			// result becomes null.
			Trace.logException(RedSquareManager.class, e, true);
			return null;
		}
	}

	/**
	 * Method, which is responsible for getting information about specified user.
	 * @param jsondata
	 * @throws SecurityManagerException
	 * @throws FabricComponentAccessorException
	 * @throws UnresolvedVariableException 
	 * @throws SQLException 
	 * @throws com.alvitra.omf.serializer.SerializerException 
	 */
	public RedSquareUserInfo getUserInfo(String jsondata) throws SecurityManagerException, FabricComponentAccessorException, UnresolvedVariableException, SQLException, SerializerException {
		RedSquareUser redSquareUser = this.deserialize(jsondata, RedSquareUser.class);
		Trace.logDebug(this, "User info request processing. 'user name': " + redSquareUser.getUserName());
		com.alvitra.sef.security.SecurityManager secManager = context.getSecurityManager();
		// Starts as Not Enrolled with the current system; admin status may set Admin, and a row in
		// the users table overrides either, e.g. an admin with table role Operator ends as
		// Operator.
		RedSquareUserInfo resultingInfo = new RedSquareUserInfo(NOT_ENROLLED_ROLE, VariableFactory.getVariable(MANAGEMENT_POOL_NAME, SYSTEM_VARIABLE_NAME));
		resultingInfo.setUserId(redSquareUser.getUserName());
		User user = secManager.lookupUser(redSquareUser.getUserName());
		if(user != null){
			if(user.isAdministrator()){
				resultingInfo.setRole("Admin");
			}
			// For a known user, organization comes from the security manager; an unknown user
			// keeps the defaults.
			resultingInfo.setOrganization(user.getOrganization().toString());
		}
		SLResponse response = tspaceAccessor.invokeLanguageRequest("SELECT USER_ROLE FROM " + escapeDataSpaceObjectName(USERS_TABLE_NAME) + " WHERE USER_NAME='" + escapeLiteral(redSquareUser.getUserName()) + "'");
		// A failed or null response leaves the role as set above without logging.
		if(response !=null && response.isOK()){
			if(response.getRowSet().first()){
				resultingInfo.setRole(response.getRowSet().getObject("USER_ROLE").toString());
			}
		}
		vCard vCard = secManager.getVCard(redSquareUser.getUserName());
		if(vCard != null){
			// An empty vCard full name falls back to the user name.
			if(!vCard.getFullName().isEmpty()){
			   resultingInfo.setFullName(vCard.getFullName());
		   } else {
			   resultingInfo.setFullName(redSquareUser.getUserName());
		    }
			// The photo becomes an empty string only when both type and data are null; otherwise
			// the data is passed on as it is.
			if((vCard.getPhoto().getType() == null) && (vCard.getPhoto().getData() == null)){
				resultingInfo.setBase64photo("");
			} else {
				resultingInfo.setBase64photo(vCard.getPhoto().getData());
			}
		} else {
			resultingInfo.setFullName(redSquareUser.getUserName());
			resultingInfo.setBase64photo("");
		}
		return resultingInfo;
	}
	
	/**
	 * Method, which is responsible for creating new user and adding it to inner database.
	 * @param jsondata
	 * @return
	 * @throws SecurityManagerException
	 * @throws FabricComponentAccessorException
	 * @throws com.alvitra.omf.serializer.SerializerException 
	 */
	public RedSquareUserInfo createRedSquareUser(String jsondata) throws SecurityManagerException, FabricComponentAccessorException, SerializerException {
		Trace.logDebug(this, "Create RS User request processing.");
		RedSquareUserInfo request = this.deserialize(jsondata, RedSquareUserInfo.class);
		com.alvitra.sef.security.SecurityManager secManager = context.getSecurityManager();
		
		// The security user is created, given its organization and added to Operators before the
		// optional table insert; when the insert fails, exception 6000 is thrown but those
		// security changes remain.
		User user = secManager.createUser(request.getUserId(), request.getPassword(), request.getDescription());
		secManager.setUserOrganization(user.getName().toString(), request.getOrganization());
		secManager.addUserToGroup(request.getUserId(), "Operators");
		
		if(request.isEnrol()){
			// Columns are name, description, role and system; this path writes an empty system,
			// while enrolUser writes the current one.
			SLResponse response = tspaceAccessor.invokeLanguageRequest("INSERT INTO " + escapeDataSpaceObjectName(USERS_TABLE_NAME) + " VALUES ('" + escapeLiteral(request.getUserId()) + "','" + escapeLiteral(request.getDescription()) + "','" + escapeLiteral(request.getRole()) + "','')");
			if(response !=null && response.isOK()){
				return request;
			} else {
				printSLResponseIfError("Unable to insert values into " + USERS_TABLE_NAME + " table.", response);
				throw new SecurityManagerException(6000, "Unable to update RedSquare Inner table.");
			}
		} else {
			return request;
		}
	}
	
	/**
	 * Method, which is responsible for adding user to inner database.
	 * @param jsondata
	 * @throws Exception
	 */
	public RedSquareUserInfo enrolUser(String jsondata) throws Exception {
		RedSquareUserInfo request = this.deserialize(jsondata, RedSquareUserInfo.class);
		// Falls back to MAIN_DOMAIN_NAME when the variable cannot be resolved; the failure is
		// logged and enrolment continues.
		String system = MAIN_DOMAIN_NAME;
		try {
			system = VariableFactory.getVariable(MANAGEMENT_POOL_NAME, SYSTEM_VARIABLE_NAME);
		} catch (UnresolvedVariableException e) {
			Trace.logError(this, "Unable to get current system!");
			Trace.logException(this, e, true);
		}
		Trace.logDebug(this, "Enrol User request processing. 'user name': " + request.getUserId());
		com.alvitra.sef.security.SecurityManager secManager = context.getSecurityManager();
		// Looked up before the insert; after a successful insert its organization is copied into
		// the returned request.
		User user = secManager.lookupUser(request.getUserId());
		String description = request.getDescription();
		SLResponse response;
		// Columns are user name, description, role and system, in table order.
		response = tspaceAccessor.invokeLanguageRequest("INSERT INTO " + escapeDataSpaceObjectName(USERS_TABLE_NAME) + " VALUES ('" + escapeLiteral(request.getUserId()) + "','" + escapeLiteral(description) + "','" + escapeLiteral(request.getRole()) + "','" + escapeLiteral(system) + "')");
		if ((response !=null) && (response.isOK())) {
	    	request.setOrganization(user.getOrganization().toString());
	    	return request;
	    } else {
	    	printSLResponseIfError("Unable to extract user info from '" + USERS_TABLE_NAME + "' table.", response);
	    	// null tells dispatchRequest's caller the enrolment failed; details are only in the
	    	// log.
	    	return null;
	    }
	}
	
	/**
	 * Method, which is responsible for updating user in inner database.
	 * @param jsondata
	 * @throws Exception
	 */
	public RedSquareUserInfo updateEnroledUser(String jsondata) throws Exception {
		RedSquareUserInfo request = this.deserialize(jsondata, RedSquareUserInfo.class);
		Trace.logDebug(this, "Update Enroled user request processing. 'user name': " + request.getUserId());
		com.alvitra.sef.security.SecurityManager secManager = context.getSecurityManager();
		User user = secManager.lookupUser(request.getUserId());
		SLResponse tresponse;
		String tquery;
		// Only non-null request fields are updated; HashMap iteration leaves the SET clause order
		// unspecified.
		Map<String, String> updateFields = new HashMap<>();
		
		if(null != request.getDescription()){
			updateFields.put("DESCRIPTION", request.getDescription());
		}
		if(null != request.getRole()){
			updateFields.put("USER_ROLE", request.getRole());
		}
		if(null != request.getSystem()){
			updateFields.put("SYSTEM", request.getSystem());
		}
		
		if(updateFields.size() > 0){
			tquery = "UPDATE " + escapeDataSpaceObjectName(USERS_TABLE_NAME) + " SET ";
			for(String field : updateFields.keySet()){
				tquery = tquery + field + "='" + escapeLiteral(updateFields.get(field)) + "', ";
			}
			// Removes the trailing comma and space, e.g. SET DESCRIPTION='x', USER_ROLE='y' before
			// the WHERE clause is added.
			tquery = tquery.replaceFirst(", $", "");
			tquery = tquery + " WHERE USER_NAME='" + escapeLiteral(request.getUserId()) + "'";
			tresponse = tspaceAccessor.invokeLanguageRequest(tquery);
			if (tresponse == null || (!tresponse.isOK())) {
				printSLResponseIfError("Unable to insert values into " + USERS_TABLE_NAME + " table.", tresponse);
				return null;
			} 
		} else {
			// With no fields nothing is written, yet the request is still returned with its
			// organization as if updated.
			Trace.logError(this, "There are no fields to change");
		}
		request.setOrganization(user.getOrganization().toString());
		return request;
	}
	
	/**
	 * Method, which is responsible for deleting user from inner database.
	 * @param jsondata
	 * @throws Exception
	 */
	public RedSquareUserInfo expelUser(String jsondata) throws Exception {
		RedSquareUserInfo request = this.deserialize(jsondata, RedSquareUserInfo.class);
		Trace.logDebug(this, "Expel User request processing. 'user name': " + request.getUserId());
		// Removes the row from the users table only; the security-manager user is left in place.
		SLResponse response = tspaceAccessor.invokeLanguageRequest("DELETE FROM " + escapeDataSpaceObjectName(USERS_TABLE_NAME) + " WHERE USER_NAME='" + escapeLiteral(request.getUserId()) + "'");
		if ((response == null) || (!response.isOK())) {
			printSLResponseIfError("Unable to delete values from " + USERS_TABLE_NAME + " table!", response);
			return null;
		}
		com.alvitra.sef.security.SecurityManager secManager = context.getSecurityManager();
		// Read after the delete so the returned object carries the user's organization.
		User user = secManager.lookupUser(request.getUserId());
		request.setOrganization(user.getOrganization().toString());
		return request;
	}
	
	/**
	 * Method, which is responsible for getting all the users for specified organization. Expects organization name.
	 * Rowset contains RedSquareUserInfo objects.
	 * @param jsondata
	 * @throws Exception
	 */
	public RedSquareRowSet getRedSquareUsersForOrganization(String jsondata) throws Exception {
		UserInfosForOrganizationRequest request = this.deserialize(jsondata, UserInfosForOrganizationRequest.class);
		Trace.logDebug(this, "Organization User request processing. 'organization name': " + request.getOrganization());
		com.alvitra.sef.security.SecurityManager secManager = context.getSecurityManager();
		// Members can be users or groups; a successful user lookup is what keeps a name.
		Organization org = secManager.lookupOrganization(request.getOrganization());
		List<String> orgMembers = org.listMembers();
		List<String> usersOnly = new LinkedList<>();
		for(String userOrGroup : orgMembers){
			if(secManager.lookupUser(userOrGroup) != null){
				usersOnly.add(userOrGroup);
			}
		}
		// One column whose cells are RedSquareUserInfo objects.
		RedSquareRowSet result = new RedSquareRowSet(1, usersOnly.size());
		SLResponse response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM " + escapeDataSpaceObjectName(USERS_TABLE_NAME));
		// When the table cannot be read, each member is returned with only id and organization,
		// not marked enrolled.
		if(response == null || !response.isOK() || response.getRowSet() == null){
			printSLResponseIfError("Unable to extract user info from '" + USERS_TABLE_NAME + "' table.", response);
			for(String userId : usersOnly){
				RedSquareUserInfo info = new RedSquareUserInfo();
				info.setUserId(userId);
				info.setOrganization(request.getOrganization());
				result.addRow(new Object[]{info});
			}
			return result;
		} else {
			RowSet rowSet = response.getRowSet();
			rowSet.beforeFirst();
			String system = MAIN_DOMAIN_NAME;
			try {
				// Read once and applied to every enrolled row, whatever the SYSTEM column holds.
				system = VariableFactory.getVariable(MANAGEMENT_POOL_NAME, SYSTEM_VARIABLE_NAME);
			} catch (UnresolvedVariableException e) {
				Trace.logError(this, "Unable to get current system.");
				Trace.logException(this, e, true);
		    }
			// Rows are added only for organization members; removing the id from usersOnly means a
			// repeated table row adds the user once and leaves only non-enrolled members for the
			// next loop.
			while(rowSet.next()){
				String userId = rowSet.getObject("USER_NAME").toString();
				String userRole = rowSet.getObject("USER_ROLE").toString();
				String description = rowSet.getObject("DESCRIPTION").toString();
				String fullName = userId;
				try{
					vCard vCard = secManager.getVCard(userId);
					// A vCard failure or absence keeps the user id as the full name.
					if(vCard != null){
						fullName = vCard.getFullName();
					}
				} catch (Exception e){
					//do nothing
				}
				
				if(usersOnly.contains(userId)){
					usersOnly.remove(userId);
					RedSquareUserInfo info = new RedSquareUserInfo();
					info.setOrganization(request.getOrganization());
					info.setUserId(userId);
					info.setEnrol(true);
					info.setFullName(fullName);
					info.setSystem(system);
					info.setDescription(description);
					info.setRole(userRole);
					result.addRow(new Object[]{info});
				}
			}
			//users from organization which are not in table
			for(String userId : usersOnly){
				RedSquareUserInfo info = new RedSquareUserInfo();
				info.setUserId(userId);
				info.setOrganization(request.getOrganization());
				String fullName = userId;
				try{
					vCard vCard = secManager.getVCard(userId);
					if(vCard != null){
						fullName = vCard.getFullName();
					}
				} catch (Exception e){
					//do nothing
				}
				info.setFullName(fullName);
				result.addRow(new Object[]{info});
			}
			return result;
		}
	}
	
	/**
	 * Gets the list of process types with type name, node name, portal service name, process state and id.
	 * @throws ServiceConfigurationException 
	 * @throws FabricComponentAccessorException
	 * @throws FabricConnectionException
	 * @throws SQLException
	 */
	public RedSquareRowSet getProcessTypesList(String jsondata) throws Exception {
		Trace.logDebug(this, "Process types request processing.");
		ProcessTypesRequest request = this.deserialize(jsondata, ProcessTypesRequest.class);
        SLResponse response;
        
		// A null, empty or MAIN_DOMAIN_NAME organization lists every process; any other filters on
		// PROCESS_ORGANIZATION.
		if ((request.getOrganization() == null) || (request.getOrganization().equalsIgnoreCase("")) || (request.getOrganization().equals(MAIN_DOMAIN_NAME))) { 
			response = tspaceAccessor.invokeLanguageRequest("SELECT PROCESS_TYPE,PROCESS_NODE,PORTAL_SERVICE,PROCESS_STATE, ID FROM " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME) + " ORDER BY PROCESS_TYPE");
		} else {
			response = tspaceAccessor.invokeLanguageRequest("SELECT PROCESS_TYPE,PROCESS_NODE,PORTAL_SERVICE,PROCESS_STATE, ID FROM " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME) + " WHERE PROCESS_ORGANIZATION='" + escapeLiteral(request.getOrganization()) + "' ORDER BY PROCESS_TYPE");
		}
		// An SL error returns null to the caller; the columns are type, node, portal service,
		// state and id.
		if (printSLResponseIfError("Unable to extract process type definitions from '" + PROCESS_TYPES_TABLE_NAME + "' table.", response)) {
			return null;
		}
		return RowSetUtils.initFromRowSet(response.getRowSet());
	}
	
	/**
	 * Method, which is responsible for getting a list of documentation entries. Can get only main entries, or only related documents.
	 * @param jsondata
	 * @throws IllegalStateException
	 * @throws ServiceConfigurationException
	 * @throws FabricComponentAccessorException
	 * @throws SQLException
	 * @throws SerializerException 
	 */
	public RedSquareRowSet getDocumentationProcessTypesList(String jsondata) throws Exception {
		Trace.logDebug(this, "Documentation request processing.");
		ProcessTypesRequest request = this.deserialize(jsondata, ProcessTypesRequest.class);
		SLResponse response;
		// Without a filter only main entries of every type are listed; with one, every entry of
		// that type ordered by MAIN_LINK.
		if(request.getFilterProcessTypeName() == null){
			response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM " + escapeDataSpaceObjectName(DOCUMENTATION_TABLE_NAME) + " WHERE MAIN_LINK='true' ORDER BY PROCESS_TYPE");
		} else {
			response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM " + escapeDataSpaceObjectName(DOCUMENTATION_TABLE_NAME) + " WHERE PROCESS_TYPE='" + escapeLiteral(request.getFilterProcessTypeName()) + "' ORDER BY MAIN_LINK");
		}
		if(response != null && response.isOK() && response.getRowSet() != null){
			return RowSetUtils.initFromRowSet(response.getRowSet());
		} else {
			printSLResponseIfError("Unable to extract documentation definitions from '" + DOCUMENTATION_TABLE_NAME + "' table.", response);
			return null;
		}
	}
	
	/**
	 * Method, which is responsible for delete, edit and create requests for documentation entries.
	 * @param jsondata
	 * @throws IllegalStateException 
	 * @throws SQLException 
	 * @throws ServiceConfigurationException 
	 * @throws FabricComponentAccessorException 
	 * @throws SerializerException 
	 */
	public RedSquareOperationResponse doDocumentationEntryAction(String jsondata) throws Exception{
		DocumentationEntryActionRequest request = this.deserialize(jsondata, DocumentationEntryActionRequest.class);
		Trace.logDebug(this, "Documentation action request processing. Action: " + request.getAction());
		RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
		SLResponse response = null;
		String postAction = null;
		// An action outside the three cases leaves response null, which takes the failure branch
		// below.
		switch(request.getAction()){
		case Delete:
			response = tspaceAccessor.invokeLanguageRequest("DELETE FROM " + escapeDataSpaceObjectName(DOCUMENTATION_TABLE_NAME) + " WHERE ENTRY_NAME='" + escapeLiteral(request.getEntryName()) + "' AND PROCESS_TYPE='" + escapeLiteral(request.getProcessType()) + "'");
			postAction = "deleted";
			break; 
		case Edit:
			// Edit matches the row by ID and changes only address and entry name.
			response = tspaceAccessor.invokeLanguageRequest("UPDATE " + escapeDataSpaceObjectName(DOCUMENTATION_TABLE_NAME) + " SET DOCUMENTATION_ADDRESS='" + escapeLiteral(request.getEntryAddress()) + "', ENTRY_NAME='" + escapeLiteral(request.getEntryName()) + "' WHERE ID='" + escapeLiteral(request.getId()) + "'");
			postAction = "edited";
			break;
		case Create:
			// MAIN_LINK is stored as the text of getMainEntry(); getDocumentationProcessTypesList
			// finds main entries by the text 'true'.
			response = tspaceAccessor.invokeLanguageRequest("INSERT INTO " + escapeDataSpaceObjectName(DOCUMENTATION_TABLE_NAME) + "(PROCESS_TYPE, DOCUMENTATION_ADDRESS, ENTRY_NAME, MAIN_LINK) VALUES('" + escapeLiteral(request.getProcessType()) + "','"
					+ escapeLiteral(request.getEntryAddress()) + "','" + escapeLiteral(request.getEntryName()) + "','" + escapeLiteral(request.getMainEntry().toString()) + "')");
			postAction = "created";
			break;
		default:
			break;
		}
		if(response != null && response.isOK()){
			opResponse.setSuccess(true);
			opResponse.setAdditionalMessage("Document entry " + request.getEntryName() + " was " + postAction + " successfully.");
			return opResponse;
		} else {
			printSLResponseIfError("Unable to " + request.getAction() + " documentation entry for " + request.getProcessType(), response);
			opResponse.setSuccess(false);
			opResponse.setErrorMessage("Unable to " + request.getAction() + " " + request.getEntryName() + " entry!");
			return opResponse;
		}
	}
	
	/**
	 * Gets the packed logs of an agent or a process located on the specified node and publishes them via the HTTP acceptor.
	 * @param jsondata - json string with the target node name, service type and service name
	 * @return response with the local log file name or empty string if a log file was not received
	 */
	public NodeLogsResponse getLogsForNode(String jsondata)  {
	   	//Removing Old Log files
	    this.clearOldLogsArchives();
		
		// errorMessage keeps its default even on success; the portal has to check success, and on
		// any exception the file path is reset to empty.
		String errorMessage = "Unknown error";
	    String localLogName = "";
	    Boolean success = false;
		File responseLog = null;
	    try{
		    NodeLogsRequest request = this.deserialize(jsondata, NodeLogsRequest.class);
	    	String targetNode = request.getNodeName();
	    	String targetServiceType = request.getServiceType();
	    	String targetServiceName = request.getServiceName();
	    	String localLogPath;
	    	BytesEvent logResponse;
	    	
	    	//Binding producer for the log file request event
	    	if(!connection.isBoundEventId(RedSquareAgent.AGENT_GET_LOG_FILE_REQUEST_EVENT_ID)) {
	    		connection.bindProducerFor(RedSquareAgent.AGENT_GET_LOG_FILE_REQUEST_EVENT_ID);
	    	}
	    	
	    	ctx.logDebug("Preparing request for " + targetNode + " target node");
	    	BytesEvent logRequest = (BytesEvent) this.datagramFactory.createEvent(RedSquareAgent.AGENT_GET_LOG_FILE_REQUEST_EVENT_ID);
	    	ServiceAccessor targetAccessor = connection.createServiceAccessor(targetNode, targetServiceType, targetServiceName);
	    	// Synchronous request to the named service on the target node; the reply bytes are the
	    	// packed archive.
	    	logResponse = (BytesEvent) targetAccessor.invokeServiceRequest(logRequest);
	    	targetAccessor.close();
	    	
	        ctx.logDebug("Response has been received from " + targetNode + " target node");
	        
	        // A zero-length reply is reported as a failure with the size message.
	        if(logResponse.getBytesLength() > 0){
		        //Generating temporary file name and file descriptor
		        //tempfileName is created like "NodeName_CurrentTime" + "LogFile.zip"
		        localLogName = targetNode + "_" + Long.valueOf((new Date()).getTime()).toString() + AGENT_LOGS_TMPFILE_END;
		        //Creating localLogPath string like ".agentlogs/NodeName_CurrentTimeLogFile.zip"
		        localLogPath = this.AGENT_LOGS_FOLDER + System.getProperty("file.separator") + localLogName;
		        // The file object is kept so the catch block can delete a partly written archive.
		        responseLog = new File(localLogPath);
		        //Getting FileOutputStream and bytes array from BytesEvent
		        FileOutputStream fos = new FileOutputStream(responseLog);
		        //Writing a bytes array to a local log file
		        fos.write(logResponse.getBytes());
		        //Closing FileOutputStream
		        fos.close();
		        
		        ctx.logDebug("Add aliase for new file into HTTPAcceptor");
		        HTTPAcceptor acceptor = (HTTPAcceptor) RuntimeContext.getInstance().getAcceptorManager()
                    .lookupFactory("HTTPAcceptorFactory").lookupAcceptor("Default");
    			HTTPAcceptorConfiguration httpConfiguration = acceptor.getConfiguration();
		        // The alias maps the archive name to its absolute path in the default HTTP
		        // acceptor, so the portal fetches it by name; clearOldLogsArchives later removes
		        // alias and file together.
		        httpConfiguration.getUrlToPathAliases().put(localLogName, responseLog.getAbsolutePath());
		        
		        success = true;
	        }else{
	        	errorMessage = "Size of packed log file from " + targetNode + " node exceeds 5 mb.";
	        }
		} catch (Exception ex){
	        ctx.logDebug("The following error is happened: " + ex.toString());
	        Trace.logException(this, ex, true);
			// responseLog is non-null only once an archive path was chosen, so only a file from
			// this call is deleted.
			if(responseLog != null){
				responseLog.delete();   
			}
			localLogName = "";
	    }
	    NodeLogsResponse response = new NodeLogsResponse();
		response.setFilePath(localLogName);
		response.setSuccess(success);
		response.setErrorMessage(errorMessage);
	    return response;
	}
	
	/**
	 * Removing Old Logs Archives from the AGENT_LOGS_FOLDER
	 */
	private void clearOldLogsArchives(){
		ctx.logDebug("Clearing Old Log files");
		// Uses the same default acceptor that getLogsForNode registers aliases on.
		HTTPAcceptor acceptor = (HTTPAcceptor) RuntimeContext.getInstance().getAcceptorManager()
            .lookupFactory("HTTPAcceptorFactory").lookupAcceptor("Default");
		HTTPAcceptorConfiguration httpConfiguration = acceptor.getConfiguration();
		HashMap<String,String> urlToPathAliases = httpConfiguration.getUrlToPathAliases();
		//Removing old archives with logs (older than 10 minutes) from a local folder
		File[] listFiles = new File(this.AGENT_LOGS_FOLDER).listFiles(new AgentLogsFileFilter(Long.valueOf((new Date()).getTime()),this.AGENT_LOGS_LIVETIME));
        for (int j=0;j<listFiles.length;j++) {
        	ctx.logDebug(listFiles[j].getName() + " log file has been removed");
        	// The file name is the alias key set in getLogsForNode, so removing by name drops the
        	// matching URL.
        	urlToPathAliases.remove(listFiles[j].getName());
        	listFiles[j].delete();
        }
	}
	
	/**
	 * This class based on implementation of FileFilter interface allows to filter log archives by gaps between current date and archive modification date
	 */
    private class AgentLogsFileFilter implements FileFilter {
    	/**
    	 * Reference time and maximum age in milliseconds, fixed when the filter is built so every
    	 * file is judged against the same now.
    	 */
    	private Long currentTime = null;
    	private Long timeDifference = null; 
    	
    	public AgentLogsFileFilter(final Long currentTime, final Long timeDifference) {
    		this.currentTime = currentTime;
    		this.timeDifference = timeDifference;
    	}
    	
        @Override
        public boolean accept(final File file) {
            // Strictly greater: a file exactly at the age limit is kept.
            return (this.currentTime - file.lastModified()) > this.timeDifference;
        }
     }
    
	/**
	 * Returns notifications, filtered by correlation condition. Without correlation condition, returns all notifications.
	 * @param jsondata - string, containing filtered correlation SQL statement
	 * @throws com.alvitra.omf.serializer.SerializerException 
	 */
	public PortalNotificationArray filterNotifications(String jsondata) throws Exception {
		Trace.logDebug(this, "Filter notification request processing.");
		RedSquareFilter redSquareFilter = this.deserialize(jsondata, RedSquareFilter.class);
		List<PortalNotification> result = new ArrayList<PortalNotification>();
		// Rows without a CorrelationId are excluded; a selector is added with AND inside
		// parentheses.
		String whereClause = " where (CorrelationId is not null)";
		String selector = redSquareFilter.getSelector();
		if(selector != null && selector.length() > 0) {
			// only a plain condition is taken: names compared with values, AND, OR, NOT, brackets
			try {
				// Parsing only checks the selector; on success its original text is what gets
				// appended, and a parse error returns null.
				SelectorParser.parse(selector);
			} catch (SelectorFormatException exception) {
				ctx.logError("Invalid notifications selector. Cause: " + exception.getMessage());
				return null;
			}
			whereClause = whereClause + " AND (" + selector + ")";
		}
		// Takes the newest maxRecordsNumber sequence ids, highest first.
		SLResponse response = qspaceAccessor.invokeLanguageRequest("select top " + redSquareFilter.getMaxRecordsNumber() + " SeqId from " + escapeDataSpaceObjectName(notifQueueName) +  whereClause + " ORDER BY SeqId DESC");
		if(response == null || !response.isOK() ||  response.getRowSet() == null){
			printSLResponseIfError("Unable to extract notifications from the specified '" + notifQueueName + "' notifications queue.", response);
			return null;
		}
		RowSet rowSet = response.getRowSet();
		if (!rowSet.first()) {
		    // No matching rows gives an empty array sized by the request rather than null.
		    return new PortalNotificationArray(redSquareFilter.getMaxRecordsNumber());
		}
		rowSet.beforeFirst();
		DataEvent event;
		Object data;
		Object notificationData;
	    try {
	        while(rowSet.next()) {
	            String notificationId = rowSet.getObject("SeqId").toString();
	            // One QUERY EVENT per id; a single failed lookup returns null and drops everything
	            // gathered so far.
	            response = qspaceAccessor.invokeLanguageRequest("QUERY EVENT \"" + notificationId + "\" FROM " + escapeDataSpaceObjectName(notifQueueName));
	            if(response == null || !response.isOK() ||  response.getRowSet() == null || !response.getRowSet().first()){
	                printSLResponseIfError("Unable to extract notification from the specified '" + notifQueueName + "' notif queue.", response);
	                return null;
	            }
	            // Column 1 holds the event text, read back with the serializer configured in
	            // doInit.
	            data = serializer.deserialize("event", (String) response.getRowSet().getObject(1));
	            // Non-DataEvent entries and data that is not a PortalNotification are skipped
	            // without counting against the limit.
	            if(!(data instanceof DataEvent)){
	                continue;
	            }
	            event = (DataEvent) data;
	            notificationData = event.getData();
	            if(notificationData instanceof PortalNotification){
	                PortalNotification notification = (PortalNotification) event.getData();
	                // A missing group is filled from the event's group id, or an empty string when
	                // that is absent too.
	                if(notification.getGroup() == null) {
	                	if(event.getEventGroupId() != null) {
	                		notification.setGroup(event.getEventGroupId());
	                	} else {
	                		notification.setGroup("");
	                	}
	                }
	                result.add(notification);
	            }
	        }
	    }
	    catch (Exception error) {
	        // An exception ends the loop, but notifications already collected are still returned.
	        ctx.logError(error.getMessage());
	        Trace.logException(this, error, true);
	    }
	    PortalNotificationArray array = new PortalNotificationArray(redSquareFilter.getMaxRecordsNumber());
	    // Reversed so the array runs oldest first, e.g. SeqIds read as 9, 8, 7 are added as 7, 8,
	    // 9.
	    for(int i = result.size() -1; i >= 0; i--){
	    	array.addNotification(result.get(i));
	    }
	    return array;
	}
	
	/**
	 * Process the input advisory event.
	 * @param event the advisory event.
	 * @return DataEvent with Portal notification
	 */
	public ImmutableEventDatagram processAdvisory(ImmutableEventDatagram event) {
		try {
			// Without a moderator the source cannot be resolved, so no notification is produced.
			if(ctx == null || ctx.getModerator() ==  null){
				return null;
			}
			// The source name is the component's name, else the fabric node's name, else Unknown.
			FabricAddress source = new FabricAddress(event.getEventSource());
			ComponentReference component = ctx.getModerator().lookupComponent(source);
			
			String sourceName;
			if(component != null){
				sourceName = component.getName();
			} else if(ctx.getModerator().lookupFabricNode(source) != null) {
				sourceName = ctx.getModerator().lookupFabricNode(source).getName();
			} else {
				sourceName = "Unknown";
			}
			PortalNotification notification = new PortalNotification(sourceName, event);
			// The advisory is wrapped in a notification event for the portal; any error yields
			// null instead.
			return SDOUtils.createDataEvent(RedSquareManager.NOTIFICATION_EVENT_ID, notification);
		} catch (Exception error) {
			Trace.logException(this, error, true);
			return null;
		}
	}
	
	/**
	 * Insert or update process type state to the database. 
	 * @param stateObject input object.
	 */
	
	public void setProcessTypeStatus(ProcessStateChangeResponse stateObject) throws FabricComponentAccessorException, SQLException {
	    // no state given, nothing to update.
	    if (stateObject.getProcessState() == null) {
	        // A report without a state changes neither the table nor the timestamp map.
	        return;
	    }
	    String request;
	    SLResponse response;        
	    // DELETED removes the row and the map entry, flags a change and sends the two progress
	    // events, then returns.
	    if (stateObject.getProcessState().equals(ProcessQueueState.DELETED)) {
	        Trace.logDebug(this, "Removing process " + stateObject.getProcessType());
	        response = tspaceAccessor.invokeLanguageRequest("DELETE FROM " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME) +" WHERE  PROCESS_TYPE='" + escapeLiteral(stateObject.getProcessType()) + "'");
	        printSLResponseIfError("Failed to delete process " + stateObject.getProcessType(), response);
	        processesLastActiveTimes.remove(stateObject.getProcessType());
	        this.someProcessTypeStateChanged = true;
	        sendOperationStatusEvent(new ProgressNotification("updatingManagerTable", "confirmingChanges", "Updating Processes...", "OK", ""));
	        sendOperationStatusEvent(new ProgressNotification("confirmingChanges", "confirmingChanges", "Applying Changes...", "RUNNING", ""));
	        return;
	    }
	    // Last active time of the process is put to the map,
	    // so that the process is set to STOPPED if it isn't "alive" for some time (timeout).
	    processesLastActiveTimes.put(stateObject.getProcessType(), System.currentTimeMillis());
	    // The timestamp is refreshed for every non-DELETED report before any check, even when the
	    // state is unchanged.
	    response = tspaceAccessor.invokeLanguageRequest("SELECT PROCESS_STATE FROM " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME) +" WHERE  PROCESS_TYPE='" + escapeLiteral(stateObject.getProcessType()) + "'");
	    printSLResponseIfError("Failed to select for process " + stateObject.getProcessType(), response);
	    // This first select only tests whether a row exists; next() moves onto that row.
	    if (response.isOK() && response.getRowSet().next()) {
	        // A second select reads state and organization so both can be compared with the
	        // report.
	        response = tspaceAccessor.invokeLanguageRequest("SELECT PROCESS_STATE, PROCESS_ORGANIZATION FROM " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME) + " WHERE PROCESS_TYPE='" + escapeLiteral(stateObject.getProcessType()) + "'");
	        if(printSLResponseIfError("Failed to select process " + stateObject.getProcessType(), response)) {
	            return;
	        }
	        if(response.getRowSet().next()) {
	            // Updates when the state name differs, or when a non-null reported organization
	            // differs, e.g. stored RUNNING/OrgA with report RUNNING and no organization causes
	            // no update, while RUNNING/OrgB does.
	            if(!stateObject.getProcessState().name().equals(response.getRowSet().getObject("PROCESS_STATE").toString())
	                    || stateObject.getOrganization() != null && !stateObject.getOrganization().equals(response.getRowSet().getObject("PROCESS_ORGANIZATION"))) {
	                Trace.logDebug(this, "State changed to " + stateObject.getProcessState() + " from " + response.getRowSet().getObject("PROCESS_STATE"));
	                sendOperationStatusEvent(new ProgressNotification("updatingManagerTable", "confirmingChanges", "Updating Processes...", "OK", ""));
	                sendOperationStatusEvent(new ProgressNotification("confirmingChanges", "confirmingChanges", "Applying Changes...", "RUNNING", ""));
	                // Without a reported organization the stored one is kept; LAST_ACTIVE_TIME is
	                // written as millisecond text.
	                request ="UPDATE " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME) + " SET PROCESS_STATE='" + escapeLiteral(stateObject.getProcessState()) + "', LAST_ACTIVE_TIME='" + System.currentTimeMillis() + "' WHERE PROCESS_TYPE='" + escapeLiteral(stateObject.getProcessType()) + "'";
	                if (stateObject.getOrganization() != null) {
	                	request = "UPDATE " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME) + " SET PROCESS_STATE='" + escapeLiteral(stateObject.getProcessState()) + "', PROCESS_ORGANIZATION='"+escapeLiteral(stateObject.getOrganization())+"', LAST_ACTIVE_TIME='" + System.currentTimeMillis() + "' WHERE PROCESS_TYPE='" + escapeLiteral(stateObject.getProcessType()) + "'";
				    } 
	                response = tspaceAccessor.invokeLanguageRequest(request);
	                printSLResponseIfError("Unable to update process '" + stateObject.getProcessType() + "' organization or state.", response);
	                this.someProcessTypeStateChanged = true;
	            }
	        }           
	    } else {
	        // A new process defaults to MAIN_DOMAIN_NAME; its PORTAL_SERVICE column takes the
	        // report's agent info.
	        String org = MAIN_DOMAIN_NAME;
	        if(stateObject.getOrganization() != null) {
	            org=stateObject.getOrganization();
	        }
	        ctx.logDebug("Registering new RS Process. 'name': " + stateObject.getProcessType());
	        request = "INSERT INTO " 
	                + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME)
	                + "(   PROCESS_TYPE,"
	                + "    PROCESS_NODE,"
	                + "    PROCESS_ORGANIZATION,"
	                + "    PORTAL_SERVICE,"
	                + "    FLOW_TYPE,"
	                + "    PROCESS_STATE,"
	                + "    LAST_ACTIVE_TIME"
	                + ") VALUES ("
	                + "'" + escapeLiteral(stateObject.getProcessType()) +"',"
	                + "'" + escapeLiteral(stateObject.getNodeName())+ "',"
	                + "'" + escapeLiteral(org) + "',"
	                + "'" + escapeLiteral(stateObject.getAgentInfo()) + "',"
	                + "'" + escapeLiteral(stateObject.getFlowType()) + "',"
	                + "'" + escapeLiteral(stateObject.getProcessState()) + "',"
	                + "'" + System.currentTimeMillis() + "'"
	                + ")";
	        response = tspaceAccessor.invokeLanguageRequest(request);
	        printSLResponseIfError("Failed to insert new process " + stateObject.getProcessType(), response);
	        ctx.logDebug("Registered new RS Process. 'name': " + stateObject.getProcessType());
	        this.someProcessTypeStateChanged = true;
	        sendOperationStatusEvent(new ProgressNotification("updatingManagerTable", "confirmingChanges", "Updating Processes...", "OK", ""));
	        sendOperationStatusEvent(new ProgressNotification("confirmingChanges", "confirmingChanges", "Applying Changes...", "RUNNING", ""));
	    }
	}

	/**
	 * Updates the table of agents.
	 * @param event the AgentRegisterEvent event.
	 */
	
	public void registerAgent(AgentRegisterEvent event) throws FabricComponentAccessorException, SQLException {
		// putting the agent to the map means that it needs to obtain its state during predefined check interval. 
		this.agentsLastActiveTimes.put(event.getNodeName() + "." + event.getAgentName(), System.currentTimeMillis());
		SLResponse response;
		
		// The node.agent stamp is written before this query, so it holds even when the query
		// fails.
		response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM " + escapeDataSpaceObjectName(AGENTS_TABLE_NAME) + " WHERE AGENT_NAME='" + escapeLiteral(event.getAgentName()) + "' AND AGENT_NODE='" + escapeLiteral(event.getNodeName()) + "'");
		if(printSLResponseIfError("Unable to select from agents table.", response)) {
			return;
		}
		
		if(response.getRowSet() != null && response.getRowSet().next()){
			RowSet rowSet = response.getRowSet();
			String agentState = rowSet.getObject("AGENT_STATE").toString();
			// Case-insensitive compare; an unchanged state writes nothing, so the table's
			// LAST_ACTIVE_TIME is not refreshed.
			if(!agentState.equalsIgnoreCase(event.getState().toString())){
				response = tspaceAccessor.invokeLanguageRequest("UPDATE " + escapeDataSpaceObjectName(AGENTS_TABLE_NAME) + " SET LAST_ACTIVE_TIME='" + System.currentTimeMillis() + "', AGENT_STATE='"+ escapeLiteral(event.getState()) + "' WHERE AGENT_NAME='" + escapeLiteral(event.getAgentName()) + "' AND AGENT_NODE='" + escapeLiteral(event.getNodeName()) + "'");
				// The state change event goes out whatever the update result; an error is only
				// logged afterwards.
				this.sendAgentStateChange(event.getAgentName(), event.getNodeName(), event.getState());
				printSLResponseIfError("Unable to update agents state", response);
			}
		} else {
			// Positional values: name, state, node, then millisecond time.
			response = tspaceAccessor.invokeLanguageRequest("INSERT INTO " + escapeDataSpaceObjectName(AGENTS_TABLE_NAME)
								 + " VALUES('" + escapeLiteral(event.getAgentName()) + "','" + escapeLiteral(event.getState()) + "','"+ escapeLiteral(event.getNodeName()) + "','" +  System.currentTimeMillis() + "')");
			// Sent before the insert result is checked, so the portal learns of the agent even if
			// registration failed.
			this.sendAgentStateChange(event.getAgentName(), event.getNodeName(), event.getState());
			if(printSLResponseIfError("New RS Agent registration failed. Agent name: " + event.getAgentName(), response)) {
				return;
			}
		}
		// A STOPPED report marks every process on that node STOPPED; a failed insert returns
		// before this.
		if(event.getState() == AgentState.STOPPED) {
			this.stopAllAgentProcesses(tspaceAccessor, event.getNodeName());
		}
	}

	/**
	 *  List request is sent to all enabled agents and the result is consolidated as a list of Dataspaces 
	 */
	private Object listDataspaces(String jsondata) throws Exception {
		var request = deserialize(jsondata, ListDataspacesRequest.class);

		Trace.logDebug(this, "Getting list dataspaces of event scope {}, include mnode dataspaces: {}, include agents: {}.", 
			new Object[]{request.getEventScopes(), Boolean.valueOf(request.isIncludeMnodeDataspaces()), Boolean.valueOf(request.isIncludeAgents())});
		var response  = new ListDataspacesResponse();

		// Dataspaces of this node come from RedSquareAgent.listDataspaces; those of each running
		// agent are appended afterwards.
		if (request.isIncludeMnodeDataspaces()) {
			var srcResponse = RedSquareAgent.listDataspaces(request, context);
			response.addDataspaces(srcResponse.getDataspaces());
		}

		if (request.isIncludeAgents()) {
			forEachAgent(agentResponse -> {
				// Each agent's reply carries a RedSquareResponseWrapper around a
				// ListDataspacesResponse; a cast or call failure is logged in forEachAgent and
				// that agent is skipped.
				response.addDataspaces(((ListDataspacesResponse) ((RedSquareResponseWrapper) agentResponse.getData()).getData()).getDataspaces());
				return null;
			}, "event.redsquare.ListDataspacesRequest", jsondata);
		}

		return response;
	}

	
	private ListUserFunctionsResponse listUserFunctions(String jsondata) throws Exception {
		Trace.logDebug(this, "List user functions request processing.");
		var request = deserialize(jsondata, ListUserFunctionsRequest.class);

		var response  = new ListUserFunctionsResponse();

		// Functions are gathered only from agents; nothing is added locally.
		if (request.isIncludeAgents()) {
			forEachAgent(agentResponse -> {
				response.addFunctions(((ListUserFunctionsResponse) ((RedSquareResponseWrapper) agentResponse.getData()).getData()).getFunctions());
				return null;
			}, "event.redsquare.ListUserFunctionsRequest", jsondata);
		}

		return response;
	}

	/**
	 * Sends the request with the given event id to every agent that is not stopped and passes each response to the function.
	 */
	private void forEachAgent(RedSquareAgent.FunctionWithException<DataEvent> function, String eventId, String jsondata) throws Exception {
		// Non-stopped agents only; column 1 is the node and column 2 the agent name, as selected.
		var slResponse = tspaceAccessor.invokeLanguageRequest(
				"SELECT AGENT_NODE, AGENT_NAME FROM " + escapeDataSpaceObjectName(AGENTS_TABLE_NAME) + " WHERE AGENT_STATE <> 'STOPPED'");

		if (printSLResponseIfError("Unable to extract agents definitions from '" + AGENTS_TABLE_NAME + "' table.", slResponse)) {
			return;
		}

		var rowSet = slResponse.getRowSet();
		while (rowSet.next()) {
			var agentNodeName = rowSet.getString(1);
			var agentName = rowSet.getString(2);
			ServiceAccessor agentServiceAccessor = null;
			try {
				// Service type RedSquareAgent with the agent name as service name on the agent's
				// node.
				agentServiceAccessor = connection.createServiceAccessor(agentNodeName, "RedSquareAgent", agentName);

				// Uses the same wrapper format that dispatchRequest reads, so the agent dispatches
				// by eventId with the unchanged JSON.
				DataEvent event = (DataEvent) datagramFactory.createEvent("event.redsquare.request");
				event.setData(new RedSquareRequestWrapper(eventId, jsondata));

				var serviceResponse = (DataEvent) agentServiceAccessor.invokeServiceRequest(event);
				function.execute(serviceResponse);

			} catch (Exception exception) {
				Trace.logError(this, "Failed to get dataspaces list for agent {}.", new Object[]{agentNodeName});
				Trace.logException(this, exception, true);
			} finally {
				if (agentServiceAccessor != null) {
					try {
						agentServiceAccessor.close();
					} catch (Exception ignored) {}
				}
			}
		}
	}

	/**
	 * Stops all processes on the specified node.
	 * @param accessor accessor for the system tables.
	 * @param nodeName the specified node name.
	 * @throws FabricComponentAccessorException when failed to execute SQL request.
	 */
	private void stopAllAgentProcesses(DataspaceAccessor accessor, String nodeName) throws FabricComponentAccessorException {
		// Sets every process on the node to STOPPED whatever its current state; the flag makes the
		// process worker send the whole table on its next run.
		SLResponse response = accessor.invokeLanguageRequest("UPDATE " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME) +
				 										 " SET PROCESS_STATE='STOPPED' WHERE PROCESS_NODE='" + escapeLiteral(nodeName) +"'");
		printSLResponseIfError("Unable to update process types table.", response);
		this.someProcessTypeStateChanged = true;
	}
	

	/**
	 * Initializes system tables and accessors to the tables on table space and queue on qspace.
	 * @throws IllegalStateException
	 * @throws FabricComponentAccessorException
	 * @throws IOException 
	 */
	protected void initializeSystemTablesAndAccessors() throws Exception {
		ctx.logInfo("Initialization of system tables and accessors...");

        DataspaceManager dsManager = context.getDataspaceManager();

        // Missing dataspaces are created: the table space with OBSERVABLE scope, the queue space
        // with GLOBAL scope.
        if(dsManager.lookup(tableSpaceName) == null){
		   ctx.logInfo("Table space '" + tableSpaceName + "' does not exist. Recreation...");
		   dsManager.createDataspace(DataspaceType.TSPACE, tableSpaceName, EventScope.OBSERVABLE);
		   ctx.logInfo("Table space '" + tableSpaceName + "' created.");
		}
        if(dsManager.lookup(queueSpaceName) == null){
    		ctx.logInfo("Queue space '" + queueSpaceName + "' does not exist. Recreation...");
    		dsManager.createDataspace(DataspaceType.QSPACE, queueSpaceName, EventScope.GLOBAL);
    		ctx.logInfo("Queue space '" + queueSpaceName + "' created.");
		}
        
    	// Accessors are opened only after both dataspaces are known to exist.
    	qspaceAccessor = connection.createDataspaceAccessor(DataspaceType.QSPACE, queueSpaceName);
    	tspaceAccessor = connection.createDataspaceAccessor(DataspaceType.TSPACE, tableSpaceName);
    	
    	   
        // Each line of the script is sent as its own statement; a failing line is logged and the
        // next line still runs.
        InputStream in = RedSquareManager.class.getResourceAsStream(INSTALL_FILE_NAME);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String req, strLine;
        try {
            while ((strLine = br.readLine()) != null) {
                Trace.logDebug(this, "Processing SQL line from file: " + strLine);
                printSLResponseIfError("Failed to execute " + strLine , tspaceAccessor.invokeLanguageRequest(strLine));
            }
        } finally {
            in.close();
        }
        
        // The notification queue is created only when absent, constrained to the notification
        // event id with global consumer scope.
        if(qspaceAccessor.lookupCollection(notifQueueName) == null) {
        	req = "CREATE PERSISTENT EVENT QUEUE " + escapeDataSpaceObjectName(notifQueueName) + " CONSTRAINED BY " + escapeDataSpaceObjectName(NOTIFICATION_EVENT_ID) + " WITH SOURCE EVENT AS BLOB CONSUMER EVENT SCOPE GLOBAL";
            Trace.logDebug(this, req);
            printSLResponseIfError("Failed to execute " + req, qspaceAccessor.invokeLanguageRequest(req));
        }
        
    	// Missing tables or queue throw RuntimeException here, which doInit turns into
    	// ServiceFrameworkException 6065.
    	this.checkSystemTable(PROCESS_TYPES_TABLE_NAME);
    	this.checkSystemTable(AGENTS_TABLE_NAME);
    	this.checkSystemTable(USERS_TABLE_NAME);
    	this.checkSystemTable(USERS_ORGANIZATIONS_TABLE_NAME);
    	this.checkSystemQueue(notifQueueName);
    	ctx.logInfo("System tables initialized and accessors opened.");
	}

	/**
	 * Checks the system table is existing. If not, log an error and throws a runtime exception to reject starting the system.
	 * @param name system table name
	 * @throws Exception
	 */
	
	protected void checkSystemTable(String name) throws Exception {
		if(tspaceAccessor.lookupCollection(name) == null) {
			ctx.logError("Table '" + name + "' does not exist. Please check the installation scripts.");
			// Unchecked exception so the service refuses to start rather than running without the
			// table.
			throw new RuntimeException("System table '" + name + "' does not exist.");
		}
	}

	/**
	 * Checks the system queue is existing. If not, log an error and throws a runtime exception to reject starting the system.
	 * @param queueName system queue name
	 * @throws Exception
	 */
	
	protected void checkSystemQueue(String queueName) throws Exception {
		if(qspaceAccessor.lookupCollection(queueName) == null) {
			ctx.logError("Queue '" + queueName + "' does not exist. Please check initialization.");
			throw new RuntimeException("System queue '" + queueName + "' does not exist.");
		}
	}
	
	/**
	 * Sending ping event for Red Square agents.
	 */
	private void pingAgents() {
		ctx.logInfo("Pinging red square agents.");
		try {
			// Raised with delay 0 and the text ping as data.
			DataEvent pingEvent = (DataEvent) this.datagramFactory.createEvent("event.redsquare.agent.ping");
			pingEvent.setData("ping");
			ctx.raiseEvent(pingEvent, 0);
		} catch (Exception exception) {
			ctx.logError("Unable to raise RedSquare Agent ping event");
			Trace.logException(RedSquareManager.class, exception, true);
		}
	}

	/**
	 * Creates a consumer which sets agents and processes of a disconnected node to STOPPED.
	 */
	private void startAgentsDisconnectedConsumer() {
		FabricEventListener nodeDisconnectedListener = new FabricEventListener() {
			
			public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
				// Only moderator advisories are handled; their entity is the disconnected node's
				// name.
				if(!(event instanceof FabricModeratorAdvisory)) {
					return;
				}
				String nodeName = ((FabricModeratorAdvisory)event).getEntity();
				DataspaceAccessor accessor = null;
				try{
				    ctx.logInfo("Node " + nodeName + " disconnected. Stopping its agents and processes.");
				   	// Opens its own accessor per event and closes it in finally, independent of
				   	// the shared tspaceAccessor.
				   	accessor = connection.createDataspaceAccessor(DataspaceType.TSPACE, tableSpaceName);
					// Every agent of the node becomes STOPPED with the current time.
					SLResponse response = accessor.invokeLanguageRequest("UPDATE " + escapeDataSpaceObjectName(AGENTS_TABLE_NAME) + " SET LAST_ACTIVE_TIME='" + System.currentTimeMillis() + "', AGENT_STATE='STOPPED' WHERE AGENT_NODE='" + escapeLiteral(nodeName) + "'");
					printSLResponseIfError("Failed to update agents table for node " + nodeName, response);
					response = accessor.invokeLanguageRequest("SELECT AGENT_NAME FROM " + escapeDataSpaceObjectName(AGENTS_TABLE_NAME) + " WHERE AGENT_NODE='" + escapeLiteral(nodeName) + "'");
					if(printSLResponseIfError("Failed to select from agents table for node " + nodeName, response)) {
						return;
					}
					RowSet rowSet = response.getRowSet();
					rowSet.beforeFirst();
					// Each agent gets a STOPPED event and stopAllAgentProcesses runs once per
					// agent for the same node; a node with no agents leaves its processes
					// untouched.
					while(rowSet.next()) {
						String agentName = rowSet.getString(1);
						sendAgentStateChange(agentName, nodeName, AgentState.STOPPED);
						stopAllAgentProcesses(accessor, nodeName);
					}
				} catch(Exception exception) {
					ctx.logError("Failed to change agents and processes to STOPPED for node " + nodeName + ". Cause: " + exception.getMessage());
				} finally {
					if(accessor != null) {
						accessor.close();
					}
				}
			}
		};
		try {
			// The consumer receives only the two disconnect advisory types, with OBSERVABLE scope.
			redSquareAgentsDisconnectedConsumer = connection.createEventAsyncConsumer("RedSquareAgentsDisconnectedConsumer", nodeDisconnectedListener, "advisory.fabric.Moderator", "(type = 'NODE_DISCONNECTED' OR type = 'NODE_DISCONNECTED_FORCIBLY')", EventScope.OBSERVABLE, true);
			redSquareAgentsDisconnectedConsumer.start();
		} catch (Exception exception) {
			ctx.logError("Failed to create RedSquareAgentsDisconnectedConsumer. Cause: " + exception.getMessage());
		}
	}

	/**
	 * Stops Agents Disconnected consumer
	 */
	private void stopAgentsDisconnectedConsumer() {
		try {
			if(redSquareAgentsDisconnectedConsumer != null) {
				// Stopped, dropped by name and nulled, so a second call does nothing.
				redSquareAgentsDisconnectedConsumer.stop();
				connection.dropEventAsyncConsumer(redSquareAgentsDisconnectedConsumer.getName());
				redSquareAgentsDisconnectedConsumer = null;
			}
		} catch (Exception exception) {
			ctx.logError("Failed to remove RedSquareAgentsDisconnectedConsumer. Cause: " + exception.getMessage());
		}
	}
	
	/**
	 * Worker for the Red Square Agents state check.
	 * It checks the agent state looking on its last active timestamp in the map.
	 * If the timestamp is missing or older than 2 minutes, the agent state is set to STOPPED.
	 */
	private class AgentsStateProcessor extends MonitorWorker {
		protected DataspaceAccessor accessor = null;
		
		/**
		 * Each worker owns its accessor, opened here and closed in doStop.
		 */
		protected AgentsStateProcessor(String name, String description, long timeout) throws FabricException, FabricConnectionException, FabricComponentAccessorException {
			super(name, description, timeout);
			accessor = connection.createDataspaceAccessor(DataspaceType.TSPACE, tableSpaceName);
		}
		
		@Override
		protected void doStop() {
			super.doStop();
			if(accessor != null) {
				accessor.close();
				accessor = null;
			}
		}

		@Override
		protected void doExecute() throws FabricException {
			try {
				long currentTime;
				String agentName = null;
				String agentNodeName = null;
				String agentState = null;
				SLResponse response;
				try {
					// Reads every agent row, stopped ones included; the stopped check happens per
					// row below.
					response = accessor.invokeLanguageRequest("SELECT AGENT_NAME, AGENT_STATE, AGENT_NODE FROM " + escapeDataSpaceObjectName(AGENTS_TABLE_NAME));
				} catch (FabricComponentAccessorException e) {
					ctx.logError("Unable to extract agent definitions from '" + AGENTS_TABLE_NAME + "' table.");
					Trace.logException(this, e, true);
					return;
				}
				
				if(printSLResponseIfError("Unable to extract agent definitions from '" + AGENTS_TABLE_NAME + "' table.", response)) {
					return;
				} 
				RowSet currentRowSet = response.getRowSet();
				while(currentRowSet.next()) {
					currentTime = System.currentTimeMillis();
					agentName = (String)currentRowSet.getObject("AGENT_NAME");
					agentNodeName = (String)currentRowSet.getObject("AGENT_NODE");
					agentState = (String)currentRowSet.getObject("AGENT_STATE");
					// Same node.agent key that registerAgent writes.
					Long lastActiveTime = agentsLastActiveTimes.get(agentNodeName + "." + agentName);
					// Stale when there is no stamp or it is older than 120000 ms and the row is
					// not already STOPPED, e.g. stamp 100000 at now 250000 is 150000 old and gets
					// stopped; rows never registered since this start have no stamp.
					if((lastActiveTime == null || (currentTime - lastActiveTime) > 120000) && !agentState.equals(AgentState.STOPPED.name())) { 
						//120000 == 2 minutes
						try {
							response = accessor.invokeLanguageRequest("UPDATE " + escapeDataSpaceObjectName(AGENTS_TABLE_NAME) + " SET AGENT_STATE='" + AgentState.STOPPED + "' WHERE AGENT_NAME='" + escapeLiteral(agentName) + "' AND AGENT_NODE='" + escapeLiteral(agentNodeName) + "'");
							printSLResponseIfError("Failed to update agents table for " + agentName + " to stopped state.", response);
						} catch (FabricComponentAccessorException e) {
							ctx.logError("Unable to update agent definitions in '" + AGENTS_TABLE_NAME + "' table.");
							Trace.logException(this, e, true);
						} 
						// The event is sent even when the update failed; this worker does not
						// touch process rows.
						sendAgentStateChange(agentName, agentNodeName, AgentState.STOPPED);
					}
				}
			} catch(Throwable error) {
				// Any throwable is traced so this run ends without letting the exception out of
				// doExecute.
				Trace.logException(this, error, true);
			}
		}
	}
	
	/**
	 * Raises one AGENT_STATE_CHANGE event with the agent's name, node and state; failures are
	 * logged and not rethrown.
	 */
	private void sendAgentStateChange(String agentName, String agentNodeName, AgentState state) {
		try {
			DataEvent statusEvent = (DataEvent) this.datagramFactory.createEvent(RedSquareManager.AGENT_STATE_CHANGE_EVENT_ID);
			AgentStateEvent stateEvent = new AgentStateEvent(agentName, state);
			stateEvent.setNodeName(agentNodeName);
			statusEvent.setData(stateEvent);
			ctx.raiseEvent(statusEvent, 0);
		} catch (Exception stateEx) {
			ctx.logError("Unable to send agent state change event!");
			Trace.logException(RedSquareManager.class, stateEx, true);
		}
	}
	
	/**
	 * Worker for the Red Square Processes state check.
	 * It checks the process state looking on its last active timestamp in the map.
	 * If the timestamp is missing or older than 2 minutes, the process state is set to STOPPED in rs$Processes table.
	 */
	private class ProcessesStateProcessor extends MonitorWorker {
		protected DataspaceAccessor accessor = null;
		
		protected ProcessesStateProcessor(String name, String description, long timeout) throws FabricException, FabricConnectionException, FabricComponentAccessorException {
			super(name, description, timeout);
			accessor = connection.createDataspaceAccessor(DataspaceType.TSPACE, tableSpaceName);
		}
		
		@Override
		protected void doStop() {
			super.doStop();
			if(accessor != null) {
				accessor.close();
				accessor = null;
			}
		}
		
		@Override
		protected void doExecute() throws FabricException {
			try {
				long currentTime;
				String processType = null;
				String processState = null;
				SLResponse response;
				try {
					response = accessor.invokeLanguageRequest("SELECT PROCESS_TYPE, PROCESS_STATE FROM " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME));
				} catch (FabricComponentAccessorException e) {
					ctx.logError("Unable to extract process type definitions from '" + PROCESS_TYPES_TABLE_NAME + "' table.");
					Trace.logException(this, e, true);
					return;
				}
				
				if(printSLResponseIfError("Unable to extract process type definitions from '" + PROCESS_TYPES_TABLE_NAME + "' table.", response)) {
					return;
				} 
				RowSet currentRowSet = response.getRowSet();
				while(currentRowSet.next()) {
					currentTime = System.currentTimeMillis();
					processType = (String)currentRowSet.getObject("PROCESS_TYPE");
					processState = (String)currentRowSet.getObject("PROCESS_STATE");
					Long lastActiveTime = processesLastActiveTimes.get(processType);
					// Same staleness rule as agents, keyed by process type alone.
					if((lastActiveTime == null || (currentTime - lastActiveTime) > 120000) && !processState.equals(ProcessQueueState.STOPPED.name())) {
						//120000 == 2 minutes
						try {
							response = accessor.invokeLanguageRequest("UPDATE " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME) + " SET PROCESS_STATE='" + ProcessQueueState.STOPPED + "' WHERE PROCESS_TYPE='" + escapeLiteral(processType) + "'");
							printSLResponseIfError("Unable to update process type definitions in '" + PROCESS_TYPES_TABLE_NAME + "' table.", response);
						} catch (FabricComponentAccessorException e) {
							ctx.logError("Unable to update process type definitions in '" + PROCESS_TYPES_TABLE_NAME + "' table.");
							Trace.logException(this, e, true);
							// An update exception ends this run; a flag already set by earlier
							// rows stays set for the next run.
							return;
						}
						// Marks that the whole table must be sent at the end of this run.
						someProcessTypeStateChanged = true;
					}
				}
				// if at least one process changed status in no matter which direction, we change the state for whole table.
				if(someProcessTypeStateChanged) {
					// cleared before the query, so a change made meanwhile is sent on the next run
					someProcessTypeStateChanged = false;
					// The progress OK is sent before the table is read, so it goes out even if the
					// read below fails.
					sendOperationStatusEvent(new ProgressNotification("confirmingChanges", "", "Applying Changes...", "OK", ""));
					Trace.logDebug(RedSquareManager.class, "Some process type status changed, sending out status object!");
					try {
						response = accessor.invokeLanguageRequest("SELECT ID, PROCESS_STATE, PROCESS_ORGANIZATION FROM " + escapeDataSpaceObjectName(PROCESS_TYPES_TABLE_NAME));
					} catch (FabricComponentAccessorException e) {
						Trace.logDebug(this, "Unable to extract process type definitions from '" + PROCESS_TYPES_TABLE_NAME + "' table.");
						Trace.logException(this, e, true);
						// The flag is restored so the next run retries sending the table.
						someProcessTypeStateChanged = true;
						return;
					}
					if(printSLResponseIfError("Unable to extract process type definitions from '" + PROCESS_TYPES_TABLE_NAME + "' table.", response)) {
						someProcessTypeStateChanged = true;
						return;
					} 
					currentRowSet = response.getRowSet();
					RedSquareRowSet resultSet;
					try {
						resultSet = RowSetUtils.initFromRowSet(currentRowSet);
					} catch (com.alvitra.repository.cache.IllegalStateException e) {
						Trace.logException(RedSquareManager.class, e, true);
						someProcessTypeStateChanged = true;
						return;
					}
					try {
						DataEvent statusEvent = (DataEvent) datagramFactory.createEvent(RedSquareManager.PROCESS_STATE_CHANGE_EVENT_ID);
						// The event carries ID, state and organization of every process, letting
						// the portal replace its whole view.
						statusEvent.setData(resultSet);
						ctx.raiseEvent(statusEvent, 0);
					} catch (Exception stateEx) {
						ctx.logError("Unable to send process state change event!");
						Trace.logException(RedSquareManager.class, stateEx, true);
					}
				}
			} catch(Throwable error) {
				Trace.logException(this, error, true);
			}
		}
	}
	
	/**
	 * Sends out the operation progress event to let the Portal know that an operation is in progress.
	 * @param notification
	 */
	private void sendOperationStatusEvent(ProgressNotification notification) {
		try {
			// Progress events are fire-and-forget; a failure is logged and printed, not rethrown.
			DataEvent event = (DataEvent) this.datagramFactory.createEvent(RedSquareManager.RED_SQUARE_AGENT_OPERATION_PROGRESS_EVENT_ID);
			event.setData(notification);
			ctx.raiseEvent(event, 0);
		} catch (Exception e) {
			Trace.logDebug(this, "Unable to send operation status event!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the name in double quotes, e.g. rs$Agents becomes "rs$Agents".
	 */
	private static String escapeDataSpaceObjectName(String toEscape) {
        return new StringBuilder().append("\"").append(toEscape).append("\"").toString();
    }

	/**
	 * Returns the text of the value for use inside a single-quoted string literal.
	 */
	private static String escapeLiteral(Object value) {
		// Doubles single quotes, e.g. O'Brien becomes O''Brien; a null value becomes the text
		// null.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Logs the error and returns true, if error exists.
	 * @param message
	 * @param response
	 * @return
	 */
	private boolean printSLResponseIfError(String message, SLResponse response) {
	    // A null response returns false, so callers that only test this result treat null as
	    // success.
	    if (response != null && !response.isOK()) {
	        String cause = null;
	        if (response.getException() != null) {
	            cause = response.getException().toString();
	        } else if (response.getText() != null) {
	            cause = response.getText();
	        }
	        ctx.logError(message + " Cause: " + cause);
	        return true;
	    }
	    return false;
	}

}
