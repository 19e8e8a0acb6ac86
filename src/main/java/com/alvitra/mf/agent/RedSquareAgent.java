package com.alvitra.mf.agent;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.collection.AuditQueue;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.mf.agent.enums.QueueType;
import com.alvitra.mf.agent.sdo.CreateQueueRequest;
import com.alvitra.mf.agent.sdo.ProgressNotification;
import com.alvitra.mf.agent.sdo.RedSquareOperationResponse;
import com.alvitra.mf.agent.sdo.RedSquareRequestWrapper;
import com.alvitra.mf.agent.sdo.RedSquareResponseWrapper;
import com.alvitra.mf.utils.ConfigurationChecker;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import java.util.Map;

// System service that manages processes, queues, notifications and agent registration for Red Square.
public class RedSquareAgent extends AbstractSystemService {

    static {
        try {
            //Preparing environment for RedSquare
            ConfigurationChecker.checkSemanticTypes();
            ConfigurationChecker.checkEventPrototypes();
        } catch (Exception e) {
            Trace.logException(RedSquareAgent.class, e, true);
        }
    }

    public static final int MAX_TEXT_FIELD_WIDTH = 80;

    // 5 MB
    private static final int ZIP_LOG_FILE_MAX_SIZE = 5242880;

    // Northbound event IDs
    public static final String PROCESS_STATE_CHANGE_EVENT_ID = "event.redsquare.agent.ProcessStateChange";
    public static final String NOTIFICATION_EVENT_ID = "event.redsquare.notification";
    public static final String PROCESS_INSTANCE_CHANGE_EVENT_ID = "event.redsquare.agent.ProcessListChange";
    public static final String RED_SQUARE_AGENT_REGISTER_EVENT_ID = "event.redsquare.agent.Register";
    public static final String RED_SQUARE_AGENT_OPERATION_PROGRESS_EVENT_ID = "event.redsquare.agent.OperationProgress";
    public static final String RED_SQUARE_SERVICE_STATE_CHANGE_EVENT_ID = "event.redsquare.agent.ServiceStateChange";
    public static final String RED_SQUARE_LOG_LINE_EVENT_ID = "event.redsquare.agent.LogLine";
    public static final String PROCESS_INSTANCE_CHANGE_EVENT_FOR_TRIGGER_EVENT_ID = "event.instance.change";
    public static final String AGENT_GET_LOG_FILE_REQUEST_EVENT_ID = "event.redsquare.agent.GetLogFileRequest";
    public static final String AGENT_GET_LOG_FILE_RESPONSE_EVENT_ID = "event.redsquare.agent.GetLogFileResponse";

    // Table names
    private final String NOTIFICATIONS_TABLE_NAME = "rs$Notifications";
    private final String SERVICE_TYPE_TABLE_NAME = "rs$ServiceTypes";
    private final String PROCESS_CONFIGURATION_TABLE_NAME = "rs$ProcessConfiguration";

    // Operation entry points
    private final String INSTALL_FIRST_OPERATION_NAME = "installAgentStart";
    private final String DEPLOY_FIRST_OPERATION_NAME = "deployProcessStart";
    private final String UNDEPLOY_FIRST_OPERATION_NAME = "undeployProcessStart";
    private final String PROVISION_FIRST_OPERATION_NAME = "doProvisionStart";
    private final String CREATE_QUEUE_FIRST_OPERATION_NAME = "createQueueStart";
    private final String DROP_QUEUE_FIRST_OPERATION_NAME = "dropQueueStart";
    private final String REMOVE_PROCESS_TYPE_FIRST_OPERATION_NAME = "removeProcessStart";

    private static final String SERVICE_GROUP_PROPERTY = "service.group";

    // Static members
    private static EventConsumer logConsumer = null;

    private final String FILE_PATH = RedSquareAgent.class.getPackage().getName().replaceAll("\\.", "/");
    private final String INSTALL_FILE_NAME = "/" + FILE_PATH + "/InstallRedSquareAgent.sql";

    // Suffix of process queue names
    protected String processQueueSuffix = ".Process";

    protected String auditQueueName = "";

    protected String sqlAuditQueueName = "";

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
    protected Long agentStateDuplicateSendInterval = null;

    // XML serializer to convert datagram data (which is xml) to java object
    protected XSerializer serializer = null;

    // controls the sending of events for process instance changes.
    private volatile boolean needToNotifyAboutProcessInstanceChanges = false;

    // Agent name this is node name string on which agent is deployed
    private String thisNode = null;

    // heartbeat worker - ServiceStateCheckWorker and AgentRegisterNotificationWorker are started in start()
    AgentRegisterNotificationWorker agentRegisterNotificationWorker = null;
    ServiceStateCheckWorker serviceStateCheckWorker = null;

