/*
 * Runs an agent service that takes RedSquare requests as data events, routes each one by its
 * string id to a handler, and returns a response object, raising progress events along the way.
 * Each handler deserializes a JSON body and sends language requests to one table space and one
 * queue space. doInit must run first: it opens the fabric connection, reads the space names and
 * intervals, builds the serializers, and opens the accessors and system tables that most handlers
 * rely on. start launches two periodic workers and opens the notification consumers; stop and
 * destroy release them. One worker copies service states into rs$ServiceTypes, and the other
 * reports agent and process queue states through two senders that suppress repeated unchanged
 * states. Notification events pass a per-event selector in GroupNotificationsListener and then an
 * ENABLED lookup in rs$Notifications before processAdvisory raises a portal notification.
 */
package com.alvitra.mf.agent;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.ds.collection.AuditQueue;
import com.alvitra.cli.ds.collection.ProcessQueue;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueRecipientsTableManager;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessStateChange;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.zip.ZipArchiveEntry;
import com.alvitra.lib.zip.ZipArchiveOutputStream;
import com.alvitra.mf.agent.enums.AgentState;
import com.alvitra.mf.agent.enums.AuditTypeEnum;
import com.alvitra.mf.agent.enums.NotificationType;
import com.alvitra.mf.agent.enums.ProcessDeploymentState;
import com.alvitra.mf.agent.enums.ProcessQueueState;
import com.alvitra.mf.agent.enums.ProcessesRetrievalStrategy;
import com.alvitra.mf.agent.enums.QueueType;
import com.alvitra.mf.agent.sco.SCOProperties;
import com.alvitra.mf.agent.sdo.AgentRegisterEvent;
import com.alvitra.mf.agent.sdo.CallUserFunctionRequest;
import com.alvitra.mf.agent.sdo.CreateQueueRequest;
import com.alvitra.mf.agent.sdo.DropQueueRequest;
import com.alvitra.mf.agent.sdo.EventListRequest;
import com.alvitra.mf.agent.sdo.InvokeQueryRequest;
import com.alvitra.mf.agent.sdo.ListDataspacesRequest;
import com.alvitra.mf.agent.sdo.ListDataspacesResponse;
import com.alvitra.mf.agent.sdo.ListUserFunctionsRequest;
import com.alvitra.mf.agent.sdo.ListUserFunctionsResponse;
import com.alvitra.mf.agent.sdo.LogLineEvent;
import com.alvitra.mf.agent.sdo.LogListRequest;
import com.alvitra.mf.agent.sdo.LogListResponse;
import com.alvitra.mf.agent.sdo.LogsSubscribeRequest;
import com.alvitra.mf.agent.sdo.ProcessAuditRequest;
import com.alvitra.mf.agent.sdo.ProcessConfigurationObject;
import com.alvitra.mf.agent.sdo.ProcessIdentifier;
import com.alvitra.mf.agent.sdo.ProcessInstallRequest;
import com.alvitra.mf.agent.sdo.ProcessListChangeResponse;
import com.alvitra.mf.agent.sdo.ProcessListRequest;
import com.alvitra.mf.agent.sdo.ProcessListResponse;
import com.alvitra.mf.agent.sdo.ProcessPropertiesResponse;
import com.alvitra.mf.agent.sdo.ProcessProvisionResponse;
import com.alvitra.mf.agent.sdo.ProcessStateChangeResponse;
import com.alvitra.mf.agent.sdo.ProgressNotification;
import com.alvitra.mf.agent.sdo.RecipientCreationRequest;
import com.alvitra.mf.agent.sdo.RecipientProperties;
import com.alvitra.mf.agent.sdo.RecipientRemovalRequest;
import com.alvitra.mf.agent.sdo.RedSquareOperationResponse;
import com.alvitra.mf.agent.sdo.RedSquareRequestWrapper;
import com.alvitra.mf.agent.sdo.RedSquareResponseWrapper;
import com.alvitra.mf.agent.sdo.RedSquareRowSet;
import com.alvitra.mf.agent.sdo.RegisteredConsumerProperties;
import com.alvitra.mf.agent.sdo.ServiceGroupRequest;
import com.alvitra.mf.agent.sdo.ServiceGroupResponse;
import com.alvitra.mf.agent.sdo.ServiceListRequest;
import com.alvitra.mf.agent.sdo.ServiceListResponse;
import com.alvitra.mf.agent.sdo.ServiceStateChange;
import com.alvitra.mf.manager.sdo.NotificationConfigEntryRequest;
import com.alvitra.mf.manager.sdo.PortalNotification;
import com.alvitra.mf.utils.ConfigurationChecker;
import com.alvitra.mf.utils.LogsHelper;
import com.alvitra.mf.utils.RowSetUtils;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventSelectorFormatException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricManagedComponent;
import com.alvitra.sef.IllegalConsumerStateException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.sef.trace.TraceRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

// System service that manages processes, queues, notifications and agent registration for Red Square.
public class RedSquareAgent extends AbstractSystemService {

    static {
        // Runs once, when the class is loaded. Any exception from the semantic type or event
        // prototype checks is logged and swallowed, so class loading goes on even if the
        // environment checks fail.
        try {
            //Preparing environment for RedSquare
            ConfigurationChecker.checkSemanticTypes();
            ConfigurationChecker.checkEventPrototypes();
        } catch (Exception e) {
            Trace.logException(RedSquareAgent.class, e, true);
        }
    }

    /**
     * Width limit used by extractUserPropertyFromAuditQueue: a value of 79 characters is shown as
     * a textfield row, and one of 80 or more as a textarea row.
     */
    public static final int MAX_TEXT_FIELD_WIDTH = 80;

    // 5 MB
    private static final int ZIP_LOG_FILE_MAX_SIZE = 5242880;

    // Northbound event IDs
    public static final String PROCESS_STATE_CHANGE_EVENT_ID = "event.redsquare.agent.ProcessStateChange";
    /**
     * Raised by processAdvisory and sendUserAuditAndNotification, carrying a PortalNotification as
     * its data.
     */
    public static final String NOTIFICATION_EVENT_ID = "event.redsquare.notification";
    /**
     * Raised by the agent worker's sendProcessInstanceChangeEvent, at most once per worker run,
     * after processProcessInstanceChange has set the flag.
     */
    public static final String PROCESS_INSTANCE_CHANGE_EVENT_ID = "event.redsquare.agent.ProcessListChange";
    /**
     * Raised by RedSquareAgentRegisterSender with an AgentRegisterEvent holding the service name,
     * node name and agent state.
     */
    public static final String RED_SQUARE_AGENT_REGISTER_EVENT_ID = "event.redsquare.agent.Register";
    /**
     * Every ProgressNotification built by the operation handlers is raised under this id by
     * sendOperationStateEvent.
     */
    public static final String RED_SQUARE_AGENT_OPERATION_PROGRESS_EVENT_ID = "event.redsquare.agent.OperationProgress";
    /**
     * Raised by ServiceStateCheckWorker whenever a service's stored state in rs$ServiceTypes is
     * replaced.
     */
    public static final String RED_SQUARE_SERVICE_STATE_CHANGE_EVENT_ID = "event.redsquare.agent.ServiceStateChange";
    /**
     * Raised by LogEventListener for each forwarded trace record; LogEventListener also drops
     * trace lines that mention this id.
     */
    public static final String RED_SQUARE_LOG_LINE_EVENT_ID = "event.redsquare.agent.LogLine";
    /**
     * The InstanceChangeTrigger created by createQueue raises the updated queue entry on this id,
     * and createQueue adds a ProcessStateChange prototype for it when none exists.
     */
    public static final String PROCESS_INSTANCE_CHANGE_EVENT_FOR_TRIGGER_EVENT_ID = "event.instance.change";
    public static final String AGENT_GET_LOG_FILE_REQUEST_EVENT_ID = "event.redsquare.agent.GetLogFileRequest";
    public static final String AGENT_GET_LOG_FILE_RESPONSE_EVENT_ID = "event.redsquare.agent.GetLogFileResponse";

    // Table names
    private final String NOTIFICATIONS_TABLE_NAME = "rs$Notifications";
    /**
     * Holds SERVICE_NAME, SERVICE_GROUP and SERVICE_STATE rows: doProvision fills it with
     * positional INSERTs in that column order, ServiceStateCheckWorker updates the states, and the
     * agent worker queries it for services that are not starting or started.
     */
    private final String SERVICE_TYPE_TABLE_NAME = "rs$ServiceTypes";
    /**
     * One row per process type, keyed by PROCESS_NAME; handlers read or change CONSTRAINT_EVENT,
     * PROCESS_STATE, SERVICE_GROUP and the flow columns, and the agent worker walks every row on
     * each run.
     */
    private final String PROCESS_CONFIGURATION_TABLE_NAME = "rs$ProcessConfiguration";

    // Operation entry points
    private final String INSTALL_FIRST_OPERATION_NAME = "installAgentStart";
    /**
     * These names open the progress chains. In each ProgressNotification the first two arguments
     * name the current step and the step that follows, and the last notification of a chain, or a
     * failing one, has an empty following step.
     */
    private final String DEPLOY_FIRST_OPERATION_NAME = "deployProcessStart";
    private final String UNDEPLOY_FIRST_OPERATION_NAME = "undeployProcessStart";
    private final String PROVISION_FIRST_OPERATION_NAME = "doProvisionStart";
    private final String CREATE_QUEUE_FIRST_OPERATION_NAME = "createQueueStart";
    private final String DROP_QUEUE_FIRST_OPERATION_NAME = "dropQueueStart";
    private final String REMOVE_PROCESS_TYPE_FIRST_OPERATION_NAME = "removeProcessStart";

    /**
     * Advanced service property that doProvision reads for each service; when it is absent, the
     * service is recorded under "DefaultGroup".
     */
    private static final String SERVICE_GROUP_PROPERTY = "service.group";

    // Static members
    private static EventConsumer logConsumer = null;

    /**
     * Package name turned into a resource path, so the package com.alvitra.mf.agent becomes
     * com/alvitra/mf/agent.
     */
    private final String FILE_PATH = RedSquareAgent.class.getPackage().getName().replaceAll("\\.", "/");
    /**
     * Absolute classpath resource read by both installAgent and
     * initializeSystemTablesAndAccessors, one statement per line; with the package above it is
     * /com/alvitra/mf/agent/InstallRedSquareAgent.sql.
     */
    private final String INSTALL_FILE_NAME = "/" + FILE_PATH + "/InstallRedSquareAgent.sql";

    // Suffix of process queue names
    protected String processQueueSuffix = ".Process";

    /**
     * Empty until doInit sets it to the service name plus ".Audit", so a service named Agent1 uses
     * Agent1.Audit. The audit queries and the purges use this name.
     */
    protected String auditQueueName = "";

    /**
     * Set by doInit to the service name plus ".SQLAudit"; getDetailedAudit reads SQL statements
     * from this queue when the audit source contains DBEventSink.
     */
    protected String sqlAuditQueueName = "";

    /**
     * Set by doInit to the service name plus ".UserAudit"; initializeSystemTablesAndAccessors
     * constrains this queue by event.audit.user, the event that sendUserAuditAndNotification
     * raises.
     */
    protected String userOperationAuditQueueName = "";

    //Fabric connection is created in doInit method
    //Connection is closed in destroy method
    protected FabricConnection connection = null;

    //Accessor is closed in destroy method
    //This accessor is used to request fabric space
    protected DataspaceAccessor tspaceAccessor = null;

    //Accessor is closed in destroy method
    //This accessor is used to request fabric queue
    protected DataspaceAccessor qspaceAccessor = null;

    //Accessor is closed in destroy method
    //This accessor is used to listen events from fabric space and request data
    protected DataspaceAccessor tspaceAccessorForNotifications = null;
    /**
     * Every request through tspaceAccessorForNotifications, in NotificationListener and in
     * processAdvisory, is made while holding this lock, so that accessor serves one request at a
     * time; requests on tspaceAccessor are not made under it.
     */
    protected final Object tspaceAccessorForNotificationsMutex = new Object();


    //This factory is obtained in doInit method
    //This factory is used to create data to send
    protected EventDatagramFactory datagramFactory = null;

    //This moderator is received in doInit method
    //We does not close it in destroy method because the service framework manages lifecycle of the moderator object.
    protected Moderator moderator = null;

    // User properties (read from properties file in init method)
    //table space name
    protected String tableSpaceName = null;

    //queue space name
    protected String queueSpaceName = null;

    protected Long infoSendInterval = null;

    // check status of services and send event on status change
    protected Long serviceStateCheckInterval = null;

    // interval of agent state checks and interval of resending an unchanged agent state
    protected Long agentStateCheckInterval = null;
    /**
     * Used only by ProcessQueueStateChangeSender: an unchanged state for the same process is
     * raised again only after this many milliseconds, 30000 by default. The agent register sender
     * uses its own fixed 60000 ms instead.
     */
    protected Long agentStateDuplicateSendInterval = null;

    // XML serializer to convert datagram data (which is xml) to java object
    protected XSerializer serializer = null;

    // controls the sending of events for process instance changes.
    /**
     * Set elsewhere and cleared by the worker as it makes its next attempt to raise ProcessListChange.
     */
    private volatile boolean needToNotifyAboutProcessInstanceChanges = false;

    // Agent name this is node name string on which agent is deployed
    private String thisNode = null;

    // heartbeat worker - ServiceStateCheckWorker and AgentRegisterNotificationWorker are started in start()
    AgentRegisterNotificationWorker agentRegisterNotificationWorker = null;
    /**
     * Both workers are created in start and set to null in stop after being stopped, so a second
     * stop call skips them.
     */
    ServiceStateCheckWorker serviceStateCheckWorker = null;

    // user operation queue
    AuditQueue userOperationQueue = null;

    //this json serializer is used to deserialize json request data into objects
    //serializer is obtained in doInit method
    private JSONSerializer jsonSerializer = null;

    /**
     * The group consumer is named with "Group" appended to this prefix; each individual consumer
     * gets its event id appended, for example RedSquare_Notification_Consumer_advisory.ds.notif.
     */
    private String notificationConsumerNamePrefix = "RedSquare_Notification_Consumer_";

    // notification listeners and consumers
    private GroupNotificationsListener groupNotificationsListener;
    /**
     * Single consumer whose event filter joins every EVENT_ID read from rs$Notifications when it
     * was started; startGroupNotificationsConsumer replaces it and stopGroupNotificationsConsumer
     * drops it.
     */
    private EventAsyncConsumer groupNotificationsConsumer;
    /**
     * Consumers for entries that are not in the group listener, keyed by event id. The map is
     * created lazily by startNotificationConsumer, and stopNotificationConsumers empties it and
     * sets it back to null.
     */
    private Map<String, EventAsyncConsumer> notificationsConsumers;

    // senders used by the heartbeat workers
    private ProcessQueueStateChangeSender processQueueStateChangeSender;
    /**
     * Both senders are created only in start, yet deployProcess, removeProcessType,
     * createProcessConfiguration and pingAgent call them, so those handlers depend on start having
     * run.
     */
    private RedSquareAgentRegisterSender redSquareAgentRegisterSender;

    public int getMinorBuild() {
        return Version.getBuild();
    }

    public int getMajorVersion() {
        return Version.getMajorVersion();
    }

    public int getMinorVersion() {
        return Version.getMinorVersion();
    }

    public String getVersion() {
        return Version.getVersionString();
    }

    /**
     * The order matters: the connection must be open before the node name and accessors are taken
     * from it, and the space names and audit queue names must be set before
     * initializeSystemTablesAndAccessors runs. Any exception becomes a ServiceFrameworkException
     * with code 6065 that carries only the original message.
     */
    protected void doInit() throws ServiceFrameworkException {

        try {
            // Registers the triggers defined in the RedSquareAgentTriggers.slang resource before
            // anything else is opened.
            ConfigurationChecker.createTriggers(ctx, "/resources/RedSquareAgentTriggers.slang");

            //Initialize Fabric connection
            connection = new FabricConnectionFactory().createConnection();
            // This connection serves the producer binding, the node name lookup, every accessor
            // this class opens, and the log and notification consumers.
            connection.open();

            //Get table space name from property
            tableSpaceName = ctx.lookupStringProperty(SCOProperties.TABLE_SPACE_NAME);
            ctx.logInfo("Table space name '" + tableSpaceName + "'.");


            //Get queue space name from property
            queueSpaceName = ctx.lookupStringProperty(SCOProperties.QUEUE_SPACE_NAME);
            ctx.logInfo("Queue space name '" + queueSpaceName + "'.");

            // Get agent state check interval
            if (sco.hasProperty(SCOProperties.AGENT_STATE_CHECK_INTERVAL)) {
                // Each of the three intervals takes the configured numeric property when present;
                // with none configured, the agent check runs every 10000 ms, unchanged process
                // states are resent after 30000 ms, and service states are checked every 5000 ms.
                agentStateCheckInterval = ctx.lookupNumericProperty(SCOProperties.AGENT_STATE_CHECK_INTERVAL);
                ctx.logInfo("Interval for agent state check is '" + agentStateCheckInterval + "'.");
            } else {
                agentStateCheckInterval = 10000L;
                ctx.logInfo("Interval for agent state check is not specified, setting to default " + agentStateCheckInterval + "ms.");
            }

            // Get agent duplicate sending interval
            if (sco.hasProperty(SCOProperties.AGENT_STATE_DUPLICATE_SEND_INTERVAL)) {
                agentStateDuplicateSendInterval = ctx.lookupNumericProperty(SCOProperties.AGENT_STATE_DUPLICATE_SEND_INTERVAL);
                ctx.logInfo("Interval for agent state duplicate send is '" + agentStateDuplicateSendInterval + "'.");
            } else {
                agentStateDuplicateSendInterval = 30000L; // 30 sec.
                ctx.logInfo("Interval for agent state duplicate send is not specified, setting to default " + agentStateDuplicateSendInterval + "ms.");
            }

            // Get service state check interval
            if (sco.hasProperty(SCOProperties.SERVICE_STATE_CHECK_INTERVAL)) {
                serviceStateCheckInterval = ctx.lookupNumericProperty(SCOProperties.SERVICE_STATE_CHECK_INTERVAL);
                ctx.logInfo("Interval for service state checks is '" + serviceStateCheckInterval + "'.");
            } else {
                serviceStateCheckInterval = 5000L;
                ctx.logInfo("Interval for service state check is not specified setting to default " + serviceStateCheckInterval + "ms.");
            }

            //Create xml serializer
            serializer = context.getXSerializerFactory().createSerializer("RedSquareAgentSerializer");
            // The same serializer later turns stored event XML back into datagrams in
            // getProcessMessage and getProcessMessagePayload, and turns payload objects into text
            // in getSerializedPayload.
            serializer.mapAttribute("SemanticType", "class");

            // thisNode is used as the notification source and default group, the register event's
            // node name, the log consumer name prefix, and the node reported by log and
            // provisioning responses.
            thisNode = connection.getModerator().getFabricNode().getName();
            Trace.logDebug(this, "Red Square agent is installed on '" + thisNode + "' node");

            // Lets this connection produce event.audit.user, the event raised by
            // sendUserAuditAndNotification and stored in the user operation audit queue.
            connection.bindProducerFor("event.audit.user");

            //get event datagram factory and moderator to use them in all methods of class
            datagramFactory = this.context.getEventDatagramFactory();

            // The moderator is only stored here; lookups such as getUserName and processAdvisory
            // go through ctx.getModerator instead.
            moderator = this.context.getModerator();

            // audit queue names are derived from the service name
            auditQueueName = this.context.getName() + ".Audit";
            // All three audit queue names must be set before initializeSystemTablesAndAccessors,
            // which creates any of them that are missing and checks the main and SQL audit queues.
            sqlAuditQueueName = this.context.getName() + ".SQLAudit";
            userOperationAuditQueueName = this.context.getName() + ".UserAudit";

            //Initialize required tables and obtain accessors for all needed queues
            initializeSystemTablesAndAccessors();

            //get json serializer each time when doInit called
            jsonSerializer = HTTPUtils.getJsonSerializerForFabric();

        } catch (Exception error) {
            // The cause's stack and type are not kept, only its message.
            throw new ServiceFrameworkException(6065, error.getMessage());
        }
    }

