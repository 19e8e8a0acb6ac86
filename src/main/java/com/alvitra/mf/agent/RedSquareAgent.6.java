package com.alvitra.mf.agent;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.ds.collection.AuditQueue;
import com.alvitra.cli.ds.collection.ProcessQueue;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessStateChange;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.mf.agent.enums.NotificationType;
import com.alvitra.mf.agent.sdo.CallUserFunctionRequest;
import com.alvitra.mf.agent.sdo.InvokeQueryRequest;
import com.alvitra.mf.agent.sdo.ListDataspacesRequest;
import com.alvitra.mf.agent.sdo.ListDataspacesResponse;
import com.alvitra.mf.agent.sdo.ListUserFunctionsRequest;
import com.alvitra.mf.agent.sdo.ListUserFunctionsResponse;
import com.alvitra.mf.agent.sdo.ProcessIdentifier;
import com.alvitra.mf.agent.sdo.ProgressNotification;
import com.alvitra.mf.agent.sdo.RedSquareOperationResponse;
import com.alvitra.mf.manager.sdo.PortalNotification;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RedSquareAgent extends AbstractSystemService
{
    private final String INSTALL_FILE_NAME = "/" + FILE_PATH + "/InstallRedSquareAgent.sql";

    protected String processQueueSuffix = ".Process";

    protected String           auditQueueName              = "";
    protected String           sqlAuditQueueName           = "";
    protected String           userOperationAuditQueueName = "";

    protected FabricConnection connection                  = null;
    protected DataspaceAccessor tspaceAccessor              = null;
    protected DataspaceAccessor qspaceAccessor              = null;
    protected DataspaceAccessor tspaceAccessorForNotifications              = null;
    protected EventDatagramFactory   datagramFactory            = null;

    protected String                     tableSpaceName              = null;
    protected String                     queueSpaceName              = null;



    private volatile boolean needToNotifyAboutProcessInstanceChanges = false;

    private String thisNode =null;

    @SuppressWarnings("unused")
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
                Object[] names = splitAndValidateDataspaceName(dataspace);
                openAccessorAndExecuteOperation(names, (accessor) -> {
                    listUserFunctions(accessor, functions);
                    return null;
                });
            }
        }

        return functions;
    }

    private void listUserFunctions(DataspaceAccessor accessor, ListUserFunctionsResponse functions) throws Exception {
        SLResponse response = accessor.invokeLanguageRequest("list functions");
        if (printSLResponseIfError("Unable to get list functions in dataspace " + accessor.getName() + ".", response)) {
            return;
        }

        RowSet rowSet = response.getRowSet();
        while (rowSet.next()) {
            ListUserFunctionsResponse.UserFunction function = new ListUserFunctionsResponse.UserFunction(context.getName(), accessor.getComponentType() + "." +
                    accessor.getComponentName(), rowSet.getString(1));
            response = accessor.invokeLanguageRequest("describe function " + function.getFunctionName() + " parameters");
            if (printSLResponseIfError("Unable to get function parameters, " + function.getFunctionName() + " in dataspace " + function.getDataspace() + ".", response)) {
                continue;
            }
            while (response.getRowSet().next()) {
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

    @SuppressWarnings("unused")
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

        String query = "call " + function.getFunctionName() + "(" +
                function.getArguments().stream().map(a -> "?").collect(Collectors.joining(","))
                + ")";
        return accessor.callFunction(query, function.getArguments().toArray(new Object[]{}));
    }

    @SuppressWarnings("unused")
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

    private Object invokeQuery(DataspaceAccessor accessor, InvokeQueryRequest request) throws DataspaceComponentException {
            return accessor.callFunction(request.getQuery(), request.getArguments().toArray(new Object[]{}));
    }

    @SuppressWarnings("unused")
    private Object listDataspaces(String jsondata) throws Exception {
        ListDataspacesRequest request = deserialize(jsondata, ListDataspacesRequest.class);
        Trace.logDebug(this, "Getting list dataspaces of event scope {}.", new Object[]{request.getEventScopes()});

        return listDataspaces(request, context);
    }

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

    public static ListDataspacesResponse listDataspaces(ListDataspacesRequest request, RuntimeContext context) {
        // No event scopes means all dataspaces
        if (request.getEventScopes() != null) {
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

    protected void initializeSystemTablesAndAccessors() throws Exception {
        ctx.logInfo("Initialization of system tables and accessors...");
        
        DataspaceManager dsManager = context.getDataspaceManager();
        if (dsManager.lookup(tableSpaceName) == null) {
            ctx.logInfo("Table space '" + tableSpaceName + "' does not exist. Recreation...");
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

        tspaceAccessorForNotifications = connection.createDataspaceAccessor( RuntimeContext.getInstance( ).getName( ),
                DataspaceType.TSPACE,
                tableSpaceName);

        InputStream in = getClass().getResourceAsStream(INSTALL_FILE_NAME);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String strLine;
        while ((strLine = br.readLine()) != null) {
            Trace.logDebug(this, "Processing SQL line from file: " + strLine);

            if (strLine.startsWith("DROP")) {
                // don't want to drop anything if just starting agent
                Trace.logDebug(this, "No need in DROP when initializing Agent.");
                continue;
            }

            printSLResponseIfError("Failed to execute SQL request '" + strLine + "'.", tspaceAccessor.invokeLanguageRequest(strLine));
        }

        in.close();
        
        checkSystemTable("rs$ProcessConfiguration");
        checkSystemTable("rs$ServiceTypes");
        checkSystemTable("rs$Notifications");
        initNotifications();


        if (qspaceAccessor.lookupCollection(auditQueueName) == null) {
            String req="";
            req = "CREATE PERSISTENT AUDIT QUEUE " + escape(auditQueueName) + " CONSTRAINED BY " + escape("event.audit.process") + " CONSUMER";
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
        checkSystemQueue(auditQueueName);
        checkSystemQueue(sqlAuditQueueName);

        ctx.logInfo("System tables initialized and accessors opened.");
    }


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
        return process.getProcessType() + processQueueSuffix;
    }

    private RedSquareOperationResponse processFailedOperation(SLResponse response, String processId) {
        return processFailedOperation(response.getText(), processId);
    }

    private RedSquareOperationResponse processFailedOperation(String errorMessage, String processId) {
        RedSquareOperationResponse operationResponse = new RedSquareOperationResponse(processId);
        operationResponse.setSuccess(false);
        if (errorMessage != null) {
            operationResponse.setErrorMessage(errorMessage);
        }

        return operationResponse;
    }

    /**
     * Returns true in case of error.
     */
    private boolean printSLResponseIfError(String message, SLResponse response) {
        if (response != null && !response.isOK()) {
            Trace.logError(this, message + " Cause: " + getSLResponseError(response));
            return true;
        }
        return false;
    }

    private String getSLResponseError(SLResponse response) {
        if (response != null && !response.isOK()) {
            String cause = null;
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
        needToNotifyAboutProcessInstanceChanges = true;
    }

    private String getUserName(ImmutableEventDatagram event) {
        FabricAddress address = new FabricAddress(event.getEventSource());
        ComponentReference component = ctx.getModerator().lookupComponent(address);

        String userName = null;
        if (component != null) {
            String sourceName = component.getName();
            userName = sourceName.split("\\.")[1].split("@")[0];
        }

        return userName;
    }

    private String escape(String toEscape) {
        return "\"" + toEscape + "\"";
    }

    private void sendOperationStateEvent(ProgressNotification notification) {
        try {
            DataEvent event = (DataEvent) datagramFactory.createEvent("event.redsquare.agent.OperationProgress");
            event.setData(notification);

            ctx.raiseEvent(event, 0);
        } catch (Exception e) {
            Trace.logDebug(this, "Unable to send operation status event!");
            Trace.logException( this,e,true);
        }
    }

    private Object getDataFromImmutable(ImmutableEventDatagram event) throws Exception {
        if (event instanceof DataEvent) {
            return ((DataEvent) event).getData();
        } else {
            throw new Exception("Unsupported event type.");
        }
    }

    private static void addProcessStateChangePrototype(String eventId) throws Exception {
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

        AuditEvent event = (AuditEvent) EventDatagramFactory.getInstance().createEvent("event.audit.user");

        event.setAuditData("User " + process.getUserName() + " " + action + " " + process.getProcessId() + ".");
        event.setContentType(AuditEvent.ContentType.TEXT);

        if (process.getUserName() != null) {
            event.setEventStringProperty("userName", process.getUserName());
        }

        if (process.getComment() != null) {
            event.setEventStringProperty("userComment", process.getComment());
        }

        event.setSeverity(Severity.WARNING);
        event.setCorrelationId(process.getProcessId());
        event.setEventGroupId(process.getProcessType());

        ctx.raiseEvent(event, 0);

        PortalNotification notification = new PortalNotification();
        notification.setSource(thisNode);
        notification.setSeverity(com.alvitra.sdo.enums.Severity.GENERIC);
        notification.setType(NotificationType.UserAction);
        notification.setDescription("User " + process.getUserName() + " " + action + " " + process.getProcessId() + ".");
        notification.setDetails(process.getComment() != null ? process.getComment() : "");
        notification.setGroup(thisNode);

        DataEvent notificationEvent = SDOUtils.createDataEvent("event.redsquare.notification", notification);

        notificationEvent.setCorrelationId(process.getProcessId());
        ctx.raiseEvent(notificationEvent, 0);
    }

    public interface FunctionWithException<T> {
        Object execute(T argument) throws Exception;
    }

}