    // user operation queue
    AuditQueue userOperationQueue = null;

    //this json serializer is used to deserialize json request data into objects
    //serializer is obtained in doInit method
    private JSONSerializer jsonSerializer = null;

    private String defaultNotificationConsumerName = "RedSquare_Notification_Consumer_";

    // notification listeners and consumers
    private GroupNotificationsListener groupNotificationsListener;
    private EventAsyncConsumer groupNotificationsConsumer;
    private Map<String, EventAsyncConsumer> notificationsConsumers;

    // senders used by the heartbeat workers
    private ProcessQueueStateChangeSender processQueueStateChangeSender;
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

    protected void doInit() throws ServiceFrameworkException {

        try {
            ConfigurationChecker.createTriggers(ctx, "/resources/RedSquareAgentTriggers.slang");

            //Initialize Fabric connection
            connection = new FabricConnectionFactory().createConnection();
            connection.open();

            //Get table space name from property
            tableSpaceName = ctx.lookupStringProperty("table.space.name");
            ctx.logInfo("Table space name '" + tableSpaceName + "'.");


            //Get queue space name from property
            queueSpaceName = ctx.lookupStringProperty("queue.space.name");
            ctx.logInfo("Queue space name '" + queueSpaceName + "'.");

            // Get agent state check interval
            if (sco.hasProperty("agent.state.check.interval")) {
                agentStateCheckInterval = ctx.lookupNumericProperty("agent.state.check.interval");
                ctx.logInfo("Interval for agent state check is '" + agentStateCheckInterval + "'.");
            } else {
                agentStateCheckInterval = 10000L;
                ctx.logInfo("Interval for agent state check is not specified, setting to default " + agentStateCheckInterval + "ms.");
            }

            // Get agent duplicate sending interval
            if (sco.hasProperty("agent.state.duplicate.send.interval")) {
                agentStateDuplicateSendInterval = ctx.lookupNumericProperty("agent.state.duplicate.send.interval");
                ctx.logInfo("Interval for agent state duplicate send is '" + agentStateDuplicateSendInterval + "'.");
            } else {
                agentStateDuplicateSendInterval = 30000L; // 30 sec.
                ctx.logInfo("Interval for agent state duplicate send is not specified, setting to default " + agentStateDuplicateSendInterval + "ms.");
            }

            // Get service state check interval
            if (sco.hasProperty("service.state.check.interval")) {
                serviceStateCheckInterval = ctx.lookupNumericProperty("service.state.check.interval");
                ctx.logInfo("Interval for service state checks is '" + serviceStateCheckInterval + "'.");
            } else {
                serviceStateCheckInterval = 5000L;
                ctx.logInfo("Interval for service state check is not specified setting to default " + serviceStateCheckInterval + "ms.");
            }

            //Create xml serializer
            serializer = context.getXSerializerFactory().createSerializer("RedSquareAgentSerializer");
            serializer.mapAttribute("SemanticType", "class");

            thisNode = connection.getModerator().getFabricNode().getName();
            Trace.logDebug(this, "Red Square agent is installed on '" + thisNode + "' node");

            connection.bindProducerFor("event.audit.user");

            //get event datagram factory and moderator to use them in all methods of class
            datagramFactory = this.context.getEventDatagramFactory();

            moderator = this.context.getModerator();

            // audit queue names are derived from the service name
            auditQueueName = this.context.getName() + ".Audit";
            sqlAuditQueueName = this.context.getName() + ".SQLAudit";
            userOperationAuditQueueName = this.context.getName() + ".UserAudit";

            //Initialize required tables and obtain accessors for all needed queues
            initializeSystemTablesAndAccessors();

            //get json serializer each time when doInit called
            jsonSerializer = HTTPUtils.getJsonSerializerForFabric();

        } catch (Exception error) {
            throw new ServiceFrameworkException(6065, error.getMessage());
        }
    }

    public void destroy() {
        try {
            //closing all accessors
            if (tspaceAccessor != null)
                tspaceAccessor.close();
            if (tspaceAccessorForNotifications != null)
                tspaceAccessorForNotifications.close();

            if (qspaceAccessor != null)
                qspaceAccessor.close();

            //closing fabric connection
            if (connection != null)
                connection.close();


        } catch (FabricConnectionException e) {
            Trace.logException(this, e, true);
        }
    }


    public void start() {
        ctx.logDebug("Starting RS Agent "+ thisNode +" heartbeat threads.");

        try {
            ctx.logDebug("Starting service state check heartbeat thread.");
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
            agentRegisterNotificationWorker = new AgentRegisterNotificationWorker("AgentRegistrationsAndProcessNotifications", "Send agent state each time interval, send processes state every time interval", agentStateCheckInterval);
            agentRegisterNotificationWorker.start();
        }
        catch (Exception e) {
            ctx.logError("Unable to set " + agentStateCheckInterval + " timeout for AgentRegisterNotifictionWorker.");
        }

        try {
            ctx.logDebug("Opening listeners for registered notifications...");
            startGroupNotificationsConsumer();
        } catch (Exception e) {
            ctx.logError("Unable to open listeners for notifications. " + e.getMessage());
        }
    }