    /**
     * Closes the three accessors this class opened and then the connection. The workers' own
     * accessors are closed by their doStop methods, and a FabricConnectionException from any close
     * is logged, which skips the closes after it.
     */
    public void destroy() {
        try {
            //closing all accessors
            if (tspaceAccessor != null)
                tspaceAccessor.close();
            // The notifications accessor is closed separately, because it was opened as its own
            // accessor on the same table space.
            if (tspaceAccessorForNotifications != null)
                tspaceAccessorForNotifications.close();

            if (qspaceAccessor != null)
                qspaceAccessor.close();

            //closing fabric connection
            if (connection != null)
                connection.close();


        } catch (FabricConnectionException e) {
            // Logged with a stack trace; destroy itself never throws this exception.
            Trace.logException(this, e, true);
        }
    }


    /**
     * Each of the three steps has its own try block, so a failure to create one worker does not
     * keep the other worker or the notification consumers from starting.
     */
    public void start() {
        ctx.logDebug("Starting RS Agent "+ thisNode +" heartbeat threads.");

        try {
            ctx.logDebug("Starting service state check heartbeat thread.");
            // The constructor opens the worker's own table space accessor, so a failed open leaves
            // serviceStateCheckWorker null and only this error is logged.
            serviceStateCheckWorker = new ServiceStateCheckWorker("ServiceStateCheckThread", "Checks the state of all services and updates service table", serviceStateCheckInterval);
            serviceStateCheckWorker.start();
        }
        catch (Exception e) {
            ctx.logError("Unable to set " + serviceStateCheckInterval + " timeout for ServiceStateCheckThread.");
        }

        try {
            // Senders for process queue state changes and agent registration
            processQueueStateChangeSender = new ProcessQueueStateChangeSender();
            redSquareAgentRegisterSender = new RedSquareAgentRegisterSender();

            ctx.logDebug("Starting agent heartbeat thread.");
            // Runs every agentStateCheckInterval ms; each run reports process and agent states
            // and, when flagged, the process list change.
            agentRegisterNotificationWorker = new AgentRegisterNotificationWorker("AgentRegistrationsAndProcessNotifications", "Send agent state each time interval, send processes state every time interval", agentStateCheckInterval);
            agentRegisterNotificationWorker.start();
        }
        catch (Exception e) {
            ctx.logError("Unable to set " + agentStateCheckInterval + " timeout for AgentRegisterNotifictionWorker.");
        }

        try {
            ctx.logDebug("Opening listeners for registered notifications...");
            // Only the group consumer is built here. Individual consumers are created later, by
            // Create or Edit notification actions, for ids the group listener does not hold.
            startGroupNotificationsConsumer();
        } catch (Exception e) {
            ctx.logError("Unable to open listeners for notifications. " + e.getMessage());
        }
    }

    /**
     * Consumers are stopped before the workers. The agent worker's doStop raises a forced STOPPED
     * registration before closing its accessors, and the one second pause comes after both workers
     * were asked to stop.
     */
    public void stop() {

        ctx.logDebug("Stopping notifications listeners...");
        try {
            // The group consumer is stopped first, which also clears groupNotificationsListener; a
            // failure here skips stopNotificationConsumers, because both calls share one try
            // block.
            stopGroupNotificationsConsumer();
            stopNotificationConsumers();
        } catch (Exception e) {
            Trace.logException(this, e, false);
        }

        ctx.logDebug("Stopping RS Agent heartbeat threads.");

        if (serviceStateCheckWorker != null) {
            serviceStateCheckWorker.stop();
            serviceStateCheckWorker = null;
        }

        if (agentRegisterNotificationWorker != null) {
            agentRegisterNotificationWorker.stop();
            agentRegisterNotificationWorker = null;
        }

        try {
            // If the pause is interrupted, the interrupt flag is restored instead of being
            // cleared, so callers further up can still see it.
            Thread.sleep(1000);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        ctx.logDebug("RS Agent heartbeat threads stopped.");
    }

    /**
     * The event must be a DataEvent whose data is a RedSquareRequestWrapper; any other event type
     * throws from getDataFromImmutable, and other data fails the cast. Handler exceptions
     * propagate to the caller. An unknown id only logs an error and yields a wrapper around a null
     * result.
     */
    public RedSquareResponseWrapper dispatchRequest(ImmutableEventDatagram event) throws Exception {
        Object result = null;
        RedSquareRequestWrapper wrapper = (RedSquareRequestWrapper) getDataFromImmutable(event);

        if (wrapper == null) {
            throw new Exception("Null data in redsquare request.");
        } else if (wrapper.getId() == null) {
            throw new Exception("Null id in redsquare request data.");
        } else {
            // The match is exact and case-sensitive, so ids such as
            // event.redsquare.getServicesRequest must keep their lowercase "get".
            switch (wrapper.getId()) {
                case "event.redsquare.CreateQueueRequest":
                    result = createQueue(wrapper.getJsondata(), getUserName(event));
                    break;
                case "event.redsquare.UpdateQueueConsumerRequest":
                    result = updateQueueConsumer(wrapper.getJsondata());
                    break;
                case "event.redsquare.RemoveRecipientRequest":
                    result = removeRecipient(wrapper.getJsondata());
                    break;
                case "event.redsquare.DropQueueRequest":
                    result = dropQueue(wrapper.getJsondata(), getUserName(event));
                    break;
                case "event.redsquare.CreateRecipientRequest":
                    result = createRecipient(wrapper.getJsondata());
                    break;
                case "event.redsquare.SuspendProcessQueueRequest":
                    result = suspendQueue(wrapper.getJsondata());
                    break;
                case "event.redsquare.ResumeProcessQueueRequest":
                    result = resumeQueue(wrapper.getJsondata());
                    break;
                case "event.redsquare.PurgeProcessQueueRequest":
                    result = purgeQueue(wrapper.getJsondata());
                    break;
                case "event.redsquare.RemoveProcessTypeRequest":
                    result = removeProcessType(wrapper.getJsondata(), getUserName(event));
                    break;
                case "event.redsquare.ProcessMessageRequest":
                    result = getProcessMessage(wrapper.getJsondata());
                    break;
                case "event.redsquare.ProcessMessagePayloadRequest":
                    result = getProcessMessagePayload(wrapper.getJsondata());
                    break;
                case "event.redsquare.RemoveProcessRequest":
                    result = removeProcess(wrapper.getJsondata(), getUserName(event));
                    break;
                case "event.redsquare.DiscardProcessRequest":
                    result = discardProcess(wrapper.getJsondata());
                    break;
                case "event.redsquare.RetryProcessRequest":
                    result = retryProcess(wrapper.getJsondata());
                    break;
                case "event.redsquare.ReofferProcessRequest":
                    result = reofferProcess(wrapper.getJsondata());
                    break;
                case "event.redsquare.ProcessPropertiesRequest":
                    result = getProcessProperties(wrapper.getJsondata());
                    break;
                case "event.redsquare.ProcessStatisticsRequest":
                    result = getProcessStatistics(wrapper.getJsondata());
                    break;
                case "event.redsquare.ProcessListRequest":
                    result = getProcessesList(wrapper.getJsondata());
                    break;
                case "event.redsquare.AuditStepRequest":
                    result = getDetailedAudit(wrapper.getJsondata());
                    break;
                case "event.redsquare.ProcessAuditRequest":
                    result = getProcessesAuditInfo(wrapper.getJsondata());
                    break;
                case "event.redsquare.getServicesRequest":
                    result = getServices(wrapper.getJsondata());
                    break;
                case "event.redsquare.ProcessProvisionRequest":
                    // Provisioning takes no JSON; only the requesting user's name, derived from
                    // the event source, is passed on for the progress events.
                    result = doProvision(getUserName(event));
                    break;
                case "event.redsquare.getServiceGroupsRequest":
                    result = getServiceGroups(wrapper.getJsondata());
                    break;
                case "event.redsquare.ProcessInstallRequest":
                    result = installAgent(wrapper.getJsondata(), getUserName(event));
                    break;
                case "event.redsquare.DeployProcessRequest":
                    result = deployProcess(wrapper.getJsondata(), getUserName(event));
                    break;
                case "event.redsquare.UndeployProcessRequest":
                    result = unDeployProcess(wrapper.getJsondata(), getUserName(event));
                    break;
                case "event.redsquare.logSubscriptionRequest":
                    result = logsSubscriptionHandler(wrapper.getJsondata());
                    break;
                case "event.redsquare.errorLogsRequest":
                    result = getLatestLogs(wrapper.getJsondata());
                    break;
                case "event.redsquare.EventListRequest":
                    result = getEventsList(wrapper.getJsondata());
                    break;
                case "event.redsquare.ProcessConfigurationCreate":
                    result = createProcessConfiguration(wrapper.getJsondata(), getUserName(event));
                    break;
                case "event.redsquare.ProcessConfigurationUpdate":
                    result = updateProcessConfigurationObject(wrapper.getJsondata());
                    break;
                case "event.redsquare.ProcessConfigurationRequest":
                    result = getProcessConfigurationObject(wrapper.getJsondata());
                    break;
                case "event.redsquare.NotificationActionRequest":
                    result = doNotificationConfigAction(wrapper.getJsondata());
                    break;
                case "event.redsquare.NotificationConfigurationRequest":
                    result = getNotificationConfigList(wrapper.getJsondata());
                    break;
                case "event.redsquare.ListDataspacesRequest":
                    result = listDataspaces(wrapper.getJsondata());
                    break;
                case "event.redsquare.ListUserFunctionsRequest":
                    result = listUserFunctions(wrapper.getJsondata());
                    break;
                case "event.redsquare.CallUserFunction":
                    result = callUserFunction(wrapper.getJsondata());
                    break;
                case "event.redsquare.InvokeQueryRequest":
                    result = invokeQuery(wrapper.getJsondata());
                    break;
                default:
                    // No exception is thrown here, so the caller receives a
                    // RedSquareResponseWrapper whose result is null.
                    ctx.logError("Unknown redsquare request id:" + wrapper.getId());
            }
        }
        return new RedSquareResponseWrapper(result);
    }

    /**
     * The cast is unchecked; a JSON body that does not fit clazz fails inside the serializer with
     * a SerializerException.
     */
    private <T> T deserialize(String jsondata, Class<T> clazz) throws SerializerException {
        return (T) jsonSerializer.deserialize(clazz, jsondata);
    }

    // doubles single quotes so the value stays inside a quoted string literal
    private static String escapeLiteral(String value) {
        // A null value stays null, and concatenated into a statement it then appears as the text
        // null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Flow: progress start, map the queue type to AUDIT or PROCESS, run a CREATE statement on the
     * queue space, and for process queues make sure the trigger prototype exists and add an update
     * trigger. Finally CONSTRAINT_EVENT in rs$ProcessConfiguration is set for the process name,
     * which is the queue name up to its first dot.
     */
    public RedSquareOperationResponse createQueue(String jsondata, String userName) throws Exception {
        CreateQueueRequest request = deserialize(jsondata, CreateQueueRequest.class);

        //send notification
        sendOperationStateEvent(new ProgressNotification(CREATE_QUEUE_FIRST_OPERATION_NAME,
                "createQueueBeginDataBaseUpdate", "Starting queue creation...", "OK", userName));
        //create response
        RedSquareOperationResponse response = new RedSquareOperationResponse();

        sendOperationStateEvent(new ProgressNotification("createQueueBeginDataBaseUpdate", "createQueueBeginDataBaseUpdate", "Updating queue configuration...", "RUNNING", userName));

        String queueType;

        // Only the two enum values shown are accepted; a null queue type throws
        // NullPointerException from this switch before any statement is run.
        switch (request.getQueueType()) {
            case AUDIT_QUEUE:
                queueType = "AUDIT";
                break;

            case PROCESS_QUEUE:
                queueType = "PROCESS";
                break;

            default:
                Trace.logDebug(this, "Unknown queue type " + request.getQueueType() + " specified.");
                response.setErrorMessage("Unable to create queue.");
                response.setAdditionalMessage("Unknown queue type " + request.getQueueType() + " specified.");
                response.setSuccess(false);
                sendOperationStateEvent(new ProgressNotification("createQueueBeginDataBaseUpdate", "", "Unknown Queue Type. Queue Creation Failed!", "NOK", userName));
                return response;

        }

        // For queue Orders.Process constrained by event.order this builds CREATE PERSISTENT
        // PROCESS QUEUE "Orders.Process" CONSTRAINED BY "event.order" CONSUMER, with escape
        // wrapping each name in double quotes.
        String req = "CREATE PERSISTENT " + queueType + " QUEUE " + escape(request.getQueueName()) + " CONSTRAINED BY " + escape(request.getEventId()) + " CONSUMER";

        if (request.getQueueType() == QueueType.PROCESS_QUEUE) {
            // Poller options are appended only for process queues, for example " max attempts 3
            // offer interval 0 recipient timeout 3000 suspend on fail true parallel degree 1".
            req += " max attempts " + request.getDeliveryAttempts() + " offer interval " + request.getOfferInterval() +
                    " recipient timeout " + request.getTimeout() + " suspend on fail " + request.isSuspendOnFailure() + " parallel degree " + request.getNumberOfConsumers();
        }

        // The split takes a regular expression, so the dot is escaped; Orders.Process gives
        // Orders, and a name without a dot is kept whole.
        String queueName = request.getQueueName().split("\\.")[0];

        SLResponse slResponse = qspaceAccessor.invokeLanguageRequest(req);

        // A null response counts as a failed creation, the same as a response that is not OK.
        if (slResponse != null && slResponse.isOK()) {
            if (request.getQueueType() == QueueType.PROCESS_QUEUE) {
                try {
                    // A failure to check or add the prototype is logged only; the trigger is still
                    // created and the method goes on.
                    if (!PrototypeFactory.existsPrototype(PROCESS_INSTANCE_CHANGE_EVENT_FOR_TRIGGER_EVENT_ID))
                    {
                        Trace.logDebug(this, PROCESS_INSTANCE_CHANGE_EVENT_FOR_TRIGGER_EVENT_ID + " event does not exist. Adding.");
                        addProcessStateChangePrototype(PROCESS_INSTANCE_CHANGE_EVENT_FOR_TRIGGER_EVENT_ID);
                        Trace.logDebug(this, PROCESS_INSTANCE_CHANGE_EVENT_FOR_TRIGGER_EVENT_ID + " added");
                    }
                } catch (Exception e) {
                    Trace.logError(this, "Can not create prototype for " + PROCESS_INSTANCE_CHANGE_EVENT_FOR_TRIGGER_EVENT_ID);
                    Trace.logException(this, e, true);
                }


                // trigger that raises the instance change event on every update of the queue
                String createEventTriggerRequest = "create event trigger \"InstanceChangeTrigger\" on [" + request.getQueueName().replace("]", "]]") + "] on update as { raise event this.getCurrentEvent() on [" + PROCESS_INSTANCE_CHANGE_EVENT_FOR_TRIGGER_EVENT_ID + "]; }";
                // A closing bracket in the queue name is doubled inside the [ ] quoting. A failed
                // trigger is only logged, so the queue stays created and the operation continues.
                SLResponse triggerResponse = qspaceAccessor.invokeLanguageRequest(createEventTriggerRequest);

                printSLResponseIfError("Unable to create trigger for " + request.getQueueName() + " of " + request.getQueueType() + " type, request: " + createEventTriggerRequest, triggerResponse );

            }

            sendOperationStateEvent(new ProgressNotification("createQueueBeginDataBaseUpdate", "", "Updating Process Queue configuration...", "OK", userName));

            //now we need to update table with <process name> - <event name> mapping
            String command = "UPDATE \""+PROCESS_CONFIGURATION_TABLE_NAME+"\" SET CONSTRAINT_EVENT='"+escapeLiteral(request.getEventId())+"' WHERE PROCESS_NAME='"+escapeLiteral(queueName)+"'";
            // A failed update of the configuration table is logged only. On this path no field of
            // response is set, so it carries whatever defaults RedSquareOperationResponse has.
            SLResponse slTableUpdateResponse = tspaceAccessor.invokeLanguageRequest(command);
            printSLResponseIfError("Unable to update configuration table!", slTableUpdateResponse);

        } else {
            // The returned response gets fixed texts, while the detailed cause from
            // getSLResponseError goes into the log and the NOK progress event.
            printSLResponseIfError("Unable to create collection " + request.getQueueName() + " of " + request.getQueueType() + " type.", slResponse);
            response.setErrorMessage("Unable to create queue");
            response.setAdditionalMessage("Unable to create queue");
            response.setSuccess(false);
            sendOperationStateEvent(new ProgressNotification("createQueueBeginDataBaseUpdate", "", "Unable to create " + request.getQueueName() + " of " + request.getQueueType() + " type. Cause: " + getSLResponseError(slResponse), "NOK", userName));
            return response;
        }

        return response;
    }



    /**
     * 1024 * 1024 * 10 = 10,485,760 characters. purgeAuditQueues(List) runs a delete as soon as
     * the IN list it builds grows past this length, then starts a new list.
     */
    private static final long MAX_MESSAGE_SIZE_TO_PURGE = 1024 * 1024 * 10;




    /**
     * The body reuses CreateQueueRequest. The parallel degree is changed only when it differs,
     * because that needs a stop, a set and a start; the poller settings are set on every call. For
     * example, current degree 2 and requested 4 restarts the queue, while 2 and 2 only updates the
     * poller.
     */
    public RedSquareOperationResponse updateQueueConsumer(String jsondata) throws Exception {
        CreateQueueRequest request = deserialize(jsondata, CreateQueueRequest.class);

        ProcessQueue processQueue = null;
        try {
            // getProcessQueue throws when the lookup returns null, and a collection that is not a
            // ProcessQueue fails the cast there; both cases end in this error response.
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
            // An exception from stop, setParallelDegree, start or setPollerConfiguration all land
            // here under the same message, with the cause in AdditionalMessage.
            return buildErrorResponse("Failed to update process queue offer rules.", exception, request.getQueueName());
        }

        // Only the process type is set on success; success and messages keep the response
        // defaults.
        RedSquareOperationResponse response = new RedSquareOperationResponse();
        response.setProcessType(request.getQueueName());
        return response;
    }

    public RedSquareOperationResponse removeRecipient(String jsondata)
            throws FabricComponentAccessorException, SerializerException {
        // Only the recipient name and queue name are read from the body.
        RecipientRemovalRequest request = deserialize(jsondata, RecipientRemovalRequest.class);
        RedSquareOperationResponse response = new RedSquareOperationResponse();

        // Both names are double-quoted by escape, for example DROP RECIPIENT "r1" ON
        // "Orders.Process".
        String req = "DROP RECIPIENT " + escape(request.getName()) + " ON " + escape(request.getQueueName());
        Trace.logDebug(this, req);

        SLResponse slResponse = qspaceAccessor.invokeLanguageRequest(req);
        // A null response and a non-OK response are both reported as failures; the cause text
        // comes from getSLResponseError and is null for a null response.
        if (slResponse == null || !slResponse.isOK()) {
            printSLResponseIfError("Unable drop recipient.", slResponse);
            response.setErrorMessage("Unable to remove recipient");
            response.setAdditionalMessage("Unable to remove recipient: " + getSLResponseError(slResponse));
            response.setSuccess(false);
            return response;
        }
        response.setAdditionalMessage("Recipient " + request.getName() + " has been removed from " + request.getQueueName());

        return response;
    }

    /**
     * With isRecreate the old recipient is dropped first. A failed drop only records messages and
     * does not stop the creation; if creation then succeeds, AdditionalMessage is overwritten but
     * the ErrorMessage from the drop remains.
     */
    public RedSquareOperationResponse createRecipient(String jsondata)
            throws FabricComponentAccessorException, SerializerException {

        RecipientCreationRequest request = deserialize(jsondata, RecipientCreationRequest.class);
        RedSquareOperationResponse response = new RedSquareOperationResponse();

        if (request.isRecreate()) {
            String req = "DROP RECIPIENT " + escape(request.getName()) + " ON " + escape(request.getQueueName());
            SLResponse slResponse = qspaceAccessor.invokeLanguageRequest(req);
            if (slResponse == null || !slResponse.isOK()) {
                response.setErrorMessage("Unable to remove recipient");
                response.setAdditionalMessage("Unable to remove recipient: " + getSLResponseError(slResponse));
            }
        }
        // For an uncertified recipient this gives "CREATE  RECIPIENT" with two spaces, because the
        // empty string stands where CERTIFIED would be.
        String req = "CREATE " + (request.isCertified() ? "CERTIFIED" : "") + " RECIPIENT " + escape(request.getName()) + " ON QUEUE " + escape(request.getQueueName());
        if (request.getRoutingRules() != null && request.getRoutingRules().length() > 0) {
            // The routing rules are inserted as given between WHEN ( and ), and only when
            // non-empty.
            req += " WHEN (" + request.getRoutingRules() + ") ";
        }
        // The recipient raises the event on the given id, double-quoted by escape.
        req += " RAISE EVENT ON " + escape(request.getEventID());

        SLResponse slResponse = qspaceAccessor.invokeLanguageRequest(req);
        if (slResponse == null || !slResponse.isOK()) {
            printSLResponseIfError("Unable to create recipient.", slResponse);
            // Messages prefer the exception's message, then the response text, then a fixed
            // "unknown error" text.
            if (slResponse != null && slResponse.getException() != null && slResponse.getException().getMessage() != null) {
                response.setErrorMessage("Unable to create recipient " + slResponse.getException().getMessage());
                response.setAdditionalMessage("Unable to create recipient! " + slResponse.getException().getMessage());
            } else if (slResponse != null && slResponse.getText() != null) {
                response.setErrorMessage("Unable to create recipient " + slResponse.getText());
                response.setAdditionalMessage("Unable to create recipient! " + slResponse.getText());
            } else {
                response.setErrorMessage("Unable to create recipient: unknown error.");
                response.setAdditionalMessage("Unable to create recipient: unknown error.");
            }

            response.setSuccess(false);
            return response;
        }

        // The message tells a plain creation apart from a recreation, even though both ran the
        // same CREATE statement.
        if (!request.isRecreate()) {
            response.setAdditionalMessage("Recipient has been created!");
        } else {
            response.setAdditionalMessage("Recipient definition has been updated!");
        }
        return response;
    }

    /**
     * Progress start, then DROP COLLECTION on the queue space, then CONSTRAINT_EVENT in
     * rs$ProcessConfiguration is cleared to an empty string for the process name. The drop decides
     * success, while a failed table update is only logged.
     */
    public RedSquareOperationResponse dropQueue(String jsondata, String userName)
            throws FabricComponentAccessorException, SerializerException {

        DropQueueRequest request = deserialize(jsondata, DropQueueRequest.class);

        sendOperationStateEvent(new ProgressNotification(
                DROP_QUEUE_FIRST_OPERATION_NAME,
                "dropQueueBeginDataBaseUpdate",
                "Starting queue removing...",
                "OK",
                userName
        ));

        RedSquareOperationResponse response = new RedSquareOperationResponse();
        // Success is set to true first and reset only if the DROP fails.
        response.setSuccess(true);

        sendOperationStateEvent(new ProgressNotification(
                "dropQueueBeginDataBaseUpdate",
                "dropQueueBeginDataBaseUpdate",
                "Updating queue configuration...",
                "RUNNING",
                userName
        ));

        // The whole queue name, including any .Process suffix, is dropped as one collection.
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

        // As in createQueue, the configuration row is matched by the queue name up to its first
        // dot.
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
        // Only logged; the response already reports the queue as dropped.
        printSLResponseIfError("Unable to update configuration table!", slTableUpdateResponse);

        return response;
    }

    /**
     * The queue name is the process type plus processQueueSuffix, for example Orders plus .Process
     * gives Orders.Process.
     */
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
            // Any exception from suspend becomes a failed response carrying the exception message,
            // rather than propagating.
            processQueue.suspend();
        } catch (Exception exception) {
            return buildErrorResponse("Failed to suspend process queue.", exception, process.getProcessType());
        }

        RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
        opResponse.setProcessType(process.getProcessType());
        opResponse.setAdditionalMessage("Queue of " + process.getProcessType() + " has been suspended.");

        return opResponse;
    }