    public void stop() {

        ctx.logDebug("Stopping notifications listeners...");
        try {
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
            Thread.sleep(1000);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        ctx.logDebug("RS Agent heartbeat threads stopped.");
    }

    public RedSquareResponseWrapper dispatchRequest(ImmutableEventDatagram event) throws Exception {
        Object result = null;
        RedSquareRequestWrapper wrapper = (RedSquareRequestWrapper) getDataFromImmutable(event);

        if (wrapper == null) {
            throw new Exception("Null data in redsquare request.");
        } else if (wrapper.getId() == null) {
            throw new Exception("Null id in redsquare request data.");
        } else {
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
                    ctx.logError("Unknown redsquare request id:" + wrapper.getId());
            }
        }
        return new RedSquareResponseWrapper(result);
    }

    private <T> T deserialize(String jsondata, Class<T> clazz) throws SerializerException {
        return (T) jsonSerializer.deserialize(clazz, jsondata);
    }

    // doubles single quotes so the value stays inside a quoted string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public RedSquareOperationResponse createQueue(String jsondata, String userName) throws Exception {
        CreateQueueRequest request = deserialize(jsondata, CreateQueueRequest.class);

        //send notification
        sendOperationStateEvent(new ProgressNotification(CREATE_QUEUE_FIRST_OPERATION_NAME,
                "createQueueBeginDataBaseUpdate", "Starting queue creation...", "OK", userName));
        //create response
        RedSquareOperationResponse response = new RedSquareOperationResponse();

        sendOperationStateEvent(new ProgressNotification("createQueueBeginDataBaseUpdate", "createQueueBeginDataBaseUpdate", "Updating queue configuration...", "RUNNING", userName));

        String queueType;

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

        String req = "CREATE PERSISTENT " + queueType + " QUEUE " + escape(request.getQueueName()) + " CONSTRAINED BY " + escape(request.getEventId()) + " CONSUMER";

        if (request.getQueueType() == QueueType.PROCESS_QUEUE) {
            req += " max attempts " + request.getDeliveryAttempts() + " offer interval " + request.getOfferInterval() +
                    " recipient timeout " + request.getTimeout() + " suspend on fail " + request.isSuspendOnFailure() + " parallel degree " + request.getNumberOfConsumers();
        }

        String queueName = request.getQueueName().split("\\.")[0];

        SLResponse slResponse = qspaceAccessor.invokeLanguageRequest(req);

        if (slResponse != null && slResponse.isOK()) {
            if (request.getQueueType() == QueueType.PROCESS_QUEUE) {
                try {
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
                String createEventTriggerRequest = "create event trigger \"InstanceChangeTrigger\" on [" + request.getQueueName() + "] on update as { raise event this.getCurrentEvent() on [" + PROCESS_INSTANCE_CHANGE_EVENT_FOR_TRIGGER_EVENT_ID + "]; }";
                SLResponse triggerResponse = qspaceAccessor.invokeLanguageRequest(createEventTriggerRequest);

                printSLResponseIfError("Unable to create trigger for " + request.getQueueName() + " of " + request.getQueueType() + " type, request: " + createEventTriggerRequest, triggerResponse );

            }

            sendOperationStateEvent(new ProgressNotification("createQueueBeginDataBaseUpdate", "", "Updating Process Queue configuration...", "OK", userName));

            //now we need to update table with <process name> - <event name> mapping
            String command = "UPDATE \""+PROCESS_CONFIGURATION_TABLE_NAME+"\" SET CONSTRAINT_EVENT='"+escapeLiteral(request.getEventId())+"' WHERE PROCESS_NAME='"+escapeLiteral(queueName)+"'";
            SLResponse slTableUpdateResponse = tspaceAccessor.invokeLanguageRequest(command);
            printSLResponseIfError("Unable to update configuration table!", slTableUpdateResponse);

        } else {
            printSLResponseIfError("Unable to create collection " + request.getQueueName() + " of " + request.getQueueType() + " type.", slResponse);
            response.setErrorMessage("Unable to create queue");
            response.setAdditionalMessage("Unable to create queue");
            response.setSuccess(false);
            sendOperationStateEvent(new ProgressNotification("createQueueBeginDataBaseUpdate", "", "Unable to create " + request.getQueueName() + " of " + request.getQueueType() + " type. Cause: " + getSLResponseError(slResponse), "NOK", userName));
            return response;
        }

        return response;
    }

}