    /**
     * Same lookup as suspendQueue; only the call on the queue and the message differ.
     */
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

    /**
     * The process ids are read before the purge, so the audit rows of those processes can still be
     * found once the queue is emptied. A failure to read ids stops the method before anything is
     * purged.
     */
    public RedSquareOperationResponse purgeQueue(String jsondata) throws com.alvitra.repository.cache.IllegalStateException, FabricComponentAccessorException, SerializerException, DataspaceComponentException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);

        List<String> processesList = new ArrayList<String>();
        try {
            processesList = getProcessIds(process);
        } catch (Exception exception) {
            return buildErrorResponse("Failed to get process ids.", exception, process.getProcessType());
        }

        try {
            // The purge goes through executeQuery as a plain statement on the double-quoted queue
            // name.
            qspaceAccessor.executeQuery("purge queue " + escape(getProcessQueueName(process)));
        } catch (Exception exception) {
            return buildErrorResponse("Failed to purge process queue.", exception, process.getProcessType());
        }

        // Errors while deleting audit rows are logged per queue and do not change the success of
        // this response.
        purgeAuditQueues(processesList);

        RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
        opResponse.setProcessType(process.getProcessType());
        opResponse.setAdditionalMessage("Queue of " + process.getProcessType() + " has been purged.");

        return opResponse;
    }

    /**
     * The previous fetch size is put back in the finally block, so the 10000 used for this scan
     * does not stay on the shared queue space accessor, even when the query throws.
     */
    private List<String> getProcessIds(ProcessIdentifier process) throws Exception {
        List<String> processesList = new ArrayList<>();
        int oldFetchSize = qspaceAccessor.getFetchSize();
        try {
            qspaceAccessor.setFetchSize(10000);
            RowSet rowSet = qspaceAccessor.executeQuery("select ProcessId from " + escape(getProcessQueueName(process)));
            while (rowSet.next()) {
                // The first column, ProcessId, of every row is collected; duplicates are kept as
                // they come.
                processesList.add(rowSet.getString(1));
            }
        } finally {
            qspaceAccessor.setFetchSize(oldFetchSize);
        }
        return processesList;
    }

    /**
     * Builds a quoted IN list from the ids with single quotes doubled, for example ids a and b
     * give ('a','b'. The closing parenthesis is added by the StringBuilder overload.
     */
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

            // Once the list passes MAX_MESSAGE_SIZE_TO_PURGE characters, it is purged and a fresh
            // builder is started, so very long id lists become several deletes.
            if (builder.length() > MAX_MESSAGE_SIZE_TO_PURGE) {
                purgeAuditQueues(builder);
                builder = new StringBuilder();
            }
        }

        // Flushes the remainder; for an empty id list the builder is empty and nothing is deleted.
        purgeAuditQueues(builder);
    }

    private void purgeAuditQueues(StringBuilder builder) {
        if (builder.length() == 0) {
            /*Can't purge empty values!*/
            return;
        }

        // Closes the IN list; the same text is then used against all three audit queues.
        builder.append(")");
        String inValuesValue = builder.toString();

        purgeAuditQueue(inValuesValue, auditQueueName);
        purgeAuditQueue(inValuesValue, sqlAuditQueueName);
        purgeAuditQueue(inValuesValue, userOperationAuditQueueName);
    }

    /**
     * Deletes audit rows whose CorrelationId is in the given list. Only
     * DataspaceComponentException is caught and logged; any other runtime exception reaches the
     * caller.
     */
    private void purgeAuditQueue(String inValuesValue, String queueName) {
        try {
            qspaceAccessor.executeQuery("delete from " + escape(queueName) + " where CorrelationId in " + inValuesValue);
        } catch (DataspaceComponentException exception) {
            ctx.logError("Failed to delete from '" + queueName + "'. Cause: " + exception.getMessage());
        }
    }

    private static String literal(String value) {
        // Overload for String arguments: null stays null, while the Object overload further down
        // turns null into the text "null". Calls whose argument is statically a String resolve to
        // this one.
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

        // If the queue is missing, shown by a message containing "not found: " and the queue name,
        // only the configuration row is removed. Any other failure to read process ids ends with
        // an error response before anything changes.
        ProcessIdentifier request = deserialize(jsondata, ProcessIdentifier.class);
        RedSquareOperationResponse opResponse = new RedSquareOperationResponse();

        //check if DB queue exist, and get process id from running queue
        boolean processQueueExists = true;
        List<String> processesList = new ArrayList<String>();
        try {
            processesList = getProcessIds(request);
        } catch (Exception exception) {
            // A null exception message counts as a real failure, not as a missing queue.
            if (exception.getMessage() != null &&
                    exception.getMessage().contains("not found: " + getProcessQueueName(request))) {
                // we can continue process queue removal from configuration
                processQueueExists = false;
            } else {
                sendOperationStateEvent(new ProgressNotification(
                        REMOVE_PROCESS_TYPE_FIRST_OPERATION_NAME,
                        "",
                        "Getting process ids...",
                        "NOK",
                        userName
                ));
                return buildErrorResponse("Failed to get process ids.", exception, request.getProcessType());
            }
        }

        // The queue is dropped before the audit purge, and the purge uses the ids collected before
        // the drop.
        if (processQueueExists) {
            sendOperationStateEvent(new ProgressNotification(
                    REMOVE_PROCESS_TYPE_FIRST_OPERATION_NAME,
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
            // If the drop fails, the method returns before the audit purge and before the
            // configuration row is touched.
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
            // Runs before the configuration row is deleted, so audit rows are gone even if that
            // delete then fails.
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
                    REMOVE_PROCESS_TYPE_FIRST_OPERATION_NAME,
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

        // Only when the DELETE succeeds is DELETED sent. The sender then removes the process from
        // its state cache, so any later state for that name is sent at once.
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
            // No detail from the response is put in opResponse here; only success=false and the
            // NOK progress step.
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

    /**
     * Two queries are made: the queue row for the process id gives the metadata and SeqId, and
     * QUERY EVENT by that SeqId gives the stored event XML. The result has one row per field, each
     * holding a caption, a widget kind and a value.
     */
    public RedSquareRowSet getProcessMessage(String jsondata)
            throws IAbstractExceptionEvent, SQLException, FabricException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);

        SLResponse response =
                qspaceAccessor.invokeLanguageRequest("select SeqId,Created,EventGroupId,EventKey,ProcessId,State,Acknowledged from " +
                        escape(process.getProcessType() + processQueueSuffix) +
                        " where ProcessId='" + literal(process.getProcessId()) + "'");

        RedSquareRowSet result = new RedSquareRowSet(3, 30);

        if (response == null || !response.isOK() || response.getRowSet() == null) {
            printSLResponseIfError("Unable to extract process message from the specified '" + escape(process.getProcessType() + processQueueSuffix) + "' process queue.", response);
            // A failed query still returns a row set, with a single "Error" row, while no matching
            // row returns null.
            result.addRow(new Object[]{"Error", "error", process.getProcessId() + " process isn't found in " + process.getProcessType()});
            return result;
        }
        RowSet rowSet = response.getRowSet();

        // Only the first row for the process id is used.
        if (!rowSet.first()) {
            Trace.logDebug(this, "Unable to get request message for '" + process.getProcessId() + "' process.");
            return null;
        }

        // toString assumes SeqId and State are present; the other columns may be null and are
        // handled below.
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
        // The SeqId is placed in double quotes as the event reference for QUERY EVENT.
        response = qspaceAccessor.invokeLanguageRequest("QUERY EVENT \"" + seqId + "\" FROM " + escape(process.getProcessType() + processQueueSuffix));
        // printSLResponseIfError is false when the response is OK and when it is null, so this
        // block runs in both cases.
        if (!printSLResponseIfError("Unable to extract process message from the specified '" + processQueueSuffix + "' process queue.", response)) {
            response.getRowSet().first();
            String xmlData = (String) response.getRowSet().getObject(1);
            // The stored event XML is turned back into a datagram by the RedSquareAgentSerializer
            // built in doInit.
            ImmutableEventDatagram event = (ImmutableEventDatagram) serializer.deserialize("event", xmlData);
            if (event != null) {
                eventId = event.getEventId();
            }

            String payload = getSerializedPayload(event);
            if (payload != null) {
                // The size is the length of the serialized payload string; it stays -1 when no
                // payload text was produced.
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
        // A payload string of 120 characters shows as "120 bytes", and -1 shows as "undefined".
        result.addRow(new Object[]{"Payload Size", "textfield", (payloadSize == -1 ? "undefined" : (payloadSize + " bytes"))});

        result.compact();
        result.setTargetProcessType(process.getProcessType());
        result.setTargetProcessId(process.getProcessId());

        return result;
    }


    /**
     * Same two-step lookup as getProcessMessage, but only one row is produced, holding the payload
     * in a textarea.
     */
    public RedSquareRowSet getProcessMessagePayload(String jsondata)
            throws IAbstractExceptionEvent, SQLException, FabricException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);

        RedSquareRowSet result = new RedSquareRowSet(3, 1);
        SLResponse response =
                qspaceAccessor.invokeLanguageRequest("select SeqId from " + escape(process.getProcessType() + processQueueSuffix) + " where ProcessId='" + literal(process.getProcessId()) + "'");

        if (response == null || !response.isOK() || response.getRowSet() == null) {
            printSLResponseIfError("Unable to extract process message from the specified '" + escape(process.getProcessType() + processQueueSuffix) + "' process queue.", response);
            result.addRow(new Object[]{"Error", "error", process.getProcessId() + " process isn't found in " + process.getProcessType()});
            return result;
        }
        RowSet rowSet = response.getRowSet();

        // No matching process returns null here, while a failed query above returns an "Error"
        // row.
        if (!rowSet.first()) {
            Trace.logError(this, "Unable to get request message for '" + process.getProcessId() + "' process.");
            return null;
        }

        String seqId = rowSet.getObject("SeqId").toString();

        // Getting request event data
        response = qspaceAccessor.invokeLanguageRequest("QUERY EVENT \"" + seqId + "\" FROM " + escape(process.getProcessType() + processQueueSuffix));

        // A null, failed or empty QUERY EVENT result returns null; next() is used because the new
        // row set is positioned before its first row.
        if (response == null || !response.isOK() || response.getRowSet() == null || !response.getRowSet().next()) {
            printSLResponseIfError("Unable to extract process message from the specified '" + processQueueSuffix + "' process queue.", response);
            return null;
        }

        String xmlData = (String) response.getRowSet().getObject(1);
        ImmutableEventDatagram event = (ImmutableEventDatagram) serializer.deserialize("event", xmlData);
        // Only EventDatagram instances give a payload row; any other deserialized type is logged
        // and yields null.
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



    /**
     * Runs RETRY PROCESS, raises the user audit event and notification, then RESUME QUEUE. Only
     * the resume decides success, and a failed audit send is logged without changing the result.
     */
    public RedSquareOperationResponse retryProcess(String jsondata) throws com.alvitra.repository.cache.IllegalStateException,
            FabricComponentAccessorException, SerializerException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);
        // retry the process
        String operation = "RETRY PROCESS " + escape(process.getProcessId()) + " ON "
                + escape((process.getProcessType() + this.processQueueSuffix));
        SLResponse response = this.qspaceAccessor.invokeLanguageRequest(operation);
        if ((response == null) || !response.isOK()) {
            printSLResponseIfError("Unable to retry process '" + process.getProcessId()
                    + "' on the specified '" + process.getProcessType()
                    + this.processQueueSuffix + "' process queue.", response);
            return processFailedOperation(response, process.getProcessId());
        }
        // send audit events
        try {
            // The action word is placed into the audit text, for example "User u1 retried P-7.".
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

    /**
     * Like retryProcess but with REOFFER PROCESS, and without resuming the queue afterwards.
     */
    public RedSquareOperationResponse reofferProcess(String jsondata) throws com.alvitra.repository.cache.IllegalStateException,
            FabricComponentAccessorException, SerializerException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);
        // reoffer the process
        String operation = "REOFFER PROCESS " + escape(process.getProcessId()) + " ON "
                + escape((process.getProcessType() + this.processQueueSuffix));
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

    /**
     * DISCARD PROCESS, then audit and notification, then RESUME QUEUE; the response reports
     * success only when the resume succeeds.
     */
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

    /**
     * Deletes with bound parameters, skipping an entry whose State is LOCKED_FOR_OFFER. When
     * nothing was deleted, the entry's state is read to choose the message: locked, another state
     * (try again), or not found.
     */
    public RedSquareOperationResponse removeProcess(String jsondata, String userName) throws com.alvitra.repository.cache.IllegalStateException,
            FabricComponentAccessorException, SerializerException, SQLException {
        ProcessIdentifier process = deserialize(jsondata, ProcessIdentifier.class);
        try {
            RowSet rowSet = this.qspaceAccessor.executeQuery("delete from " +
                    escape(process.getProcessType() + this.processQueueSuffix) +
                    " where ProcessId=? and State <> ?", new Object[]{process.getProcessId(), ProcessState.LOCKED_FOR_OFFER.name()});
            // The delete is expected to return a row whose first column is the number of rows
            // removed; no row at all is treated as failure.
            if (!rowSet.next()) {
                return processFailedOperation("Failed to remove process.", process.getProcessId());
            }
            // 0 rows deleted means the process was missing or locked for offer, which the select
            // below tells apart.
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
                return processFailedOperation(process.getProcessId() + " process isn't found in " + process.getProcessType(), process.getProcessId());
            }
        } catch (Exception exception) {
            String error = "Failed to delete process '" + process.getProcessId() + "' from the specified '" + process.getProcessType() +
                    this.processQueueSuffix + "' process queue.";
            Trace.logError(this, error + " Cause: " + exception.getMessage());
            return processFailedOperation(error, process.getProcessId());
        }
        // send audit events
        try {
            // The comment is set on the request object, so sendUserAuditAndNotification adds it as
            // userComment on the audit event and as the notification details.
            process.setComment("Process Removal.");
            sendUserAuditAndNotification("removed", process);
        } catch (Exception e) {
            Trace.logError(this, "Can not send audit event and notification for process removal." + e.getMessage());
            Trace.logException(this, e, true);
        }
        //start purging the audit queues
        sendOperationStateEvent(new ProgressNotification("purgingAuditQueues", "purgingAuditQueues",
                "Purging audit queues...", "RUNNING", userName));
        // Only the RUNNING progress step for the purge is sent here; the audit rows of this single
        // process id are then deleted from all three audit queues.
        List<String> processesList = new ArrayList<>();
        processesList.add(process.getProcessId());
        this.purgeAuditQueues(processesList);
        RedSquareOperationResponse operationResponse = new RedSquareOperationResponse(process.getProcessId());
        operationResponse.setProcessType(process.getProcessType());
        return operationResponse;
    }

    /**
     * DESCRIBE COLLECTION returns name/value rows. Names are matched ignoring case, numeric values
     * are parsed from their text, and unknown names are skipped. One consumer entry named
     * "consumer" is always added and filled from the poller rows.
     */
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
                // propName is used without a null check, so a row whose first column is null would
                // throw here.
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
                    // The value must already be a Boolean; the other poller values are parsed from
                    // text instead.
                    consumerProperties.setSuspendOnFailure((Boolean) rowSet.getObject(2));
                }
            }
            return processProperties;
        }
        Trace.logDebug(this, "Unable to get queue state for " + process.getProcessType() + this.processQueueSuffix);
        return null;

    }

    /**
     * Every known state is pre-set to 0 so states missing from SHOW QUEUE STATS still appear. For
     * example, stats holding only ENQUEUED 5 yield ENQUEUED=5 and nine other states at 0.
     */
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
                // Rows overwrite the zero defaults, and a state name outside the preset list is
                // added as an extra entry.
                messageStates.put((String) rowSet.getObject(1), ((Number) rowSet.getObject(2)).intValue());
            }
            // The new row set reuses the stats metadata, so its column names and types match the
            // query result; row order follows the HashMap iteration.
            RowSet statesRowSet = new RowSet(rowSet.getRowMetaData());
            for (Map.Entry<String, Integer> entry : messageStates.entrySet()) {
                statesRowSet.addRow(new Object[]{entry.getKey(), entry.getValue()});
            }

            RedSquareRowSet result = RowSetUtils.initFromRowSet(statesRowSet);
            result.setTargetProcessType(process.getProcessType());
            return result;
        }
        Trace.logDebug(this, "Unable to extract statistics for '" + procType + this.processQueueSuffix + "' process queue.");
        return null;
    }

    /**
     * The total is counted with the filter, and then the page is read with the strategy. TOP and
     * WINDOW queries use ORDER BY SeqId DESC and do not apply the filter, while PAGING applies
     * both the filter and the requested order. An invalid filter returns null before any query.
     */
    public ProcessListResponse getProcessesList(String jsondata) throws com.alvitra.repository.cache.IllegalStateException, SQLException, FabricComponentAccessorException, SerializerException {
        ProcessListRequest request = deserialize(jsondata, ProcessListRequest.class);
        String procType = request.getProcessType();
        String sortField = "SeqId";
        String order = "DESC";
        if (request.getOrder() != null) {
            // Anything other than ASC, ignoring case, becomes DESC, so only these two words ever
            // reach the statement.
            order = "ASC".equalsIgnoreCase(request.getOrder()) ? "ASC" : "DESC";
        }
        // The default condition matches every entry with a non-negative SeqId.
        String filter = "SeqId >= 0";
        if (request.getFilter() != null) {
            // only a plain condition is taken: names compared with values, AND, OR, NOT, brackets
            try {
                // The parsed expression is not used; parsing only rejects text that is not a valid
                // selector, and the original text is then wrapped in parentheses.
                SelectorParser.parse(request.getFilter());
            } catch (SelectorFormatException exception) {
                Trace.logError(this, "Invalid process filter. Cause: " + exception.getMessage());
                return null;
            }
            filter = "(" + request.getFilter() + ")";
        }
        // the total number of processes in the collection
        String operation = "select count(SeqId) AS TOTAL from " + escape(procType + this.processQueueSuffix) + " where " + filter;
        SLResponse response = this.qspaceAccessor.invokeLanguageRequest(operation);
        if ((response != null) && response.isOK() && (response.getRowSet() != null)) {
            RowSet countRowSet = response.getRowSet();
            if (!countRowSet.first()) {
                Trace.logDebug(this, "Unable to extract process instances from the specified '" + procType +
                        this.processQueueSuffix + "' process queue.");
                return null;
            }
            // processNumber is the filtered total; it is returned with the page and drives the
            // page count below.
            int processNumber = ((Number) countRowSet.getObject(1)).intValue();
            // the strategy processes are extracted
            if (request.getStrategy() == ProcessesRetrievalStrategy.TOP) {
                // TOP returns the newest ProcessNumber entries by SeqId.
                response = this.qspaceAccessor.invokeLanguageRequest("select top " + request.getProcessNumber() + " ProcessId,State,Created,Acknowledged from " + escape(procType + this.processQueueSuffix) + " ORDER BY SeqId DESC");
            } else if (request.getStrategy() == ProcessesRetrievalStrategy.WINDOW) {
                // WINDOW centres on the smallest SeqId among entries that are LOCKED_FOR_OFFER or
                // ENQUEUED, which is the oldest entry not yet done.
                String middleSeqIdRequest = "(SELECT MIN(SeqId) FROM " + escape(procType + this.processQueueSuffix) + " WHERE State='LOCKED_FOR_OFFER' OR State='ENQUEUED')";
                response = this.qspaceAccessor.invokeLanguageRequest(middleSeqIdRequest);
                int seqId = 0;
                String middleSeqId = "UNKNOWN";
                // No such entry, or a null minimum, leaves "UNKNOWN", which falls back to the TOP
                // query below.
                if (response != null && response.getRowSet() != null && response.getRowSet().first() && response.getRowSet().getObject(1) != null) {
                    middleSeqId = response.getRowSet().getObject(1).toString();
                }
                if (!middleSeqId.isEmpty() && !middleSeqId.equals("UNKNOWN")) {
                    seqId = Integer.parseInt(middleSeqId);
                }
                if (middleSeqId.equals("UNKNOWN")) {
                    response = this.qspaceAccessor.invokeLanguageRequest("select top " + request.getProcessNumber() + " ProcessId,State,Created,Acknowledged from " + escape(procType + this.processQueueSuffix) + " ORDER BY SeqId DESC");
                } else {
                    // Integer division: ProcessNumber 10 gives 5 per side, and 9 gives 4, so an
                    // odd request can fetch at most 8 rows and then takes the TOP fallback further
                    // down.
                    int halfFromProcessNumber = request.getProcessNumber() / 2;
                    // count the entries that come before the middle SeqId
                    boolean queueVeryStart = false;
                    response = this.qspaceAccessor.invokeLanguageRequest("SELECT COUNT(*) FROM " + escape(procType + this.processQueueSuffix) +
                            " WHERE SeqId < " + seqId);
                    if (response != null && response.getRowSet() != null && response.getRowSet().first()) {
                        String entriesCountString = response.getRowSet().getObject(1).toString();
                        int entriesCount = Integer.parseInt(entriesCountString);
                        // When fewer entries than half lie before the middle, for example 2 before
                        // SeqId 3 with ProcessNumber 10, the window takes the first ProcessNumber
                        // entries in ascending order and returns them newest first.
                        if (halfFromProcessNumber > entriesCount) {
                            queueVeryStart = true;
                        }
                    }
                    if (queueVeryStart) {
                        response = this.qspaceAccessor.invokeLanguageRequest("select ProcessId,State,Created,Acknowledged  from (select * from "
                                + escape(procType + this.processQueueSuffix) + " ORDER BY SeqId ASC LIMIT " + request.getProcessNumber()
                                + ") ORDER BY SeqId DESC");
                    } else {
                        // Otherwise up to half the entries at or after the middle and up to half
                        // before it are joined. With middle 100 and ProcessNumber 10, that is the
                        // five SeqIds from 100 upward and the five just below 100, newest first.
                        response = this.qspaceAccessor.invokeLanguageRequest("select ProcessId,State,Created,Acknowledged from "
                                + escape(procType + this.processQueueSuffix) + " where SeqId in "
                                + "(select SeqId from " + escape(procType + this.processQueueSuffix) + " where SeqId>=" + seqId + " ORDER BY SeqId ASC LIMIT " + halfFromProcessNumber + ") "
                                + "or SeqId in (select SeqId from " + escape(procType + this.processQueueSuffix) + " where SeqId<" + seqId + " ORDER BY SeqId DESC LIMIT " + halfFromProcessNumber
                                + ") ORDER BY SeqId DESC");
                    }
                    if (response != null && response.getRowSet() != null) {
                        response.getRowSet().beforeFirst();
                        // A window holding fewer than ProcessNumber rows, for example near the end
                        // of the queue, is replaced by the newest ProcessNumber entries.
                        if (response.getRowSet().getRowCount() < request.getProcessNumber()) {
                            // fall back to the newest entries when the window is incomplete
                            response = this.qspaceAccessor.invokeLanguageRequest("select top " + request.getProcessNumber() + " ProcessId,State,Created,Acknowledged from " + escape(procType + this.processQueueSuffix) + " ORDER BY SeqId DESC");
                        } else {
                            //we need to set the resultSet cursor before first item again...
                            response.getRowSet().beforeFirst();
                        }

                    }
                }

            } else if (request.getStrategy() == ProcessesRetrievalStrategy.PAGING) {
                // Rounds up: 23 entries with ProcessNumber 10 give 3 pages. A ProcessNumber of 0
                // throws ArithmeticException here.
                long pagesNumber = processNumber / request.getProcessNumber();
                if ((processNumber % request.getProcessNumber()) > 0) {
                    pagesNumber++;
                }
                // With a single page, every filtered entry is returned in the requested order.
                // With a count of 0 the page count is 0, so a request for page 1 takes the
                // empty-result branch below.
                if (pagesNumber == 1) { // one page only
                    response = this.qspaceAccessor.invokeLanguageRequest("select ProcessId,State,Created,Acknowledged from "
                            + escape(procType + this.processQueueSuffix) + " where " + filter + " ORDER BY " + sortField + " " + order);
                } else { // the processes that will be extracted are calculated
                    if (request.getPageNumber() <= pagesNumber) {
                        // Only SeqIds are fetched in the requested order; their values at the page
                        // edges become the bounds of the final query.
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
                            // The end index is the last row of the page; when the page is not
                            // full, the last row of the whole list is used instead.
                            if (rowSet.absolute((request.getPageNumber() * request.getProcessNumber()) - 1)) {
                                endSeqId = ((Number) rowSet.getObject(1)).intValue();
                            } else {
                                rowSet.absolute(processNumber - 1);
                                endSeqId = ((Number) rowSet.getObject(1)).intValue();
                            }
                            // In DESC order the start SeqId is the larger one. For page 2 of 10 in
                            // DESC, a start of 90 and an end of 81 give SeqId <= 90 AND SeqId >=
                            // 81.
                            if (startSeqId > endSeqId) {
                                response = this.qspaceAccessor.invokeLanguageRequest("select top " + request.getProcessNumber() + " ProcessId,State,Created,Acknowledged from "
                                        + escape(procType + this.processQueueSuffix) + " where SeqId <= " + startSeqId + " AND SeqId >= " + endSeqId + " AND "
                                        + filter + " ORDER BY " + sortField + " " + order);
                            } else {
                                response = this.qspaceAccessor.invokeLanguageRequest("select top " + request.getProcessNumber() + " ProcessId,State,Created,Acknowledged from "
                                        + escape(procType + this.processQueueSuffix) + " where SeqId >= " + startSeqId + " AND SeqId <= " + endSeqId + " AND "
                                        + filter + " ORDER BY " + sortField + " " + order);
                            }
                        }
                    } else {
                        // A page number past the last page yields an empty RowSet wrapped in an
                        // SLResponse, producing an empty process list.
                        response = new SLResponse(new RowSet());
                    }
                }
            }
            if ((response != null) && response.isOK() && (response.getRowSet() != null)) {
                // processNumber is the filtered total, not the number of rows in this page.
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


    /**
     * DataEvent is checked before XMLEvent. A DataEvent with null data gives null, an XMLEvent
     * gives its raw XML, and any other datagram is serialized whole.
     */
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
	/**
	 * Reads the audit row matching process id, step and audit SeqId. Timestamp, source, process id
	 * and message are required, and a missing one returns null; a missing group becomes an empty
	 * row. When the source contains DBEventSink, the SQL audit rows for the same process and step
	 * add component details and the SQL text.
	 */
	public RedSquareRowSet getDetailedAudit(String jsondata) throws com.alvitra.repository.cache.IllegalStateException, FabricComponentAccessorException, SQLException,
			SerializerException
	{
		RedSquareRowSet result;
		SLResponse response;
		RowSet rowSet;
		Object timestamp, source, processGroup, processId, message, value;
		ProcessAuditRequest processStep = deserialize(jsondata, ProcessAuditRequest.class);
		// timestamp, source, message from audit queue
		response = qspaceAccessor.invokeLanguageRequest(
				"select * from " + escape(auditQueueName) + " where CorrelationId='" + literal(processStep.getProcessId()) + "' AND "
						+ "EventKey='" + literal(processStep.getStep()) + "' AND SeqId=" + numeric(processStep.getAuditId()));
		// The SeqId condition is built by numeric, so a non-numeric audit id throws
		// NumberFormatException before the query is run.
		if (response != null && response.isOK() && response.getRowSet() != null)
		{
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
					// The SQL audit rows are matched by process id and step only, without a SeqId,
					// so every SQL row of that step is gathered.
					response = qspaceAccessor.invokeLanguageRequest(
							"select * from " + escape(sqlAuditQueueName) + " where CorrelationId='" + literal(processStep.getProcessId())
									+ "' AND EventKey='" + literal(processStep.getStep()) + "'");
					if (response != null && response.isOK() && response.getRowSet() != null)
					{
						rowSet = response.getRowSet();
						if (rowSet.first())
						{
							// These property rows come from the first SQL audit row; a property
							// whose value is null adds no row.
							extractUserPropertyFromAuditQueue("ComponentType", rowSet, result);
							extractUserPropertyFromAuditQueue("ComponentName", rowSet, result);

							extractUserPropertyFromAuditQueue("SQLType", rowSet, result);
							extractUserPropertyFromAuditQueue("URL", rowSet, result);
							extractUserPropertyFromAuditQueue("Database", rowSet, result);

							StringBuilder sqlBatch = new StringBuilder();
							// A do-while is used because first() has already moved to the first
							// row. Each non-null SQL value is added with a newline, so rows A and
							// B give "A\nB\n".
							do
							{
								value = rowSet.getObject("SQL");
								if (value != null)
								{
									sqlBatch.append(value.toString()).append("\n");
								}
							}
							while (rowSet.next());
							String resultSqlBatch = sqlBatch.toString();
							// When no row had SQL text, no SQL row is added.
							if (resultSqlBatch.length() > 0)
							{
								result.addRow(new Object[] { "SQL", "textarea", resultSqlBatch });
							}
						}
					}
					else
					{
						// Unlike a missing SQL row, a failed SQL audit query discards the whole
						// result and returns null.
						Trace.logDebug(this, "Unable to extract SQL audit for '" + processStep.getStep() + "' step of the '" + processStep.getProcessId()
								+ "' process.");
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

	private static String literal(Object value)
	{
		// Object overload: null becomes the text "null", and single quotes are doubled, so it's
		// becomes it''s.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Produces text for a numeric condition: null gives the word null, a Number is printed as is,
	 * and any other value is trimmed and parsed as a long. So " 42 " gives 42 and "007" gives 7,
	 * while "4x" throws NumberFormatException.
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
	 * A null value adds nothing; otherwise the MAX_TEXT_FIELD_WIDTH check picks a textfield or
	 * textarea row.
	 */
	private void extractUserPropertyFromAuditQueue(String propertyName, RowSet rowSet, RedSquareRowSet result) throws com.alvitra.repository.cache.IllegalStateException, SQLException
	{
		Object value;
		String textValue;
		value = rowSet.getObject(propertyName);
		if (value != null)
		{
			textValue = value.toString();
			if (textValue.length() < MAX_TEXT_FIELD_WIDTH)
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
	 * A null type or Process reads the main audit queue, SQL adds the SQL, Database and URL
	 * columns from the SQL audit queue, and User adds userName from the user audit queue. Any
	 * other type leaves response null and returns null. Rows are ordered by EventKey, then
	 * Created.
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
	 * Without a group, every row of rs$ServiceTypes is returned. A table with no rows returns the
	 * response without a service list, while a conversion failure returns null.
	 */
	public ServiceListResponse getServices(String jsondata) throws Exception
	{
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

		RowSet rowSet = response.getRowSet();

		if (rowSet != null && rowSet.first())
		{
			try
			{
				opResponse.setServices(RowSetUtils.initFromRowSet(rowSet));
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
	 * Clears rs$ServiceTypes and inserts one row for each bound CTX_SERVICE component that is a
	 * ServiceContext and not this agent. A failed insert marks the response not OK and is reported
	 * as WARN. The table is then read back, and the node name is set only when rows exist and
	 * convert.
	 */
	public ProcessProvisionResponse doProvision(String userName) throws FabricComponentAccessorException, SQLException
	{
		ctx.logDebug("Provision request processing.");
		sendOperationStateEvent(new ProgressNotification(PROVISION_FIRST_OPERATION_NAME, "doProvisionClearTable", "Starting provisioning...", "OK", userName));

		SLResponse response;
		ProcessProvisionResponse opResponse = new ProcessProvisionResponse();

		// clear service table
		sendOperationStateEvent(
				new ProgressNotification("doProvisionClearTable", "doProvisionClearTable", "Clearing service list...", "RUNNING", userName));
		Trace.logDebug(this, "Cleaning service table");
		// The result of the DELETE is not checked, so a failed clear still goes on to the inserts.
		response = tspaceAccessor.invokeLanguageRequest("DELETE FROM \"rs$ServiceTypes\"");
		// populate with list of services
		sendOperationStateEvent(
				new ProgressNotification("doProvisionClearTable", "doProvisionUpdatingTable", "Clearing service list...", "OK", userName));
		Trace.logDebug(this, "Updating service table!");
		List<FabricComponent> components = context.getBoundComponents();
		FabricManagedComponent managedComp;
		String group = "DefaultGroup", insertService;
		ServiceContext service;
		ConfigurationProperty serviceGroupProp;
		String name = "";
		for (FabricComponent comp : components)
		{
			if (comp.getComponentModel() == ComponentModel.CTX_SERVICE)
			{
				managedComp = (FabricManagedComponent) comp;
				// The group is reset for every component, so one service's group never carries
				// over to the next.
				group = "DefaultGroup";
				if (managedComp instanceof ServiceContext)
				{
					service = (ServiceContext) managedComp;
					serviceGroupProp = service.getServiceConfiguration().getAdvancedProperty(SERVICE_GROUP_PROPERTY);
					if (serviceGroupProp != null)
					{
						group = serviceGroupProp.getValue().toString();
					}
					// The agent's own service is left out of the table.
					if (!comp.getName().equals(ctx.getName()))
					{
						sendOperationStateEvent(new ProgressNotification("doProvisionUpdatingTable" + name, "doProvisionUpdatingTable" + name,
								"Adding " + comp.getType() + "." + comp.getName() + "...", "RUNNING", userName));
						// The service name is stored as type dot name; ServiceStateCheckWorker
						// later passes this stored text to getServiceState.
						insertService = "INSERT INTO \"rs$ServiceTypes\" VALUES('" + literal(comp.getType() + "." + comp.getName()) + "', '" + literal(group) + "', '"
								+ literal(String.valueOf(service.getState())) + "')";
						response = tspaceAccessor.invokeLanguageRequest(insertService);
						if (response.isOK())
						{
							Trace.logDebug(this, "Inserted Service: Name :" + comp.getName() + ". Type: " + group + ". State: "
									+ String.valueOf(managedComp.getState()));
							sendOperationStateEvent(new ProgressNotification("doProvisionUpdatingTable" + name, "doProvisionUpdatingTable" + comp.getName(),
									"Adding " + comp.getType() + "." + comp.getName() + "...", "OK", userName));
							// The progress chain links each service to the previous one: after
							// "doProvisionUpdatingTable", the next step is
							// "doProvisionUpdatingTable" plus the last component name, whether its
							// insert worked or not.
							name = comp.getName();
						}
						else
						{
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
		// Closes the chain from the last linked step.
		sendOperationStateEvent(
				new ProgressNotification("doProvisionUpdatingTable" + name, "", "Updated Configuration.", "OK", userName));
		// read back the service table
		response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM \"rs$ServiceTypes\"");
		RowSet rowSet = response.getRowSet();
		// A table left empty returns without services and without the node name.
		if (!rowSet.first())
		{
			return opResponse;
		}
		else
		{
			try
			{
				opResponse.setServices(RowSetUtils.initFromRowSet(rowSet));
			}
			catch (com.alvitra.repository.cache.IllegalStateException e)
			{
				Trace.logException(this, e, true);
				return opResponse;
			}
		}
		opResponse.setNodeName(thisNode);
		return opResponse;
	}

	/**
	 * Returns the distinct SERVICE_GROUP values; no rows give a response without groups, and a
	 * conversion failure gives null.
	 */
	public ServiceGroupResponse getServiceGroups(String jsondata) throws FabricComponentAccessorException, SQLException, SerializerException
	{
		SLResponse response;
		ServiceGroupRequest request = deserialize(jsondata, ServiceGroupRequest.class);
		ServiceGroupResponse opResponse = new ServiceGroupResponse();
		opResponse.setAgentName(ctx.getName());

		response = tspaceAccessor.invokeLanguageRequest("SELECT DISTINCT SERVICE_GROUP FROM \"rs$ServiceTypes\"");

		RowSet rowSet = response.getRowSet();

		if (rowSet != null && rowSet.first())
		{
			try
			{
				opResponse.setServiceGroups(RowSetUtils.initFromRowSet(rowSet));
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
	 * Creates the table and queue spaces, where an existing space is only logged, then runs each
	 * line of the install resource as one statement. A failing line that contains DROP is
	 * tolerated; any other failure marks the response failed but the remaining lines still run.
	 */
	public RedSquareOperationResponse installAgent(String jsondata, String userName) throws Exception
	{
		ProcessInstallRequest request = deserialize(jsondata, ProcessInstallRequest.class);
		sendOperationStateEvent(new ProgressNotification(INSTALL_FIRST_OPERATION_NAME, "agentCreateReadFile", "Starting agent installation...", "OK", userName));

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
		// Both create requests go through the table space accessor; a failure here is logged and
		// the installation continues.
		printSLResponseIfError("TSPACE." + tableSpaceName + " already exists or error occurred while creating.", response);
		// create Qspace
		response = tspaceAccessor.invokeLanguageRequest("create dataspace " + queueSpaceName + " MODEL QSPACE");
		printSLResponseIfError("QSPACE." + queueSpaceName + " already exists or error occurred while creating.", response);
		// read from file
		sendOperationStateEvent(new ProgressNotification("agentCreateReadFile", "agentCreateReadFile", "Reading installation file...", "RUNNING", userName));
		in = this.getClass().getResourceAsStream(INSTALL_FILE_NAME);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		sendOperationStateEvent(
				new ProgressNotification("agentCreateReadFile", "agentCreateLineProcessing", "Reading installation file...", "OK", userName));
		String previousLine = "";
		try
		{
			// Every line is sent as a separate request, so each statement in the resource must fit
			// on one line.
			while ((strLine = br.readLine()) != null)
			{
				Trace.logDebug(this, "Processing SQL line from file: " + strLine);
				response = tspaceAccessor.invokeLanguageRequest(strLine);
				if (response != null && response.isOK())
				{
					Trace.logDebug(this, "Line processed OK");
					sendOperationStateEvent(
							new ProgressNotification("agentCreateLineProcessing" + previousLine, "agentCreateLineProcessing" + strLine, strLine, "OK", userName));
					previousLine = strLine;
				}
				else
				{
					// The check looks for DROP anywhere in the line, case-sensitive.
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
								new ProgressNotification("agentCreateLineProcessing" + previousLine, "agentCreateLineProcessing" + strLine, strLine, "WARN", userName));
						// previousLine advances after a failed line too, so the progress chain
						// still links to it.
						previousLine = strLine;
					}
				}
			}
		}
		finally
		{
			// The resource stream is closed even when a request throws part-way through the file.
			in.close();
		}
		sendOperationStateEvent(new ProgressNotification("agentCreateLineProcessing" + previousLine, "", "Installation finished", "OK", userName));
		return opResponse;
	}

	/**
	 * Sets PROCESS_STATE to DEPLOYED for the process and, on success, sends RUNNING through
	 * processQueueStateChangeSender. The sender skips the event when RUNNING was already sent for
	 * this process within agentStateDuplicateSendInterval.
	 */
	public RedSquareOperationResponse deployProcess(String jsondata, String userName) throws FabricComponentAccessorException, SerializerException
	{
		ProcessIdentifier request = deserialize(jsondata, ProcessIdentifier.class);
		sendOperationStateEvent(new ProgressNotification(DEPLOY_FIRST_OPERATION_NAME, "deployProcessBeginDataBaseUpdate", "Starting flow deployment...", "OK", userName));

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
			// The state event goes through the same cache as the worker's reports, so the next
			// worker run compares against this RUNNING.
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

	/**
	 * Mirror of deployProcess, setting UNDEPLOYED in the table and sending UNKNOWN as the queue
	 * state.
	 */
	public RedSquareOperationResponse unDeployProcess(String jsondata, String userName) throws FabricComponentAccessorException, SerializerException
	{
		ProcessIdentifier request = deserialize(jsondata, ProcessIdentifier.class);
		sendOperationStateEvent(new ProgressNotification(UNDEPLOY_FIRST_OPERATION_NAME, "undeployProcessBeginDataBaseUpdate", "Starting process undeployment...", "OK", userName));

		RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
		sendOperationStateEvent(new ProgressNotification("undeployProcessBeginDataBaseUpdate", "undeployProcessBeginDataBaseUpdate",
				"Updating agent configuration...", "RUNNING", userName));
		SLResponse response = tspaceAccessor.invokeLanguageRequest("UPDATE \"rs$ProcessConfiguration\" SET PROCESS_STATE='" + ProcessDeploymentState.UNDEPLOYED
				+ "' WHERE PROCESS_NAME='" + literal(request.getProcessType()) + "'");
		if (response != null && response.isOK())
		{
			sendOperationStateEvent(
					new ProgressNotification("undeployProcessBeginDataBaseUpdate", "sendingEventToManager", "Updating agent configuration...", "OK", userName));
			opResponse.setSuccess(true);
			// Alert manager
			sendOperationStateEvent(new ProgressNotification("sendingEventToManager", "updatingManagerTable", "Sending Manager event...", "OK", userName));
			// The agent worker also sends UNKNOWN for every UNDEPLOYED process on each run, so
			// both paths report the same state.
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

	/**
	 * logConsumer is static, so all instances of this class share one log subscription. A start
	 * when a consumer exists changes its selector, a stop with none does nothing, and every path
	 * reports success; exceptions from the connection propagate.
	 */
	public RedSquareOperationResponse logsSubscriptionHandler(String jsondata) throws FabricConnectionException,
			FabricEventDispatcherException, EventSelectorFormatException, IllegalConsumerStateException,
			SerializerException {
		LogsSubscribeRequest request = deserialize(jsondata, LogsSubscribeRequest.class);
		RedSquareOperationResponse response = new RedSquareOperationResponse();
		// The node name is returned in the process type field so the caller can tell which agent
		// answered.
		response.setProcessType(thisNode);

		// A start creates the consumer when none exists. Broadcast of all trace events is switched
		// on first, so the new consumer has events to receive. A stop with no consumer does nothing.
		if (logConsumer == null && request.isStart()) {
			// we should create an event consumer
			TraceConfigurator.getInstance().setBroadcastAll(true);
			Trace.logDebug(this, "Request for log events subscription: creating consumer");
			// The consumer listens to event.log.Trace with the requested selector and forwards
			// matches through LogEventListener.
			logConsumer = connection.createEventConsumer(thisNode + "_LogEventConsumer", new LogEventListener(),
					"event.log.Trace", request.getSelector(), EventScope.INHERITED, true);
			response.setAdditionalMessage("Successfully started consumer " + thisNode + "_LogEventConsumer");
		} else if (logConsumer != null && !request.isStart()) {
			// we should destroy existing consumer
			Trace.logDebug(this, "Request for log events subscription: dropping consumer");
			connection.dropConsumer(logConsumer.getName());
			logConsumer = null;
			// Broadcast of all trace events is turned off only after the consumer has been
			// dropped.
			TraceConfigurator.getInstance().setBroadcastAll(false);
			response.setAdditionalMessage("Successfully dropped consumer " + thisNode + "_LogEventConsumer");
		} else if (logConsumer != null) {
			// we should change consumer selector
			Trace.logDebug(this, "Request for log events selector change: changing selector to " + request.getSelector());
			// Only the selector changes; the consumer and broadcast setting stay as they are.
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
		// The current log file is copied to a temporary file, zipped under the log's own name, and
		// returned as bytes when the zip is within ZIP_LOG_FILE_MAX_SIZE, otherwise as an empty
		// array. Any IOException returns null after removing both temporary files.
		ctx.logDebug("Management RedSquare node requests log file");
		byte[] response = null;
		ZipArchiveOutputStream zos = null;
		FileInputStream fis = null;
		File logFile = TraceConfigurator.getInstance().getLogFile();

		// Temporary names are unique and relative to the working directory, e.g. <uuid> and
		// <uuid>.zip, so two calls never share files.
		String tmpName = UUID.randomUUID().toString();
		String zipFileName = tmpName + ".zip";
		File tmpFile = new File(tmpName);
		File zipFile = null;

		try {
			ctx.logDebug("Copying log file to local copy");
			try {
				FileUtils.copyFile(logFile, tmpFile);
			} catch (IOException ex) {
				ctx.logDebug("An exception has been raised during copying.");

				// A failed copy is tolerated when a non-empty partial copy exists; only a missing
				// or empty copy aborts.
				if (!tmpFile.exists() || tmpFile.length() == 0L) {
					throw new IOException(ex.getMessage());
				}
			}

			ctx.logDebug("Preparing zip file");
			zipFile = new File(zipFileName);
			zos = new ZipArchiveOutputStream(zipFile);
			// The entry takes the original log file name, so the archive holds the log under its
			// usual name rather than the UUID.
			ZipArchiveEntry entry = new ZipArchiveEntry(tmpFile, logFile.getName());
			zos.putArchiveEntry(entry);

			byte[] b = new byte[1024];
			fis = new FileInputStream(tmpFile);
			int read;
			// Copies the temporary file into the archive in 1024-byte chunks until read returns 0
			// or -1.
			while ((read = fis.read(b)) > 0) {
				zos.write(b, 0, read);
			}
			fis.close();
			// Cleared after closing, so the IOException handler does not close the same stream
			// again.
			fis = null;
			zos.closeArchiveEntry();
			// The archive is closed before its size is read, so the length below is the finished
			// zip.
			zos.close();

			ctx.logDebug("Check size limitation. File's size is " + zipFile.length());
			// The limit is 5,242,880 bytes (5 MB). Under it, the int cast of the length
			// cannot overflow.
			if (zipFile.length() > ZIP_LOG_FILE_MAX_SIZE) {
				// send empty byte array if size more than 5Mb
				response = new byte[0];
			} else {
				try (FileInputStream fin = new FileInputStream(zipFile)) {
					// The array is sized to the zip length, which the size check keeps within int
					// range.
					response = new byte[(int) zipFile.length()];
					fin.read(response);
				}
			}

			// Both temporary files are deleted on success; the error handler deletes whichever
			// still exist.
			zipFile.delete();
			tmpFile.delete();
		} catch (IOException ex) {
			ctx.logError("Can not prepare log file: " + ex.getMessage());
			IOUtils.closeQuietly(fis, zos);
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
		// Without explicit levels, the levels come from the debug, error and info flags, and none
		// selected means every level. The record count is passed negated, so a count of 100
		// reaches LogsHelper as -100, together with the date range.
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
		// With no trace file configured, the response carries only the node name.
		if (logFile != null) {
			response.setTraceRecords(LogsHelper.getLogTraceRecords(logFile, -request.getLogCount(),
					request.getLogLevels(), request.getStartDate(), request.getStopDate()));
		} else {
			ctx.logDebug("No trace file configured");
		}
		return response;
	}

    /**
     * An empty service name lists every known event prototype id; otherwise the named service's
     * sink events are listed. Ids starting with "advisory" or "e.", or containing "redsquare", are
     * left out, so "e.tick" is dropped while "event.order" is kept.
     */
    public RedSquareRowSet getEventsList(String jsondata) throws com.alvitra.repository.cache.IllegalStateException,
            SerializerException {
        EventListRequest request = deserialize(jsondata, EventListRequest.class);
		List<String> events = new LinkedList<String>();
        if (request.getServiceName() == null || request.getServiceName().length()==0) {
            List<String> allEvents = context.getDatagramPrototypeCache().listEventIds();
            for (String eventID : allEvents) {
                if (!eventID.startsWith("advisory") && !eventID.startsWith("e.") && !eventID.contains("redsquare")) {
                    events.add(eventID);
                }
            }
        } else {
            // A service that cannot be found, or has no sink events, gives an empty list.
            ServiceContext service = (ServiceContext) this.context.lookupComponentByFQName(request.getServiceName());
            if ((service != null) && (service.listSinkEvents() != null)) {
            	for (String eventID : service.listSinkEvents()) {
                    if (!eventID.startsWith("advisory") && !eventID.startsWith("e.")
                            && !eventID.contains("redsquare")) {
                        events.add(eventID);
                    }
                }
            }
        }

        // The result has one column, with one row per event id.
        RedSquareRowSet result = new RedSquareRowSet(1, events.size());
        for (String id : events) {
            result.addRow(new Object[] { id });
        }
        return result;
    }

	/**
	 * Inserts a new rs$ProcessConfiguration row with PROCESS_STATE UNDEPLOYED and, on success,
	 * sends UNKNOWN with the organization. A failed insert returns null instead of a response
	 * object.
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
		// Every value goes through sqlLiteral, so booleans become 'true' or 'false', null becomes
		// 'null', and quotes inside text are doubled.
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
		// The organization is passed only on this and the update path; the other sends leave it
		// null.
		processQueueStateChangeSender.send(request.getProcessType(), ProcessQueueState.UNKNOWN,
				request.getOrganization());
		sendOperationStateEvent(new ProgressNotification("updatingManagerTable", "updatingManagerTable",
				"Updating Processes...", "RUNNING", userName));
		return opResponse;
	}

	/**
	 * Updates every configuration column except PROCESS_NAME and PROCESS_STATE. It then looks up
	 * the process queue and sets its suspend-on-failure flag, and finally sends UNKNOWN. The table
	 * is already updated when a missing queue yields the error response.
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

		// printSLResponseIfError is false for a null response, so only a non-OK response stops the
		// method here.
		if (printSLResponseIfError("Unable UPDATE configuration in 'rs$ProcessConfiguration' table.", response)) {
			opResponse.setErrorMessage("Unable UPDATE configuration in 'rs$ProcessConfiguration' table.");
			opResponse.setSuccess(false);
			return opResponse;
		}

        ProcessQueue processQueue;
        String processQueueName = request.getProcessType() + processQueueSuffix;
        try {
            processQueue = getProcessQueue(processQueueName);
        } catch (Exception exception) {
            return buildErrorResponse("Failed to get process queue.", exception,
                    request.getProcessType());
        }

        try {
		    // Only this one queue setting follows the configuration; the poller and consumer
		    // values of the queue are left as they are.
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
	 * Fills the object from the configuration row. It then scans the queue space for collections
	 * named after the process type with .Audit, .Process or .SQLAudit, and reads live queue
	 * settings only when the .Process queue exists. Errors during the scan are logged, and the
	 * partly filled object is returned.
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
		// An unknown process type returns null, unlike a failing read of the queues.
		if (!rowSet.first()) {
			Trace.logError(this, "Unable to retrieve info for '" + request.getProcessType() + "'" + ", no such process");
			return null;
		}

		// extract some info from "rs$ProcessConfiguration" table
		confObject.setProcessType(request.getProcessType());
		confObject.setProcessDescription(rowSet.getObject("PROCESS_DESCRIPTION").toString());
		confObject.setConstraintEvent(rowSet.getObject("CONSTRAINT_EVENT").toString());
		confObject.setProcessFlowStart(rowSet.getObject("FLOW_START").toString());
		confObject.setProcessFlowType(rowSet.getObject("FLOW_TYPE").toString());
		confObject.setOrganization(rowSet.getObject("ORGANIZATION").toString());
		confObject.setServiceGroup(rowSet.getObject("SERVICE_GROUP").toString());
		// Boolean.valueOf yields true only for the text true, ignoring case; any other stored text
		// becomes false.
		confObject.setCertifiedDelivery(Boolean.valueOf(rowSet.getObject("CERTIFIED_DELIVERY").toString()));
		confObject.setStaged(Boolean.valueOf(rowSet.getObject("STAGED").toString()));
		confObject.setSuspendOnFailure(Boolean.valueOf(rowSet.getObject("SUSPEND_ON_FAILURE").toString()));

		// audit queue names default to empty
		confObject.setAuditQueueName("");
		confObject.setSQLAuditQueueName("");

		// init process queue section with default values
		confObject.setProcessQueueName("");
		// Defaults of 1 consumer, a 3000 timeout, an offer interval of 0 and 3 attempts stay in
		// place unless a .Process queue is found.
		confObject.setConsumersSize(1);
		confObject.setConsumersTimeout(3000L);
		confObject.setConsumersOfferInterval(0L);
		confObject.setConsumersNumerOfAttempts(3);

		try {
			// Names are compared exactly, so only collections named with these three suffixes are
			// picked up.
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
     * A failed queue lookup builds an error response only to log it, discards it, and leaves the
     * defaults. An exception while reading the queue keeps the fields set before it.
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
			// Converted by enum name, so a queue state with no matching ProcessQueueState name
			// throws IllegalArgumentException, which the catch below logs.
			confObject.setProcessQueueStatus(ProcessQueueState.valueOf(processQueue.getQueueState().name()));
			confObject.setConsumersOfferInterval(processQueue.getOfferInterval());
			confObject.setConsumersNumerOfAttempts(processQueue.getMaxAttempts());
			confObject.setConsumersTimeout(processQueue.getRecipientTimeout());
			confObject.setSuspendOnFailure(processQueue.getSuspendOnFailure());
			confObject.setConsumersSize(processQueue.getParallelDegree());
			List<RecipientProperties> recipients = new ArrayList<>();
			// Each recipient keeps its name, event id, subscription rule as routing rules, and
			// certified flag.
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
     * Delete removes the row and stops any consumer for the id; Create inserts the row and starts
     * a consumer; Edit updates the row and restarts the consumer. AllOff and AllOn change ENABLED
     * on every row without touching consumers, which NotificationListener sees on the next event
     * because it reads ENABLED per event. Any exception becomes a failed SLResponse holding the
     * exception message.
     */
    public RedSquareOperationResponse doNotificationConfigAction(String jsondata) throws Exception {
        NotificationConfigEntryRequest request = deserialize(jsondata, NotificationConfigEntryRequest.class);
        Trace.logDebug(this, "Notification config action request processing. Action: " + request.getAction());
        RedSquareOperationResponse opResponse = new RedSquareOperationResponse();
        SLResponse response = null;
        String postAction = null;
        try {
            // A selector that does not compile is refused before anything is stored, so no stored
            // entry can stop the group consumer from starting.
            SelectorParser.parse(request.getSelector());
            // Delete, Create and Edit leave response null, so they report success unless they
            // throw.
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
                // Turns every entry off at once; the consumers keep running and
                // NotificationListener then finds ENABLED false.
                response = tspaceAccessor.invokeLanguageRequest(
                        "UPDATE " + escape(NOTIFICATIONS_TABLE_NAME) + " SET ENABLED='false'");
                break;
            case AllOn:
                postAction = "turned on";
                response = tspaceAccessor.invokeLanguageRequest(
                        "UPDATE " + escape(NOTIFICATIONS_TABLE_NAME) + " SET ENABLED='true'");
                break;
            }
        } catch (Exception exception) {
            response = new SLResponse(exception.getMessage(), false);
        }

        // Only a response that exists and is not OK marks the action as failed.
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
	 * Returns every rs$Notifications row ordered by EVENT_ID, or null after logging when the query
	 * fails.
	 */
	public RedSquareRowSet getNotificationConfigList(String jsondata)
			throws com.alvitra.repository.cache.IllegalStateException, FabricComponentAccessorException,
			SQLException, SerializerException {
		Trace.logDebug(this, "Notification configs request processing.");

		SLResponse response = tspaceAccessor
				.invokeLanguageRequest("SELECT * FROM " + escape(NOTIFICATIONS_TABLE_NAME) + " ORDER BY EVENT_ID");
		if ((response != null) && (response.isOK()) && (response.getRowSet() != null)) {
			return RowSetUtils.initFromRowSet(response.getRowSet());
		}

		printSLResponseIfError("Unable to extract notifications config definitions from 'rs$Notifications' table.",
				response);
		return null;
	}

	private static String sqlLiteral(Object value) {
		// Wraps the whole value in single quotes after doubling inner ones, so it's becomes
		// 'it''s', true becomes 'true' and null becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}









    /**
     * The agent's own spaces are listed first when requested. The dataspace list then comes from
     * all dataspaces or from the request. The agent's own spaces, matched by type dot name
     * ignoring case, are listed at most once, and any other dataspace is opened for this call
     * only.
     */
    private ListUserFunctionsResponse listUserFunctions(String jsondata) throws Exception {
        Trace.logDebug(this, "List user functions request processing.");
        ListUserFunctionsRequest request = deserialize(jsondata, ListUserFunctionsRequest.class);

        ListUserFunctionsResponse functions = new ListUserFunctionsResponse();

        if (request.isIncludeRedSquareDataspaces()) {
            listUserFunctions(tspaceAccessor, functions);
            listUserFunctions(qspaceAccessor, functions);
        }

        List<String> dataspaces = new ArrayList<>();
        if (request.isIncludeAllDataspaces()) {
            ListDataspacesRequest listDataspaceRequest = new ListDataspacesRequest();
            listDataspaceRequest.setEventScopes(request.getIncludeAllDataspacesWithEventScope());

            // Reuses the static listDataspaces with the requested event scopes and keeps only the
            // "TYPE.name" strings.
            dataspaces = listDataspaces(listDataspaceRequest, context).getDataspaces().stream()
                    .map(d -> d.getDataspace())
                    .collect(Collectors.toList());
        } else if (request.getDataspaces() != null) {
            dataspaces = request.getDataspaces();
        }

        for (String dataspace : dataspaces) {
            if (dataspace.equalsIgnoreCase(tspaceAccessor.getComponentType() + "." + tspaceAccessor.getComponentName())) {
                if (!request.isIncludeRedSquareDataspaces()) {
                    listUserFunctions(tspaceAccessor, functions);
                }
            } else if (dataspace.equalsIgnoreCase(qspaceAccessor.getComponentType() + "." + qspaceAccessor.getComponentName())) {
                if (!request.isIncludeRedSquareDataspaces()) {
                    listUserFunctions(qspaceAccessor, functions);
                }
            } else {
                // An invalid name throws, which stops the whole listing and propagates to
                // dispatchRequest.
                Object[] names = splitAndValidateDataspaceName(dataspace);
                openAccessorAndExecuteOperation(names, (accessor) -> {
                    listUserFunctions(accessor, functions);
                    return null;
                });
            }
        }

        return functions;
    }

    /**
     * For each name returned by "list functions", the parameters are described. OUT sets the
     * return type, IN adds an argument, and other modes are skipped. A function whose description
     * fails is left out of the response.
     */
    private void listUserFunctions(DataspaceAccessor accessor, ListUserFunctionsResponse functions) throws Exception {
        SLResponse response = accessor.invokeLanguageRequest("list functions");
        if (printSLResponseIfError("Unable to get list functions in dataspace " + accessor.getName() + ".", response)) {
            return;
        }

        RowSet rowSet = response.getRowSet();
        while (rowSet.next()) {
            // Each entry records the agent's service name, the dataspace as type dot name, and the
            // function name from the first column.
            ListUserFunctionsResponse.UserFunction function = new ListUserFunctionsResponse.UserFunction(context.getName(), accessor.getComponentType() + "." +
                    accessor.getComponentName(), rowSet.getString(1));
            response = accessor.invokeLanguageRequest("describe function " + function.getFunctionName() + " parameters");
            if (printSLResponseIfError("Unable to get function parameters, " + function.getFunctionName() + " in dataspace " + function.getDataspace() + ".", response)) {
                continue;
            }
            while (response.getRowSet().next()) {
                // Columns of the parameter description are taken as 1 name, 2 type and 3 mode.
                String mode = response.getRowSet().getString(3);
                String type = response.getRowSet().getString(2);
                if ("OUT".equalsIgnoreCase(mode)) {
                    function.setReturnType(type);
                } else if ("IN".equalsIgnoreCase(mode)) {
                    function.addArgument(response.getRowSet().getString(1), type);
                }
            }
            functions.addFunction(function);
        }
    }

    /**
     * The agent's own accessors serve the call when both the type and the name match the
     * configured spaces; any other dataspace is opened temporarily and closed afterwards.
     */
    private Object callUserFunction(String jsondata) throws Exception {
        CallUserFunctionRequest function = deserialize(jsondata, CallUserFunctionRequest.class);
        Trace.logDebug(this, "Calling user function " + function.getFunctionName() + " in dataspace " + function.getDataspace() + ".");

        Object[] names = splitAndValidateDataspaceName(function.getDataspace());
        if (names[0] == DataspaceType.TSPACE && names[1].equals(tableSpaceName)) {
            return callUserFunction(tspaceAccessor, function);
        } else if (names[0] == DataspaceType.QSPACE && names[1].equals(queueSpaceName)) {
            return callUserFunction(qspaceAccessor, function);
        } else {
            return openAccessorAndExecuteOperation(names, (accessor) -> {
                return callUserFunction(accessor, function);
            });
        }
    }

    private Object callUserFunction(DataspaceAccessor accessor, CallUserFunctionRequest function) throws DataspaceComponentException {

        // One placeholder per argument: two arguments give "call f(?,?)", and none gives "call
        // f()".
        String query = "call " + function.getFunctionName() + "(" +
                function.getArguments().stream().map(a -> "?").collect(Collectors.joining(","))
                + ")";
        return accessor.callFunction(query, function.getArguments().toArray(new Object[]{}));
    }

    private Object invokeQuery(String jsondata) throws Exception {
        InvokeQueryRequest request = deserialize(jsondata, InvokeQueryRequest.class);
        Trace.logDebug(this, "Invoking query " + request.getQuery() + " in dataspace " + request.getDataspace() + ".");

        Object[] names = splitAndValidateDataspaceName(request.getDataspace());
        if (names[0] == DataspaceType.TSPACE && names[1].equals(tableSpaceName)) {
            return invokeQuery(tspaceAccessor, request);
        } else if (names[0] == DataspaceType.QSPACE && names[1].equals(queueSpaceName)) {
            return invokeQuery(qspaceAccessor, request);
        } else {
            return openAccessorAndExecuteOperation(names, (accessor) -> {
                return invokeQuery(accessor, request);
            });
        }
    }

    /**
     * The query text is sent as given, with its arguments bound in order.
     */
    private Object invokeQuery(DataspaceAccessor accessor, InvokeQueryRequest request) throws DataspaceComponentException {
            return accessor.callFunction(request.getQuery(), request.getArguments().toArray(new Object[]{}));
    }

    private Object listDataspaces(String jsondata) throws Exception {
        ListDataspacesRequest request = deserialize(jsondata, ListDataspacesRequest.class);
        // The event scopes are passed as the logging argument for the {} placeholder.
        Trace.logDebug(this, "Getting list dataspaces of event scope {}.", new Object[]{request.getEventScopes()});

        return listDataspaces(request, context);
    }

    /**
     * Needs exactly two parts separated by a dot, with the first part naming a DataspaceType in
     * any case. So "tspace.Data" gives TSPACE and "Data", while "a.b.c" or "Data" are rejected
     * with an exception.
     */
    private Object[] splitAndValidateDataspaceName(String dataspace) throws Exception {
        List<String> tokens = StringUtils.split(dataspace, '.');
        if (tokens.size() != 2) {
            throw new Exception("Invalid dataspace name '" + dataspace + "'. Should be in format <DataspaceType>.<DataspaceName>.");
        }
        DataspaceType type = null;
        try {
            type = DataspaceType.valueOf(tokens.get(0).toUpperCase());
        } catch (Exception exception) {
            throw new Exception("Invalid dataspace type '" + tokens.get(0) + "' specified.");
        }
        return new Object[]{type, tokens.get(1)};
    }

    /**
     * Uppercases the requested scopes on the request object itself. Null or empty scopes match
     * every dataspace, system and LOB schema names are dropped, and each entry is named by
     * dataspace type dot name.
     */
    public static ListDataspacesResponse listDataspaces(ListDataspacesRequest request, RuntimeContext context) {
        // No event scopes means all dataspaces
        if (request.getEventScopes() != null) {
            // Scopes are uppercased because they are compared with the text of each dataspace's
            // EventScope value.
            request.setEventScopes(request.getEventScopes().stream().map(e -> e.toUpperCase())
                    .collect(Collectors.toList()));
        }
        ListDataspacesResponse response = new ListDataspacesResponse();
        response.setDataspaces(
                context.getDataspaceManager().getDataspaces().stream()
                        .filter(c -> request.getEventScopes() == null || request.getEventScopes().size() == 0
                                || request.getEventScopes().contains(c.getEventScope().toString()))
                        .filter(c ->  !SqlInvariants.isSystemSchemaName(c.getName()) && !SqlInvariants.isLobsSchemaName(c.getName())
                        )
                        .map(c -> new ListDataspacesResponse.DataspaceResponse(context.getName(), c.getEventScope().toString(), c.getDataspaceType().toString() + "." +
                                c.getName()))
                        .collect(Collectors.toList())

        );
        return response;
    }

    /**
     * Opens an accessor on this node for the given type and name, runs the function, and closes
     * the accessor in the finally block, where close errors are ignored. An accessor that is null
     * or unavailable raises an exception before the function runs.
     */
    private Object openAccessorAndExecuteOperation(Object[] names, FunctionWithException<DataspaceAccessor> function) throws Exception {
        DataspaceAccessor accessor = null;
        try {
            accessor = connection.createDataspaceAccessor(connection.getModerator().getFabricNode().getName(), (DataspaceType) names[0], (String) names[1]);
            if (accessor == null || !accessor.isAvailable()) {
                throw new Exception("Dataspace '" + names[0] + "." + names[1] + "' doesn't exist or not available.");
            }
            return function.execute(accessor);
        } finally {
            if (accessor != null) {
                try {
                    accessor.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Creates either space if missing, opens the three accessors, and replays the install resource
     * without its DROP lines. It then checks the three system tables, fills default notifications
     * when that table is empty, and creates any missing audit queue. A missing system table, or a
     * missing main or SQL audit queue, throws RuntimeException and fails doInit.
     */
    protected void initializeSystemTablesAndAccessors() throws Exception {
        ctx.logInfo("Initialization of system tables and accessors...");
        
        DataspaceManager dsManager = context.getDataspaceManager();
        if (dsManager.lookup(tableSpaceName) == null) {
            ctx.logInfo("Table space '" + tableSpaceName + "' does not exist. Recreation...");
            // New spaces are created with OBSERVABLE event scope.
            dsManager.createDataspace(DataspaceType.TSPACE, tableSpaceName, EventScope.OBSERVABLE);
            ctx.logInfo("Table space '" + tableSpaceName + "' created.");
        }

        if (dsManager.lookup(queueSpaceName) == null) {
            ctx.logInfo("Queue space '" + queueSpaceName + "' does not exist. Recreation...");
            dsManager.createDataspace(DataspaceType.QSPACE, queueSpaceName, EventScope.OBSERVABLE);
            ctx.logInfo("Queue space '" + queueSpaceName + "' created.");

        }
        
         
        qspaceAccessor = connection.createDataspaceAccessor( RuntimeContext.getInstance( ).getName( ),
                                                                      DataspaceType.QSPACE,
                                                                      queueSpaceName);

        tspaceAccessor = connection.createDataspaceAccessor( RuntimeContext.getInstance( ).getName( ),
                                                                       DataspaceType.TSPACE,
                                                                       tableSpaceName);

        // A separate accessor on the same table space is used for notification lookups, which are
        // serialised by tspaceAccessorForNotificationsMutex, so they never go through
        // tspaceAccessor.
        tspaceAccessorForNotifications = connection.createDataspaceAccessor( RuntimeContext.getInstance( ).getName( ),
                DataspaceType.TSPACE,
                tableSpaceName);

        InputStream in = getClass().getResourceAsStream(INSTALL_FILE_NAME);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String strLine;
        try {
            while ((strLine = br.readLine()) != null) {
                Trace.logDebug(this, "Processing SQL line from file: " + strLine);

                // The case-sensitive prefix check means only lines beginning with upper-case DROP
                // are skipped here, while installAgent does run them.
                if (strLine.startsWith("DROP")) {
                    // don't want to drop anything if just starting agent
                    Trace.logDebug(this, "No need in DROP when initializing Agent.");
                    continue;
                }

                // A failing statement is logged only; the table checks below decide whether
                // start-up can go on.
                printSLResponseIfError("Failed to execute SQL request '" + strLine + "'.", tspaceAccessor.invokeLanguageRequest(strLine));
            }
        } finally {
            in.close();
        }
        
        checkSystemTable(PROCESS_CONFIGURATION_TABLE_NAME);
        checkSystemTable(SERVICE_TYPE_TABLE_NAME);
        checkSystemTable(NOTIFICATIONS_TABLE_NAME);
        // Runs after the table check, because filling defaults inserts into rs$Notifications.
        initNotifications();


        if (qspaceAccessor.lookupCollection(auditQueueName) == null) {
            // The main audit queue is constrained by event.audit.process, the SQL one by
            // event.audit.sql, and the user one by event.audit.user.
            String req = "CREATE PERSISTENT AUDIT QUEUE " + escape(auditQueueName) + " CONSTRAINED BY " + escape("event.audit.process") + " CONSUMER";
            Trace.logDebug(this, req);

            printSLResponseIfError("Failed to create audit queue '" + auditQueueName + "'.", qspaceAccessor.invokeLanguageRequest(req));
        }
        
        if (qspaceAccessor.lookupCollection(userOperationAuditQueueName) == null) {
            String req = "CREATE PERSISTENT AUDIT QUEUE " + escape(userOperationAuditQueueName) + " CONSTRAINED BY "
                    + escape("event.audit.user") + " CONSUMER";
            Trace.logDebug(this, req);

            printSLResponseIfError("Failed to create persistent queue '" + userOperationAuditQueueName + "'.",
                    qspaceAccessor.invokeLanguageRequest(req));
        }

        if (qspaceAccessor.lookupCollection(sqlAuditQueueName) == null) {
            String req = "CREATE PERSISTENT AUDIT QUEUE " + escape(sqlAuditQueueName) + " CONSTRAINED BY "
                    + escape("event.audit.sql") + " CONSUMER";
            Trace.logDebug(this, req);

            printSLResponseIfError("Failed to create audit queue '" + sqlAuditQueueName + "'.",
                qspaceAccessor.invokeLanguageRequest(req));
        }
        // The user operation audit queue is not checked here, so only a failure to create the main
        // or SQL audit queue stops initialization.
        checkSystemQueue(auditQueueName);
        checkSystemQueue(sqlAuditQueueName);

        ctx.logInfo("System tables initialized and accessors opened.");
    }


    /**
     * Logs the message with the process type and the exception, then returns a failed response
     * whose additional message is the exception's message.
     */
    private RedSquareOperationResponse buildErrorResponse(String errorMessage, Exception exception, String processType) {
        Trace.logError(this, errorMessage + ". Queue '" + processType + "'.");
        Trace.logException( this, exception,false);                              
        RedSquareOperationResponse response = new RedSquareOperationResponse();
        response.setSuccess(false);
        response.setErrorMessage(errorMessage );
        response.setAdditionalMessage(exception.getMessage());                              
        response.setProcessType(processType);
        return response;
    }
    
    private ProcessQueue getProcessQueue(String queueName) throws Exception {


          // A collection of another kind under this name fails the cast with ClassCastException,
          // which callers catch as a general exception.
          ProcessQueue processQueue = (ProcessQueue) qspaceAccessor.lookupCollection( queueName);

        if (processQueue == null) {
            throw new Exception("Returned process queue is null.");
        }
        return processQueue;
    }

    private AuditQueue getAuditQueue(String queueName) throws Exception {


        AuditQueue auditQueue = (AuditQueue) qspaceAccessor.lookupCollection(queueName);

        if (auditQueue == null) {
            throw new Exception("Returned audit queue is null.");
        }
        return auditQueue;
    }
    
    private String getProcessQueueName(ProcessIdentifier process) {
        // For example process type Orders with the default suffix gives Orders.Process.
        return process.getProcessType() + processQueueSuffix;
    }

    private RedSquareOperationResponse processFailedOperation(SLResponse response, String processId) {
        // Uses only the response text, so an error carried as an exception without text leaves the
        // error message unset.
        return processFailedOperation(response.getText(), processId);
    }

    private RedSquareOperationResponse processFailedOperation(String errorMessage, String processId) {
        RedSquareOperationResponse operationResponse = new RedSquareOperationResponse(processId);
        operationResponse.setSuccess(false);
        // A null message leaves the error message unset, but the response is still marked failed.
        if (errorMessage != null) {
            operationResponse.setErrorMessage(errorMessage);
        }

        return operationResponse;
    }

    /**
     * Returns true in case of error.
     */
    private boolean printSLResponseIfError(String message, SLResponse response) {
        // Returns true only for a response that exists and is not OK; a null response counts as no
        // error.
        if (response != null && !response.isOK()) {
            Trace.logError(this, message + " Cause: " + getSLResponseError(response));
            return true;
        }
        return false;
    }

    private String getSLResponseError(SLResponse response) {
        if (response != null && !response.isOK()) {
            // The exception's text is preferred over the response text; an OK or null response
            // yields null.
            if (response.getException() != null) {
                return response.getException().toString();
            } else if (response.getText() != null) {
                return response.getText();
            }
        }

        return null;
    }

    protected void checkSystemTable( String name ) throws Exception
     {

       // Throws an unchecked exception so that a missing table fails initialization immediately.
       if( tspaceAccessor.lookupCollection( name ) == null )
        {
            ctx.logError( "Table '" + name + "' does not exist. Please check initialization." );
            throw new RuntimeException( "System table '" + name + "' does not exist." );
         }
     }


    protected void checkSystemQueue( String queueName ) throws Exception
         {

            if( qspaceAccessor.lookupCollection( queueName ) == null )
             {
                 ctx.logError( "Queue '" + queueName + "' does not exist. Please check initialization." );
                 throw new RuntimeException( "System queue '" + queueName + "' does not exist." );
              }
          }

    public void processProcessInstanceChange(ProcessStateChange event) {
        // Only sets the flag; the event content is not read. On its next run the agent worker
        // sends one ProcessListChange no matter how many changes arrived meanwhile.
        needToNotifyAboutProcessInstanceChanges = true;
    }

    private String getUserName(ImmutableEventDatagram event) {
        // The event source is resolved to a component through the moderator; an unknown source
        // leaves the user name null.
        FabricAddress address = new FabricAddress(event.getEventSource());
        ComponentReference component = ctx.getModerator().lookupComponent(address);

        String userName = null;
        if (component != null) {
            String sourceName = component.getName();
            // Takes the text between the first dot and the first "@", so "client.user1@node1"
            // gives user1; a name without a dot throws ArrayIndexOutOfBoundsException.
            userName = sourceName.split("\\.")[1].split("@")[0];
        }

        return userName;
    }

    private String escape(String toEscape) {
        // Wraps the value in double quotes and doubles any inner double quote, so a"b becomes
        // "a""b". A null value becomes the text "null" in quotes.
        return "\"" + String.valueOf(toEscape).replace("\"", "\"\"") + "\"";
    }

    private void sendOperationStateEvent(ProgressNotification notification) {
        try {
            // Failures are logged and swallowed, so a progress event that cannot be sent never
            // interrupts the operation that raised it.
            DataEvent event = (DataEvent) datagramFactory.createEvent(RED_SQUARE_AGENT_OPERATION_PROGRESS_EVENT_ID);
            event.setData(notification);

            ctx.raiseEvent(event, 0);
        } catch (Exception e) {
            Trace.logDebug(this, "Unable to send operation status event!");
            Trace.logException( this,e,true);
        }
    }

    private Object getDataFromImmutable(ImmutableEventDatagram event) throws Exception {
        // Only DataEvent data can carry the request wrapper; any other datagram type is refused.
        if (event instanceof DataEvent) {
            return ((DataEvent) event).getData();
        } else {
            throw new Exception("Unsupported event type.");
        }
    }

    private static void addProcessStateChangePrototype(String eventId) throws Exception {
        // Builds a DataEvent prototype with a ProcessStateChange body and registers XPath-like
        // annotations for state, process id, group, step and attempt, so those fields of each
        // raised event can be addressed by name.
        DataEvent event = (DataEvent) EventDatagramFactory.getInstance().newEventInstance("DataEvent");
        event.setData(new ProcessStateChange());
        event.addAnnotation("State", "//data/state");
        event.addAnnotation("ProcessId", "//data/processId");
        event.addAnnotation("ProcessGroup", "//data/processGroupId");
        event.addAnnotation("Step", "//data/processStep");
        event.addAnnotation("Attempt", "//data/attempt");


        SDOUtils.addDataEventPrototype(eventId, event);
    }

    private void sendUserAuditAndNotification(String action, ProcessIdentifier process) throws Exception {

        // The audit event is raised first and the portal notification second. Exceptions propagate
        // to the retry, reoffer, discard and remove handlers, which log them without failing the
        // operation.
        AuditEvent event = (AuditEvent) EventDatagramFactory.getInstance().createEvent("event.audit.user");

        // A null user name gives text such as "User null removed P-7.", while the userName
        // property is added only when present.
        event.setAuditData("User " + process.getUserName() + " " + action + " " + process.getProcessId() + ".");
        event.setContentType(AuditEvent.ContentType.TEXT);

        if (process.getUserName() != null) {
            event.setEventStringProperty("userName", process.getUserName());
        }

        if (process.getComment() != null) {
            event.setEventStringProperty("userComment", process.getComment());
        }

        event.setSeverity(Severity.WARNING);
        // The process id becomes the correlation id, which is the key the audit queries and purges
        // use for the user audit queue.
        event.setCorrelationId(process.getProcessId());
        event.setEventGroupId(process.getProcessType());

        ctx.raiseEvent(event, 0);

        PortalNotification notification = new PortalNotification();
        notification.setSource(thisNode);
        notification.setSeverity(Severity.GENERIC);
        notification.setType(NotificationType.UserAction);
        notification.setDescription("User " + process.getUserName() + " " + action + " " + process.getProcessId() + ".");
        notification.setDetails(process.getComment() != null ? process.getComment() : "");
        notification.setGroup(thisNode);

        DataEvent notificationEvent = SDOUtils.createDataEvent(NOTIFICATION_EVENT_ID, notification);

        notificationEvent.setCorrelationId(process.getProcessId());
        ctx.raiseEvent(notificationEvent, 0);
    }

    /**
     * Lets lambdas passed to openAccessorAndExecuteOperation throw checked exceptions.
     */
    public interface FunctionWithException<T> {
        Object execute(T argument) throws Exception;
    }


	// internal classes

	class LogEventListener implements FabricEventListener {
		/* (non-Javadoc)
		 * @see com.alvitra.sef.FabricEventListener#onEvent(com.alvitra.sdo.ImmutableEventDatagram)
		 */
		@Override
		public void onEvent(ImmutableEventDatagram event) {
			try {

				// The event is cast to MapEvent, so any other event type throws
				// ClassCastException, which the catch below logs.
				TraceRecord traceRecord = LogsHelper.createTraceRecordFromTraceLogMapEvent((MapEvent)event);
				if (traceRecord == null)
					return;

				if (traceRecord.getMessage() != null) {
					// Skips records about log line events, event.log traffic or this listener
					// itself, because raising a LogLineEvent can write new trace lines that would
					// arrive here again.
					if (traceRecord.getMessage().contains(RED_SQUARE_LOG_LINE_EVENT_ID) || traceRecord.getMessage().contains("event.log") 
					|| traceRecord.getMessage().contains(LogEventListener.class.getName())) {
						// avoid infinite loop
						return;
					}
				}

				LogLineEvent logLineEvent = new LogLineEvent();
				logLineEvent.setNodeName(thisNode);
				logLineEvent.setTraceRecord(traceRecord);

				// Each forwarded record is wrapped with the node name and raised on the log line
				// event id.
				DataEvent dataEvent = (DataEvent) datagramFactory.createEvent(RED_SQUARE_LOG_LINE_EVENT_ID);
				dataEvent.setData(logLineEvent);
				ctx.raiseEvent(dataEvent, 0);
			} catch (Exception exception) {
				Trace.logError(this, "Unable to send log event!");
				Trace.logException(this, exception, true);
			}
		}

	}

	/**
	 * Provisions the notifications config table with default entries when it is empty.
	 * @throws Exception 
	 */
	private void initNotifications() throws Exception {
		// check if the table is filled in!
		if (checkNotificationsConfiguration())
			// the table is filled in!
			return;
		else
			ctx.logInfo("Notification config table is empty. Filling in with new values.");

		// notifications not configured yet

		// filling in with defaults
		// advisories 
		ctx.logInfo("Filling in advisories definitions.");
		// The fourth argument is the ENABLED flag, as in startGroupNotificationsConsumer; the
		// selector is empty except for advisory.ds.notif, whose selector
		// createNotificationListenerEntry fills in.
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.connection.StateChange", "ADVISORY", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.component.StateChange", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.exec.EventTrigger", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.client.http", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.client.http.rest", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.repository.ArtifactChange", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.repository.StateChange", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.Runtime", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.client.xmpp", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.connection.xmpp.StateChange", "ADVISORY", "", false));
		// Enabled by default; its selector is limited to process queue suspend and resume notices.
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.ds.notif", "ADVISORY", "", true));

		// exceptions
		ctx.logInfo("Filling in exception definitions.");
		// The exception event defaults follow; the ones created with true are on from the start,
		// and the rest can be turned on later through Edit or AllOn.
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.Acceptor", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.AcceptorFactory", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.AcceptorFactoryManager", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.cli.Interface", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.dbms.SQLStatement", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sdo.DatagramFactory", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sdo.DatagramFactoryManager", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.dataspace.Component", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.dataspace.Manager", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.osf.EventIdentityPluginManager", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.ComponentAccessor", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.Connection", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.ConnectionFactory", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.EventDispatcher", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.Event", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.EventSink", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.EventSource", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.EventStream", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.EventTrigger", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.Request", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.UnboundEvent", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.FactoryManager", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.cli.http", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.JSONSerializer", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.JSerializer", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.ObjectMediation", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.dataspace.ProcessQueue", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.repository.Accessor", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.Repository", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.slex.SLSession", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.security.Manager", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.slex.SemanticLexicon", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.SemanticMapper", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sdo.SemanticTypeFactory", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.service.Manager", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.ws.SoapRequest", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.XSerializer", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sdo.Security", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.SerialVersionMismatch", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.service.Context", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.service.Framework", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.ws.SoapFault", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sql.Query", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sql.QueryParse", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sql.QueryValidation", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.mpi.Transport", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.xml.Parsing", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.cli.xmpp", "EXCEPTION", "", true));
	}

	/**
	 * Check if Notifications config table is filled in
	 * @throws SQLException 
	 * @throws FabricComponentAccessorException 
	 */
	private boolean checkNotificationsConfiguration() throws FabricComponentAccessorException, SQLException {
		// get all elements from rs$Notifications table
		SLResponse response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM " + escape(NOTIFICATIONS_TABLE_NAME));

		// The table counts as filled when the query returned at least one row; a null row set
		// counts as empty and triggers the defaults.
		RowSet result = response.getRowSet();

		// check if the table is filled in!
		return (result != null && !result.isEmpty() && result.first());
	}

	// manage whole connection listener
	private void startGroupNotificationsConsumer() throws Exception {
		// get data from table
		SLResponse response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM " + escape(NOTIFICATIONS_TABLE_NAME) + " ORDER BY EVENT_ID");

		// A failed read throws before the old group consumer is stopped, so an existing consumer
		// stays in place.
		if (printSLResponseIfError("Unable to extract notifications config definitions from 'rs$Notifications' table.", response)) {
			throw new FabricException("Unable to get consumer data from table!");
		}

		// Any earlier group consumer is dropped before a new listener and consumer replace it.
		stopGroupNotificationsConsumer();

		groupNotificationsListener = new GroupNotificationsListener();

		// start 'all events consumer'
		StringBuilder eventFilter = new StringBuilder();

		// prepare consumers
		RowSet rowSet = response.getRowSet();
		rowSet.beforeFirst();
		// Every row, enabled or not, is added to the listener and to the filter; ENABLED is
		// checked later for each event.
		while(rowSet.next()) {
			String eventId = rowSet.getObject("EVENT_ID").toString();
			String selector = (String)rowSet.getObject("EVENT_SELECTOR");
			Boolean isEnabled = (Boolean)rowSet.getObject("ENABLED");

			// addNotification compiles the stored selector and throws for an invalid one, which
			// aborts the whole group start.
			groupNotificationsListener.addNotification(new NotificationConfigEntryRequest(eventId, "", selector, isEnabled));

			if (eventFilter.length() > 0)
				eventFilter.append("&");
			// The event ids are joined with "&", so ids a and b give the filter a&b.
			eventFilter.append(eventId);
		}

		// The consumer is created with the joined ids and no selector, because each id's selector
		// is applied inside GroupNotificationsListener.
		groupNotificationsConsumer = createSystemEventAsyncConsumer(connection, notificationConsumerNamePrefix + "Group",
				groupNotificationsListener, eventFilter.toString(), null, EventScope.OBSERVABLE, false);

		groupNotificationsConsumer.start();
	}

	// release 'all events consumer'
	private void stopGroupNotificationsConsumer() throws Exception {
		// stop default/group consumer
		if (groupNotificationsConsumer != null) {
			groupNotificationsConsumer.stop();
			// The consumer is stopped and then dropped from the connection, so a later start with
			// the same name does not collide.
			dropSystemConsumer(connection, groupNotificationsConsumer.getName());

			groupNotificationsConsumer = null;
		}

		// Clearing the listener also makes stopNotificationConsumer and startNotificationConsumer
		// treat every id as non-group until the next group start.
		groupNotificationsListener = null;
	}

	// release all 
	private void stopNotificationConsumers() {
		// verify if there are notification listeners
		if (notificationsConsumers == null)
			return;

		// stop all notifications listeners; iterate over a copy since each stop removes from the map
		for (String eventId: new ArrayList<String>(notificationsConsumers.keySet())) {
			// Iterates over a copy of the keys because each stop removes its entry from the map.
			stopNotificationConsumer(eventId);
		}

		// notification consumer list must be empty
		notificationsConsumers.clear();
		// Set back to null so the next startNotificationConsumer creates a new map.
		notificationsConsumers = null;
	}

	// stop targeted notification consumer
	private void stopNotificationConsumer(String eventId) {
		// is into group consumer?
		if (groupNotificationsListener != null && groupNotificationsListener.existsNotification(eventId)) {
			// destroy instance
			groupNotificationsListener.removeNotification(eventId);
		}

		// verify if there are notifications listeners
		if (notificationsConsumers == null)
			// no specific notification consumers created yet.
			return;

		// remove from list
		EventAsyncConsumer consumer = notificationsConsumers.remove(eventId);
		// The consumer is stopped before it is dropped; a failed drop is logged and the entry
		// stays removed from the map.
		if (consumer != null) {
			consumer.stop();

			try {
				dropSystemConsumer(connection, consumer.getName());
			} catch (Exception exception) {
				ctx.logError("Failed to drop notification consumer " + consumer.getName() + "'. Cause: " + exception.getMessage());
			}
		}
	}

	// start a new notification listener
	private void startNotificationConsumer(NotificationConfigEntryRequest entry) throws Exception {
		//is group notification config?
		if (groupNotificationsListener != null && groupNotificationsListener.existsNotification(entry.getEventId())) {
			// is group, use same instance
			groupNotificationsListener.addNotification(entry);
		} 
		else if (notificationsConsumers != null && notificationsConsumers.containsKey(entry.getEventId())) {

			// update notification selector
			notificationsConsumers.get(entry.getEventId()).setEventSelector(entry.getSelector());
		} 
		else {
			// create independent consumer instance
			EventAsyncConsumer consumer = createSystemEventAsyncConsumer(connection, notificationConsumerNamePrefix + entry.getEventId(),
					new NotificationListener(), entry.getEventId(), entry.getSelector(), EventScope.OBSERVABLE, false);

			// Reached only when the id is held neither by the group listener nor by an existing
			// consumer. A group id instead gets its entry and selector replaced, and a known
			// individual consumer only gets the new selector.
			consumer.start();

			// verify if there are notifications listeners
			if (notificationsConsumers == null)
				// no specific notification consumers created yet.
				// prepare configuration instance to be used below
				notificationsConsumers = new HashMap<String, EventAsyncConsumer>();

			// The map is created on first use, right before the first individual consumer is
			// stored.
			notificationsConsumers.put(entry.getEventId(), consumer);
		}
	}

	/**
	 * Creates a notifications configuration
	 * @throws Exception 
	 */
	private void createNotificationListenerEntry(NotificationConfigEntryRequest entry) throws Exception {
		// The advisory.ds.notif entry always gets the fixed suspend and resume selector, whatever
		// the request carried.
		if (entry.getEventId().equals("advisory.ds.notif"))
			entry.setSelector("name='qspace.ProcessQueue.Suspended' or name='qspace.ProcessQueue.Resumed'");

		// Values are bound in column order: event id, enabled flag, type, selector. A failed
		// insert is logged and not thrown, so callers cannot see it.
		try {
			// insert notification
			tspaceAccessor.executeQuery("INSERT INTO " + escape(NOTIFICATIONS_TABLE_NAME) + " VALUES (?,?,?,?)", new Object[] {
					entry.getEventId(),
					entry.getEnabled(),
					entry.getType(),
					entry.getSelector()
			});
		} catch (Exception exception) {
			ctx.logError("Error filling in notification config values!. Cause: " + exception.getMessage());
		}
	}

	/**
	 * Delete notification configuration entry
	 * @param entry
	 * @throws FabricComponentAccessorException 
	 */
	private void removeNotificationListenerEntry(NotificationConfigEntryRequest entry) throws FabricComponentAccessorException {
		// delete the entry from rs$Notifications table; quotes in the id are doubled
		SLResponse response = tspaceAccessor.invokeLanguageRequest("DELETE FROM " + escape(NOTIFICATIONS_TABLE_NAME) + " WHERE EVENT_ID='"
				+ String.valueOf(entry.getEventId()).replace("'", "''") + "'");
		// A failed delete is only logged; the consumer for the id is stopped either way.
		printSLResponseIfError("Failed to remove notification entry for " + entry.getEventId(), response);

		// weakly assume that only one entry is created/updated.
		stopNotificationConsumer(entry.getEventId());
	}

	/**
	 * Modify notifications configuration
	 * @throws Exception 
	 */
	private void updateNotificationListenerEntry(NotificationConfigEntryRequest entry) throws Exception {
		// Same fixed selector rule as createNotificationListenerEntry.
		if (entry.getEventId().equals("advisory.ds.notif"))
			entry.setSelector("name='qspace.ProcessQueue.Suspended' or name='qspace.ProcessQueue.Resumed'");

		try {
			// A failed update is logged and the consumer is still restarted with the new values.
			tspaceAccessor.executeQuery("UPDATE " + escape(NOTIFICATIONS_TABLE_NAME) + " SET ENABLED=?, EVENT_SELECTOR=?" +
					" WHERE EVENT_ID=?", new Object[] { entry.getEnabled(), entry.getSelector(), entry.getEventId() });
		} catch (Exception exception) {
			ctx.logError("Failed to update notification entry for " + entry.getEventId() + ". Cause: " + exception.getMessage());
		}

		// hot re-start node notification consumers
		startNotificationConsumer(entry);
	}

	/**
	 * Class responsible for unique consumer/pipeline to handle all notifications
	 *
	 */
	class GroupNotificationsListener implements FabricEventListener {
		/**
		 * Maps each event id to its configuration entry and compiled selector; a null selector
		 * means every event with that id matches.
		 */
		private Map<String, Pair<NotificationConfigEntryRequest, SelectorExpression>> notifications;
		private NotificationListener listener;

		public GroupNotificationsListener() {
			// A ConcurrentHashMap, so request handlers can add and remove entries without a lock
			// around the lookups made in onEvent.
			this.notifications = new ConcurrentHashMap<String, Pair<NotificationConfigEntryRequest, SelectorExpression>>();
			// All matching events share one NotificationListener, which applies the ENABLED check.
			this.listener = new NotificationListener();
		}

		/**
		 * Add notification to group
		 * @param notification
		 * @throws SelectorFormatException 
		 */
		public void addNotification(NotificationConfigEntryRequest notification) throws SelectorFormatException {
			// parse selector
			SelectorExpression selectorExpression = null;
			// A blank or whitespace-only selector stores no expression, which matches every event
			// with that id.
			if (notification.getSelector() != null && notification.getSelector().trim().length() > 0) {
				try {
					selectorExpression = SelectorParser.parse(notification.getSelector());
				} catch (SelectorFormatException exception) {
					Trace.logError(this, "Failed to compile selector expression for notification '"+notification.getEventId()+"'.");

					// The error is rethrown after logging, so an invalid selector never reaches
					// the map.
					throw exception;
				}
			}

			// add to map
			this.notifications.put(notification.getEventId(), new Pair<NotificationConfigEntryRequest, SelectorExpression>(notification, selectorExpression));
		}

		/**
		 * Remove notification
		 * @param eventId
		 */
		public void removeNotification(String eventId) {
			this.notifications.remove(eventId);
		}

		/**
		 * Check if notification exists
		 * @param eventId
		 * @return
		 */
		public boolean existsNotification(String eventId) {
			return this.notifications.containsKey(eventId);
		}

		/**
		 * Events whose id is not in the map, or that fail their selector, are dropped; the rest go
		 * to the shared NotificationListener.
		 */
		@Override
		public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
			// check if contains event
			Pair<NotificationConfigEntryRequest, SelectorExpression> pair = this.notifications.get(event.getEventId());
			if (pair == null)
				return;

			// Does event match given criteria?
			if (pair.second != null && !pair.second.matches(event))
				// does not match
				return;

			// redirect event
			this.listener.onEvent(event);
		}

	}

    /**
     * Looks up ENABLED for the event id, with the quotes in the id doubled. No row means nothing
     * is sent, with several rows the last value wins, and true passes the event on to
     * processAdvisory.
     */
    class NotificationListener implements FabricEventListener
    {
        @Override
        public void onEvent(ImmutableEventDatagram event)         
        {                
            // check whether notifications are enabled for this event
            SLResponse response = null;
            try {
                // The lookup holds the mutex, because this listener and processAdvisory share
                // tspaceAccessorForNotifications.
                synchronized (tspaceAccessorForNotificationsMutex) {
                    response = tspaceAccessorForNotifications.invokeLanguageRequest("SELECT ENABLED FROM " + escape(NOTIFICATIONS_TABLE_NAME) + " WHERE EVENT_ID='" + quoteLiteral(event.getEventId()) + "'");                
                }
                // A failed lookup is logged and the event is dropped.
                if (printSLResponseIfError("Failed to select enabled from notifications table.", response)) {
                    return;
                }
            } catch (Exception ex) {
                Trace.logError(this, "Unable to process event " + event + ". Cuase: " + ex.getMessage());
                Trace.logException(this, ex, true);
                return;
            }
            
            RowSet rowSet = response.getRowSet();
            if (rowSet.isEmpty()) {
                return;
            }
            try {  
                rowSet.beforeFirst();
                boolean isEnabled = false;
                while (rowSet.next()) {
                    // ENABLED is read as a Boolean object, so the column must hold a boolean
                    // value.
                    isEnabled = (Boolean) rowSet.getObject("ENABLED");
                }
                Trace.logDebug(this, "New event came: " + event.getEventId() + ". Enabled: " + isEnabled);
                if (isEnabled) { //if notification should be send
                    processAdvisory(event);
                }
            } catch (SQLException ex) {
                Trace.logError(this, "Unable process rowSet from event " + event + ". Cause: " + ex);
                Trace.logException(this, ex, true);
            }
        }
    }

    private static String quoteLiteral(Object value) {
        // Same quote doubling as the Object overload of literal: null becomes the text "null" and
        // it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds a PortalNotification for the event. The group is, for a service source, the first
     * process whose SERVICE_GROUP matches the service's group; for a dataspace StateAdvisory, the
     * collection name before its first dot; and otherwise the node name. The event is raised with
     * the advisory or exception correlation id, or a node-based default.
     */
    private ImmutableEventDatagram processAdvisory(ImmutableEventDatagram event) {
        try {
            // Without a context or moderator, no notification can be built and null is returned.
            if(ctx == null || ctx.getModerator() == null) {
                return null;
            }
            String correlationId = null;
            if (event instanceof AdvisoryEvent) {
                correlationId = ((AdvisoryEvent) event).getCorrelationId();
            }
            // The exception event check runs second, so its correlation id wins when an event is
            // both kinds.
            if (event instanceof IAbstractExceptionEvent) {
                correlationId = ((IAbstractExceptionEvent) event).getCorrelationId();
            }
            
            FabricAddress source = new FabricAddress(event.getEventSource());
            ComponentReference componentRef = ctx.getModerator().lookupComponent(source);
            
            String eventGroup = thisNode;
            if (componentRef != null && componentRef.getModel() != null && componentRef.getModel().equals(com.alvitra.sef.moderator.ComponentModel.SERVICE)) {
                // The service name is the text after the first "//" in the component name, for
                // example x//Loader gives Loader.
                String serviceName = componentRef.getName().split("//")[1];  
                SLResponse result = null;
                synchronized (tspaceAccessorForNotificationsMutex) {
                    result = tspaceAccessorForNotifications.invokeLanguageRequest("SELECT SERVICE_GROUP FROM \"rs$ServiceTypes\" WHERE SERVICE_NAME='" + quoteLiteral(serviceName) + "'");
                }
                if(result.isOK() && result.getRowSet() != null && result.getRowSet().first()) {
                    String serviceGroup = result.getRowSet().getObject(1).toString();
                    synchronized (tspaceAccessorForNotificationsMutex) {
                        // The first process row with this service group decides the group, and an
                        // unknown group keeps the node name.
                        result = tspaceAccessorForNotifications.invokeLanguageRequest("SELECT PROCESS_NAME FROM \"rs$ProcessConfiguration\" WHERE SERVICE_GROUP='" + quoteLiteral(serviceGroup) + "'");
                    }
                    if(result.isOK() && result.getRowSet() != null && result.getRowSet().first()) {
                        eventGroup = result.getRowSet().getObject(1).toString();
                    } else {
                        ctx.logError("Unknown service group " + serviceGroup + " while processing advisory. Setting eventGroup to " + thisNode);
                    }
                } else {
                    ctx.logError("Unknown service " + serviceName + " while processing advisory. Setting eventGroup to " + thisNode);  
                }                                                              
            } else if(componentRef != null && componentRef.getModel() != null && componentRef.getModel().equals(com.alvitra.sef.moderator.ComponentModel.DATASPACE) && event instanceof StateAdvisory) {
                StateAdvisory dsEvent = (StateAdvisory) event;                
                for (String propertyName : dsEvent.getPropertyNames()) {
                    if (propertyName.equalsIgnoreCase("collection")){
                        String collection = dsEvent.getProperty("collection");
                        // For example a collection Orders.Process gives the group Orders.
                        eventGroup = collection.split("\\.")[0];
                        break;
                    }
                }
            }
            // The source is the component name, else the fabric node name, else "Unknown".
            String sourceName = "Unknown";
            if (componentRef != null) {
                sourceName = componentRef.getName();
            } else if(ctx.getModerator().lookupFabricNode(source) != null) {
                sourceName = ctx.getModerator().lookupFabricNode(source).getName();
            }
            
            PortalNotification notification = new PortalNotification(sourceName, event);
            notification.setGroup(eventGroup);
            DataEvent ev = SDOUtils.createDataEvent(NOTIFICATION_EVENT_ID, notification);
            // Events without their own correlation id share "RsPortalCorrelationId_" plus the node
            // name.
            if(correlationId == null) {
                correlationId = "RsPortalCorrelationId_" + thisNode;
            }
            ev.setCorrelationId(correlationId);  

            Trace.logDebug(this, "Notification sent! Date: " + notification.getDate() + ". Details: " + 
                    notification.getDetails() + ". Source: " + notification.getSource());
            ctx.raiseEvent(ev, 0);
            
            return ev;
        } catch(Exception ex) {
            // Any failure is logged and null is returned, so a broken notification never reaches
            // the event consumer.
            Trace.logException(RedSquareAgent.class, ex, true);
        }
        return null;
    }
    
    
    /**
     * Makes both senders forget their last states, so the next worker run sends the agent state
     * and every process state even if unchanged.
     */
    public void pingAgent(String request) {
        ctx.logInfo("Ping recieved from redsquare manager. Sending agents and processes states.");
        redSquareAgentRegisterSender.needToResend();
        processQueueStateChangeSender.needToResend();
    }

    
    /**
     * Every serviceStateCheckInterval ms, compares each service's live state with the state stored
     * in rs$ServiceTypes, updates the row and raises a change event when they differ. A service
     * whose state cannot be read is stored once as STOPPED.
     */
    private class ServiceStateCheckWorker extends MonitorWorker {

        protected DataspaceAccessor accessor = null;
        
        protected  ServiceStateCheckWorker(String name, String description, long checkInterval) throws FabricException, FabricConnectionException, FabricComponentAccessorException {
            super(name, description, checkInterval);
            
            // The worker uses its own table space accessor, opened here and closed in doStop.
            accessor = connection.createDataspaceAccessor(DataspaceType.TSPACE, tableSpaceName);
        }
        
        @Override
        protected void doStop()
        {
            super.doStop();
            
            if (accessor != null)   {
                accessor.close();
                accessor = null;
            }            
        }
                    
        /**
         * Any Throwable is caught and logged, so one failed run ends without an exception leaving
         * doExecute.
         */
        public void doExecute() {    
            try {                                                                
                // get rowset with all services
                SLResponse response = accessor.invokeLanguageRequest("SELECT SERVICE_NAME,  SERVICE_GROUP, SERVICE_STATE" +
                        " FROM " + escape(SERVICE_TYPE_TABLE_NAME));
                
                if (printSLResponseIfError("Unable to get services from service table", response))  {
                    return;
                }
                
                RowSet rowSet = response.getRowSet();
    
                while (rowSet.next()) {
                    String serviceName = (String) rowSet.getObject("SERVICE_NAME");
                    String prevServiceState = (String) rowSet.getObject("SERVICE_STATE");
                    String serviceGroup = (String) rowSet.getObject("SERVICE_GROUP");
                    // The live state is looked up by the stored service name.
                    ComponentState currentServiceState = context.getServiceManager().getServiceState(serviceName);

                    if (currentServiceState != null) {
                        // For example stored STARTED and live STOPPED update the row and raise an
                        // event; an equal state does nothing.
                        if (!currentServiceState.name().equals(prevServiceState)) {
                            response = accessor.invokeLanguageRequest("UPDATE " + escape(SERVICE_TYPE_TABLE_NAME) +
                                            " SET SERVICE_STATE='" + currentServiceState + "'" +
                                            "WHERE SERVICE_NAME='" + quoteLiteral(serviceName) + "' AND SERVICE_GROUP='"+ quoteLiteral(serviceGroup) +"'");
                            Trace.logDebug(this, "Updating service state for " + serviceName + " to " + currentServiceState);
                            try {
                                sendServiceStateChangeEvent(serviceGroup, serviceName, currentServiceState.name()); //do not send if not changed
                            } catch(Exception ex) {
                                Trace.logError(this, "Unable to send ServiceStateChangeEvent " + ex.getMessage());
                                Trace.logException(this, ex, true);
                            }
                       }
                    } else {
                        // service state is unknown, mark it as stopped
                        if (!prevServiceState.equalsIgnoreCase("STOPPED")) {
                            // Once the row reads STOPPED, later runs raise no more events while
                            // the state stays unknown; the event itself reports UNKNOWN, not
                            // STOPPED.
                            ctx.logDebug("Can not get information about " + serviceName + " service, setting state to STOPPED");

                            
                            response = accessor.invokeLanguageRequest("UPDATE " + escape(SERVICE_TYPE_TABLE_NAME) +
                                            "    SET SERVICE_STATE='STOPPED'" +
                                            " WHERE SERVICE_NAME='" + quoteLiteral(serviceName) + "' AND SERVICE_GROUP='"+ quoteLiteral(serviceGroup) +"'");

                            Trace.logDebug(this, "Updated service state for " + serviceName + " to STOPPED");
                            try {
                                sendServiceStateChangeEvent(serviceGroup, serviceName, "UNKNOWN"); //do not send if not changed
                            } catch(Exception ex) {
                                Trace.logError(this, "Unable to send ServiceStateChangeEvent " + ex.getMessage());
                                Trace.logException(this, ex, true);
                            }

                        }
                    }
                }
            } catch (Throwable et) {
                Trace.logException(this, et, true);
            }
        }
        
        /**
         * The event carries the node, group, service and state text and is raised on the service
         * state change id.
         */
        private void sendServiceStateChangeEvent(String group, String serviceName, String state) throws Exception {
            Trace.logDebug(this, "Sending service state change event!");
            DataEvent statusEvent = (DataEvent) datagramFactory.createEvent(RED_SQUARE_SERVICE_STATE_CHANGE_EVENT_ID);
            ServiceStateChange stateChange = new ServiceStateChange();
            stateChange.setAgentName(thisNode);
            stateChange.setServiceGroup(group);
            stateChange.setServiceName(serviceName);
            stateChange.setServiceState(state);
            statusEvent.setData(stateChange);
            ctx.raiseEvent(statusEvent, 0);
        }
    }

    /**
     * Every agentStateCheckInterval ms, reports a state per configured process and one agent
     * state, then the process list change if flagged. It holds its own table and queue space
     * accessors, opened here and closed in doStop.
     */
    private class AgentRegisterNotificationWorker extends MonitorWorker {
        protected DataspaceAccessor accessor = null;
        protected DataspaceAccessor qAccessor = null;
                
        protected AgentRegisterNotificationWorker(String name, String description, long checkInterval) throws FabricException, FabricConnectionException, FabricComponentAccessorException {
            super(name, description, checkInterval);
            
            accessor = connection.createDataspaceAccessor(DataspaceType.TSPACE, tableSpaceName);
            qAccessor = connection.createDataspaceAccessor(DataspaceType.QSPACE, queueSpaceName);
        }

        @Override
        protected void doStop() {
            super.doStop();
            
            // The forced STOPPED registration is sent before the accessors are closed, whether or
            // not STOPPED was the last state sent.
            redSquareAgentRegisterSender.send(AgentState.STOPPED, true);
            if (accessor != null) {
                accessor.close();
                accessor = null;
            }
            
            if (qAccessor != null) {
                qAccessor.close();
                qAccessor = null;
            }
        }
                    
        /**
         * UNDEPLOYED processes report UNKNOWN, and a suspended queue reports SUSPENDED. Otherwise
         * a process reports SUSPECT when a service of its group is not INITIALIZING, INITIALIZED,
         * STARTING or STARTED, and RUNNING when all are. One SUSPECT process, or any such service
         * anywhere, makes the agent SUSPECT.
         */
        public void doExecute() {    
            try { 
                AgentState agentState = AgentState.RUNNING;                                                
                // get rowset with all process configurations
                SLResponse response = null;
                try {
                    response = accessor.invokeLanguageRequest("SELECT * FROM " + escape(PROCESS_CONFIGURATION_TABLE_NAME));
                } catch (FabricComponentAccessorException ex) {
                    Trace.logDebug(RedSquareAgent.class, "Unable to get processTypes");
                    return;
                }
                if (printSLResponseIfError("Unable to get processTypes", response)) {
                    return;
                }
                
                RowSet rowSet = response.getRowSet();
    
                while (rowSet.next()) {
                    ProcessQueueState queueState = null;
                    String procGroup = (String) rowSet.getObject("SERVICE_GROUP");
                    String procName = (String) rowSet.getObject("PROCESS_NAME");
                    Trace.logDebug(this, "Process name: " + procName);
                    // The stored text must exactly match a ProcessDeploymentState name, or valueOf
                    // throws and the Throwable handler ends this run.
                    ProcessDeploymentState state = ProcessDeploymentState.valueOf((String) rowSet.getObject("PROCESS_STATE"));
                    Trace.logDebug(this, "Status is: " + state);                    
                    if(state == ProcessDeploymentState.UNDEPLOYED) {
                        processQueueStateChangeSender.send(procName, ProcessQueueState.UNKNOWN);
                        continue;
                    }                                                                                           
                    Trace.logDebug(this, "Getting Queue State for " + procName + processQueueSuffix);
                    try {
                        // A queue state text with no matching ProcessQueueState name throws
                        // IllegalArgumentException, which the outer handler catches, ending the
                        // run.
                        String qState = getProcessState(qAccessor, procName);
                        if (qState != null) {
                            queueState = ProcessQueueState.valueOf(qState);
                        } else {
                            queueState = ProcessQueueState.UNKNOWN;
                        }
                    } catch (FabricComponentAccessorException ex) {
                        ctx.logError("Unable to get Process State for " + procName);
                    }
                    // queueState stays null when the queue lookup threw, so such a process falls through
                    // to the service check like any non-suspended one.
                    if (queueState == ProcessQueueState.SUSPENDED) {
                        processQueueStateChangeSender.send(procName, queueState);
                    } else {
                        try {
                            response = accessor.invokeLanguageRequest("SELECT " +
                                    "    SERVICE_NAME, " +
                                    "    SERVICE_GROUP " +
                                    "FROM " + escape(SERVICE_TYPE_TABLE_NAME) +
                                    "WHERE " +
                                    "    SERVICE_GROUP='" + quoteLiteral(procGroup) + "' AND " +
                                    "    SERVICE_STATE <> 'INITIALIZING' AND " +
                                    "    SERVICE_STATE <> 'INITIALIZED' AND " +
                                    "    SERVICE_STATE <> 'STARTING' AND " +
                                    "    SERVICE_STATE <> 'STARTED'");
                        } catch (FabricComponentAccessorException ex) {
                            Trace.logDebug(this, "Unable to get Service state info for " + procGroup);
                            continue;
                        }
                        if (printSLResponseIfError("Unable to get Service state info for " + procGroup, response)) {
                            continue;
                        }

                        RowSet serviceRowSet = response.getRowSet();
                        // No row means every service of the group is in one of the four starting
                        // or started states.
                        if(!serviceRowSet.first()) {
                            Trace.logDebug(this, "No services with bad states sending running event!");
                            processQueueStateChangeSender.send(procName, ProcessQueueState.RUNNING);
                        } else {
                            Trace.logDebug(this, "Found some NOK services for " + procGroup);
                            processQueueStateChangeSender.send(procName, ProcessQueueState.SUSPECT);
                            agentState = AgentState.SUSPECT;
                        }
                    }
                }
                // This check covers every service, so a failing service in a group with no
                // configured process still makes the agent SUSPECT.
                try {
                    response = accessor.invokeLanguageRequest("SELECT " +
                            "    SERVICE_NAME, " +
                            "    SERVICE_GROUP " +
                            "FROM " + escape(SERVICE_TYPE_TABLE_NAME) + " " +
                            "WHERE " +
                            "    SERVICE_STATE <> 'INITIALIZING' AND " +
                            "    SERVICE_STATE <> 'INITIALIZED' AND " +
                            "    SERVICE_STATE <> 'STARTING' AND " +
                            "    SERVICE_STATE <> 'STARTED'");
                } catch (FabricComponentAccessorException ex) {
                    Trace.logError(this, "Unable to get Service state info.");
                    Trace.logException(this, ex, true);
                    response = null;
                }
                if (response != null && !printSLResponseIfError("Unable to get Service state info.", response)) {
                    RowSet serviceRowSet = response.getRowSet();
                    if (serviceRowSet.first()) {
                        agentState = AgentState.SUSPECT;
                    }
                }
                // The agent state is sent before the process list change event.
                redSquareAgentRegisterSender.send(agentState);
                
                //raise event about process instance change
                sendProcessInstanceChangeEvent();
            } catch (Throwable et) {
                Trace.logException(this, et, true);
            }
        }

        
        private void sendProcessInstanceChangeEvent() {
            if(needToNotifyAboutProcessInstanceChanges) {
                // The flag is cleared before sending, so a change made meanwhile is sent next time;
                // a failed change event is not retried until the flag is set again.
                needToNotifyAboutProcessInstanceChanges = false;
                Trace.logDebug(RedSquareAgent.class, "Sending instance change event!");
                try {
                    DataEvent statusEvent = (DataEvent) datagramFactory.createEvent(PROCESS_INSTANCE_CHANGE_EVENT_ID);
                    statusEvent.setData(new ProcessListChangeResponse(context.getName()));
                    ctx.raiseEvent(statusEvent, 0);
                } catch (Exception ex) {
                    Trace.logDebug(this, "Unable to send process instance change event!");
                    Trace.logException(RedSquareAgent.class, ex, true);
                }
            }
        }        
        
        
        /**
         * Returns the first column of the first row of SHOW QUEUE STATE for the process queue, or
         * null when the request fails or returns no row.
         */
        protected  String getProcessState(DataspaceAccessor accessor, String processName)  throws FabricComponentAccessorException, SQLException {
            SLResponse response = accessor.invokeLanguageRequest("SHOW QUEUE STATE FOR " + escape(processName + processQueueSuffix));
            if (printSLResponseIfError("Unable to get process state.", response))  {
                return null;
            }
            
            RowSet rowSet = response.getRowSet();
            rowSet.beforeFirst();
            if (rowSet.next())   {
                return (String) rowSet.getObject(1);
            }
            
            return null;
        }
    }

    /**
     * Raises the agent state when it differs from the last one sent or when 60000 ms have passed
     * since then. needToResend or a forced send clears the last state so the next call always
     * raises it, and a failed raise clears it too, so the next call retries.
     */
    class RedSquareAgentRegisterSender {
        private AgentState previousAgentState = null;
        private long previousAgentStateSendTime = 0;
        private volatile boolean needToResendAgentState = false; //if restart redsquare-manager and need to send states again
        
        void send(AgentState state) {
            send(state, false);
        }
        
        /**
         * Synchronized, because the worker's runs, its doStop and pingAgent can reach this sender
         * from different threads.
         */
        synchronized void send(AgentState agentState, boolean isForced) {
            if (needToResendAgentState || isForced) {
                needToResendAgentState = false;
                this.previousAgentState = null;
            }
            // With RUNNING sent at t=0, another RUNNING at t=30s is skipped and one at t=60s is
            // sent, while SUSPECT is sent at once.
            if((agentState != previousAgentState) || ((System.currentTimeMillis() - previousAgentStateSendTime) >= 60000L)) {
                try {
                    DataEvent statusEvent = (DataEvent) datagramFactory.createEvent(RED_SQUARE_AGENT_REGISTER_EVENT_ID);
                    AgentRegisterEvent event = new AgentRegisterEvent(context.getName());
                    event.setNodeName(thisNode);
                    event.setState(agentState);
                    statusEvent.setData(event);
                    ctx.raiseEvent(statusEvent, 0);
                    previousAgentStateSendTime = System.currentTimeMillis();
                    previousAgentState = agentState;
                } catch (Exception ex) {
                    Trace.logDebug(this, "Unable to send agent state change event!");
                    Trace.logException(RedSquareAgent.class, ex, true);
                    // Clearing the last state means the next call raises the event even if the
                    // state is unchanged.
                    this.previousAgentState = null;
                }
            }
        }
        
        public void needToResend() {
            needToResendAgentState = true;
        }
    }

    /**
     * Keeps the last state and send time per process name. A state is raised when none is stored,
     * when it changed, or when agentStateDuplicateSendInterval has passed. needToResend clears the
     * whole map.
     */
    class ProcessQueueStateChangeSender {
        private  Map<String, Pair<ProcessQueueState, Long>> states = new ConcurrentHashMap<String, Pair<ProcessQueueState, Long>>();
        
        public void needToResend() {
            states.clear();
        }
        
        public void send(String processName, ProcessQueueState state) {
            send(processName, state, null);
        }
        
        public synchronized void send(String processName, ProcessQueueState state, String orgId) {
            Pair<ProcessQueueState, Long> p = states.get(processName);
            // With the default 30000 ms, RUNNING at t=0 is sent, RUNNING again at t=10s is
            // skipped, and RUNNING at t=30s is sent.
            if(p == null || (p.first != state) || ((System.currentTimeMillis() - p.second) >= agentStateDuplicateSendInterval)) {
                try {
                    DataEvent statusEvent = (DataEvent) datagramFactory.createEvent(PROCESS_STATE_CHANGE_EVENT_ID);
                    ProcessStateChangeResponse data = new ProcessStateChangeResponse(processName, state, thisNode, ctx.getType() + "." + ctx.getName());
                    data.setOrganization(orgId);
                    statusEvent.setData(data);
                    ctx.raiseEvent(statusEvent, 0);
                    // DELETED removes the process from the map instead of storing it, so a process
                    // created again under the same name is reported at once.
                    if (state != ProcessQueueState.DELETED) {
                        states.put(processName, new Pair<ProcessQueueState, Long>(state, System.currentTimeMillis()));
                    } else {
                        states.remove(processName);
                    }
                } catch (Exception ex) {
                    Trace.logDebug(this, "Unable to send process state change event!");
                    Trace.logException(RedSquareAgent.class, ex, true);
                    // A failed raise removes the entry, so the next call for this process sends
                    // again.
                    states.remove(processName);
                }
            }
        }
    }    
}
