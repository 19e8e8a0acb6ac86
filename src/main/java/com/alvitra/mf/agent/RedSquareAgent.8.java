package com.alvitra.mf.agent;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.utils.Pair;
import com.alvitra.mf.agent.enums.AgentState;
import com.alvitra.mf.agent.enums.ProcessDeploymentState;
import com.alvitra.mf.agent.enums.ProcessQueueState;
import com.alvitra.mf.agent.sdo.AgentRegisterEvent;
import com.alvitra.mf.agent.sdo.ProcessListChangeResponse;
import com.alvitra.mf.agent.sdo.ProcessStateChangeResponse;
import com.alvitra.mf.agent.sdo.ServiceStateChange;
import com.alvitra.mf.manager.sdo.PortalNotification;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.Moderator;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * System service that reports agent, process queue, and service states, and turns enabled fabric
 * events into portal notifications.
 */
public class RedSquareAgent extends AbstractSystemService{
    
    protected String processQueueSuffix = ".Process";
    
    protected FabricConnection connection = null;    
    protected DataspaceAccessor tspaceAccessorForNotifications = null;
    protected final Object tspaceAccessorForNotificationsMutex = new Object();

    protected EventDatagramFactory datagramFactory = null;
    protected Moderator moderator = null;

    protected String tableSpaceName = null;
    protected String queueSpaceName = null;
    
    /**
     * Minimum age in ms before an unchanged process state is sent again.
     */
    protected Long agentStateDuplicateSendInterval = null;
    /**
     * Set elsewhere and cleared by the worker after its next attempt to raise ProcessListChange.
     */
    private volatile boolean needToNotifyAboutProcessInstanceChanges = false;
    
    private String thisNode = null;  

    private ProcessQueueStateChangeSender processQueueStateChangeSender;
    private RedSquareAgentRegisterSender redSquareAgentRegisterSender;
    
   
    /**
     * Raises a portal notification for an incoming event only when rs$Notifications has ENABLED
     * set for its event id.
     */
    class NotificationListener implements FabricEventListener
    {
        @Override
        public void onEvent(ImmutableEventDatagram event)         
        {                
            // check whether notifications are enabled for this event
            SLResponse response = null;
            try {
                // The notification accessor is shared with processAdvisory, so every request on it
                // is made while holding the mutex.
                synchronized (tspaceAccessorForNotificationsMutex) {
                    response = tspaceAccessorForNotifications.invokeLanguageRequest("SELECT ENABLED FROM " + escape("rs$Notifications") + " WHERE EVENT_ID='" + quoteLiteral(event.getEventId()) + "'");                
                }
                if (printSLResponseIfError("Failed to select enabled from notifications table.", response)) {
                    return;
                }
            } catch (Exception ex) {
                Trace.logError(this, "Unable to process event " + event + ". Cuase: " + ex.getMessage());
                Trace.logException(this, ex, true);
                return;
            }
            
            RowSet rowSet = response.getRowSet();
            // An event with no row in rs$Notifications raises no notification.
            if (rowSet.isEmpty()) {
                return;
            }
            try {  
                rowSet.beforeFirst();
                boolean isEnabled = false;
                // Each row overwrites the flag, so with several rows for one event id the last row
                // decides.
                while (rowSet.next()) {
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

    /**
     * Doubles single quotes for use inside an SL string literal, e.g. it's becomes it''s. A null
     * value becomes the text "null".
     */
    private static String quoteLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds a PortalNotification for the event, assigns it a group, and raises it as
     * event.redsquare.notification. Returns the raised event, or null when nothing was raised.
     */
    private ImmutableEventDatagram processAdvisory(ImmutableEventDatagram event) {
        try {
            // Without a moderator nothing can be resolved, so no notification is raised and null
            // is returned.
            if(ctx == null || ctx.getModerator() == null) {
                return null;
            }
            String correlationId = null;
            if (event instanceof AdvisoryEvent) {
                correlationId = ((AdvisoryEvent) event).getCorrelationId();
            }
            // If an event is both kinds, the exception event's correlation id wins.
            if (event instanceof IAbstractExceptionEvent) {
                correlationId = ((IAbstractExceptionEvent) event).getCorrelationId();
            }
            
            FabricAddress source = new FabricAddress(event.getEventSource());
            ComponentReference componentRef = ctx.getModerator().lookupComponent(source);
            
            // The group defaults to this node's name. A service event is resolved via its service
            // group to a process name. A dataspace state advisory uses the first dot-separated
            // part of its collection, e.g. "orders.items" gives "orders".
            String eventGroup = thisNode;
            if (componentRef != null && componentRef.getModel() != null && componentRef.getModel().equals(com.alvitra.sef.moderator.ComponentModel.SERVICE)) {
                // Takes the part after the first "//" in the component name, e.g. "a//b" gives
                // "b". A name without "//" throws here, and the catch below then returns null with
                // no notification raised.
                String serviceName = componentRef.getName().split("//")[1];  
                SLResponse result = null;
                synchronized (tspaceAccessorForNotificationsMutex) {
                    result = tspaceAccessorForNotifications.invokeLanguageRequest("SELECT SERVICE_GROUP FROM \"rs$ServiceTypes\" WHERE SERVICE_NAME='" + quoteLiteral(serviceName) + "'");
                }
                if(result.isOK() && result.getRowSet() != null && result.getRowSet().first()) {
                    String serviceGroup = result.getRowSet().getObject(1).toString();
                    synchronized (tspaceAccessorForNotificationsMutex) {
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
                for (Object name: dsEvent.getPropertyNames()) {
                    String propertyName = (String) name;
                    if (propertyName.equalsIgnoreCase("collection")){
                        String collection = dsEvent.getProperty("collection");
                        eventGroup = collection.split("\\.")[0];
                        break;
                    }
                }
            }
            // The source name falls back from the component name to the fabric node name, then to
            // "Unknown".
            String sourceName = "Unknown";
            if (componentRef != null) {
                sourceName = componentRef.getName();
            } else if(ctx.getModerator().lookupFabricNode(source) != null) {
                sourceName = ctx.getModerator().lookupFabricNode(source).getName();
            }
            
            PortalNotification notification = new PortalNotification(sourceName, event);
            notification.setGroup(eventGroup);
            DataEvent ev = SDOUtils.createDataEvent("event.redsquare.notification", notification);
            // Events without their own correlation id get a per-node id, "RsPortalCorrelationId_"
            // plus the node name.
            if(correlationId == null) {
                correlationId = "RsPortalCorrelationId_" + thisNode;
            }
            ev.setCorrelationId(correlationId);  

            Trace.logDebug(this, "Notification sent! Date: " + notification.getDate() + ". Details: " + 
                    notification.getDetails() + ". Source: " + notification.getSource());
            ctx.raiseEvent(ev, 0);
            
            return ev;
        } catch(Exception rex) {
            Trace.logException(RedSquareAgent.class, rex, true);
        }
        return null;
    }
    
    
    /**
     * Only marks both senders. The states go out on the next AgentRegisterNotificationWorker
     * cycle, not from this call.
     */
    public void pingAgent(String request) {
        ctx.logInfo("Ping recieved from redsquare manager. Sending agents and processes states.");
        redSquareAgentRegisterSender.needToResend();
        processQueueStateChangeSender.needToResend();
    }

    
    /**
     * Keeps SERVICE_STATE in rs$ServiceTypes in step with the live ServiceManager state and raises
     * ServiceStateChange for each difference.
     */
    private class ServiceStateCheckWorker extends MonitorWorker {

        protected DataspaceAccessor accessor = null;
        
        protected  ServiceStateCheckWorker(String name, String description, long checkInterval) throws FabricException, FabricConnectionException, FabricComponentAccessorException {
            super(name, description, checkInterval);
            
            // Each worker opens its own accessor and closes it in doStop, apart from the shared
            // notification accessor.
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
                    
        public void doExecute() {    
            try {                                                                
                // get rowset with all services
                SLResponse response = accessor.invokeLanguageRequest("SELECT SERVICE_NAME,  SERVICE_GROUP, SERVICE_STATE" +
                        " FROM " + escape("rs$ServiceTypes"));
                
                if (printSLResponseIfError("Unable to get services from service table", response))  {
                    return;
                }
                
                RowSet rowSet = response.getRowSet();
    
                while (rowSet.next()) {
                    String serviceName = (String) rowSet.getObject("SERVICE_NAME");
                    String prevServiceState = (String) rowSet.getObject("SERVICE_STATE");
                    String serviceGroup = (String) rowSet.getObject("SERVICE_GROUP");
                    ComponentState currentServiceState = context.getServiceManager().getServiceState(serviceName);

                    if (currentServiceState != null) {
                        // Stored and live states are compared by enum name. Only a difference
                        // causes an update and an event.
                        if (!currentServiceState.name().equals(prevServiceState)) {
                            response = accessor.invokeLanguageRequest("UPDATE " + escape("rs$ServiceTypes") +
                                            " SET SERVICE_STATE='" + currentServiceState + "'" +
                                            "WHERE SERVICE_NAME='" + quoteLiteral(serviceName) + "' AND SERVICE_GROUP='"+ quoteLiteral(serviceGroup) +"'");
                            Trace.logDebug(this, "Updating service state for " + serviceName + " to " + currentServiceState);
                            try {
                                // The table row was already updated above, so a failed send is not
                                // retried: on the next cycle stored and live states match.
                                sendServiceStateChangeEvent(serviceGroup, serviceName, currentServiceState.name()); //do not send if not changed
                            } catch(Exception ex) {
                                Trace.logError(this, "Unable to send ServiceStateChangeEvent " + ex.getMessage());
                                Trace.logException(this, ex, true);
                            }
                       }
                    } else {
                        // service state is unknown, mark it as stopped
                        if (!prevServiceState.equalsIgnoreCase("STOPPED")) {
                            ctx.logDebug("Can not get information about " + serviceName + " service, setting state to STOPPED");

                            
                            response = accessor.invokeLanguageRequest("UPDATE " + escape("rs$ServiceTypes") +
                                            "    SET SERVICE_STATE='STOPPED'" +
                                            " WHERE SERVICE_NAME='" + quoteLiteral(serviceName) + "' AND SERVICE_GROUP='"+ quoteLiteral(serviceGroup) +"'");

                            Trace.logDebug(this, "Updated service state for " + serviceName + " to STOPPED");
                            try {
                                // The table stores STOPPED, but the event reports UNKNOWN so
                                // listeners can tell it apart from a real stop.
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
        
        private void sendServiceStateChangeEvent(String group, String serviceName, String state) throws Exception {
            Trace.logDebug(this, "Sending service state change event!");
            DataEvent statusEvent = (DataEvent) datagramFactory.createEvent("event.redsquare.agent.ServiceStateChange");
            ServiceStateChange event = new ServiceStateChange();
            event.setAgentName(thisNode);
            event.setServiceGroup(group);
            event.setServiceName(serviceName);
            event.setServiceState(state);
            statusEvent.setData(event);
            ctx.raiseEvent(statusEvent, 0);
        }
    }

    /**
     * Each cycle derives a queue state per configured process and an overall agent state, reports
     * both through the senders, then raises a pending process-list change.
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
            
            // Forced, so STOPPED goes out even if STOPPED was the last state sent or the 60 s
            // window has not passed.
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
                    
        public void doExecute() {    
            try { 
                AgentState agentState = AgentState.RUNNING;                                                
                // get rowset with all process configurations
                SLResponse response = null;
                try {
                    response = accessor.invokeLanguageRequest("SELECT * FROM " + escape("rs$ProcessConfiguration"));
                } catch (FabricComponentAccessorException ex) {
                    Trace.logDebug(RedSquareAgent.class, "Unable to get processTypes");
                    return;
                }
                if (printSLResponseIfError("Unable to get processTypes", response)) {
                    return;
                }
                
                RowSet rowSet = response.getRowSet();
    
                while (rowSet.next()) {
                    ProcessQueueState pqs = null; //Queue state
                    String procGroup = (String) rowSet.getObject("SERVICE_GROUP");
                    String procName = (String) rowSet.getObject("PROCESS_NAME");
                    Trace.logDebug(this, "Process name: " + procName);
                    // PROCESS_STATE must hold a ProcessDeploymentState name. Otherwise valueOf
                    // throws, and the outer catch ends the whole cycle without sending the agent
                    // state.
                    ProcessDeploymentState state = ProcessDeploymentState.valueOf((String) rowSet.getObject("PROCESS_STATE"));
                    Trace.logDebug(this, "Status is: " + state);                    
                    // Undeployed processes report UNKNOWN and skip the queue lookup and the
                    // service check.
                    if(state == ProcessDeploymentState.UNDEPLOYED) {
                        processQueueStateChangeSender.send(procName, ProcessQueueState.UNKNOWN);
                        continue;
                    }                                                                                           
                    Trace.logDebug(this, "Getting Queue State for " + procName + processQueueSuffix);
                    try {
                        String qState = getProcessState(qAccessor, procName);
                        if (qState != null) {
                            pqs = ProcessQueueState.valueOf(qState);
                        } else {
                            pqs = ProcessQueueState.UNKNOWN;
                        }
                    } catch (FabricComponentAccessorException ex) {
                        ctx.logError("Unable to get Process State for " + procName);
                    }
                    // pqs stays null when the queue lookup threw, so such a process falls through
                    // to the service check like any non-suspended one.
                    if (pqs == ProcessQueueState.SUSPENDED) {
                        processQueueStateChangeSender.send(procName, pqs);
                    } else {
                        try {
                            response = accessor.invokeLanguageRequest("SELECT " +
                                    "    SERVICE_NAME, " +
                                    "    SERVICE_GROUP " +
                                    "FROM " + escape("rs$ServiceTypes") +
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
                        // No service of the group outside the starting or started states gives
                        // RUNNING. Any such service gives SUSPECT for the process and the agent.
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
                // Checks all groups, so a service outside the four states makes the agent SUSPECT
                // even when no process configuration covers its group.
                try {
                    response = accessor.invokeLanguageRequest("SELECT " +
                            "    SERVICE_NAME, " +
                            "    SERVICE_GROUP " +
                            "FROM " + escape("rs$ServiceTypes") + " " +
                            "WHERE " +
                            "    SERVICE_STATE <> 'INITIALIZING' AND " +
                            "    SERVICE_STATE <> 'INITIALIZED' AND " +
                            "    SERVICE_STATE <> 'STARTING' AND " +
                            "    SERVICE_STATE <> 'STARTED'");
                } catch (FabricComponentAccessorException ex) {
                    Trace.logError(this, "Unable to get Service state info.");
                    Trace.logException(this, ex, true);
                }
                if (!printSLResponseIfError("Unable to get Service state info.", response)) {
                    RowSet serviceRowSet = response.getRowSet();
                    if (serviceRowSet.first()) {
                        agentState = AgentState.SUSPECT;
                    }
                }
                redSquareAgentRegisterSender.send(agentState);
                
                //raise event about process instance change
                sendProcessInstanceChangeEvent();
            } catch (Throwable et) {
                Trace.logException(this, et, true);
            }
        }

        
        private void sendProcessInstanceChangeEvent() {
            if(needToNotifyAboutProcessInstanceChanges) {
                Trace.logDebug(RedSquareAgent.class, "Sending instance change event!");
                try {
                    DataEvent statusEvent = (DataEvent) datagramFactory.createEvent("event.redsquare.agent.ProcessListChange");
                    ProcessListChangeResponse data = new ProcessListChangeResponse(context.getName());
                    statusEvent.setData(data);
                    ctx.raiseEvent(statusEvent, 0);
                } catch (Exception ex) {
                    Trace.logDebug(this, "Unable to send process instance change event!");
                    Trace.logException(RedSquareAgent.class, ex, true);
                } finally {
                    // The flag is cleared even when sending fails, so a failed change event is not
                    // retried until the flag is set again.
                    needToNotifyAboutProcessInstanceChanges = false;
                }
            }
        }        
        
        
        protected  String getProcessState(DataspaceAccessor accessor, String qName)  throws FabricComponentAccessorException, SQLException {
            // The queue name is the process name plus processQueueSuffix, e.g. "Billing" becomes
            // "Billing.Process".
            SLResponse response = accessor.invokeLanguageRequest("SHOW QUEUE STATE FOR " + escape(qName + processQueueSuffix));
            if (printSLResponseIfError("Unable to get process state.", response))  {
                return null;
            }
            
            RowSet rowSet = response.getRowSet();
            rowSet.beforeFirst();
            // Only the first column of the first row is used. No row gives null, which the caller
            // maps to UNKNOWN.
            if (rowSet.next())   {
                return (String) rowSet.getObject(1);
            }
            
            return null;
        }
    }

    /**
     * Deduplicates agent Register events. Calls are synchronized, so the worker's regular sends
     * and the forced send from doStop do not interleave.
     */
    class RedSquareAgentRegisterSender {
        private AgentState previousAgentState = null;
        private long previousAgentStateSendTime = 0;
        /**
         * Set from the ping handler thread and read by the worker thread, hence volatile.
         */
        private volatile boolean needToResendAgentState = false; //if restart redsquare-manager and need to send states again
        
        void send(AgentState state) {
            send(state, false);
        }
        
        synchronized void send(AgentState agentState, boolean isForced) {
            // A pending resend request or a forced call clears the remembered state, so the
            // comparison below always lets this call through.
            if (needToResendAgentState || isForced) {
                needToResendAgentState = false;
                this.previousAgentState = null;
            }
            // Sends only when the state differs from the last one sent, or when 60000 ms have
            // passed since the last send, so an unchanged state is still repeated about once a
            // minute.
            if((agentState != previousAgentState) || ((System.currentTimeMillis() - previousAgentStateSendTime) >= 60000L)) {
                try {
                    DataEvent statusEvent = (DataEvent) datagramFactory.createEvent("event.redsquare.agent.Register");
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
                    // Forgetting the last state after a failure makes the next call send again
                    // instead of treating the failed state as already delivered.
                    this.previousAgentState = null;
                }
            }
        }
        
        public void needToResend() {
            needToResendAgentState = true;
        }
    }

    /**
     * Deduplicates ProcessStateChange events per process name, keeping the last state sent and its
     * send time.
     */
    class ProcessQueueStateChangeSender {
        private  Map<String, Pair<ProcessQueueState, Long>> states = new ConcurrentHashMap<String, Pair<ProcessQueueState, Long>>();
        
        public void needToResend() {
            // Emptying the map makes every process count as new, so each one is sent on its next
            // report.
            states.clear();
        }
        
        public void send(String processName, ProcessQueueState state) {
            send(processName, state, null);
        }
        
        public synchronized void send(String processName, ProcessQueueState state, String orgId) {
            Pair<ProcessQueueState, Long> p = states.get(processName);
            // Sends when the process is new to the map, its state changed, or the last send is at
            // least agentStateDuplicateSendInterval ms old. That field is unboxed here, so it must
            // be set once any entry exists.
            if(p == null || (p.first != state) || ((System.currentTimeMillis() - p.second) >= agentStateDuplicateSendInterval)) {
                try {
                    DataEvent statusEvent = (DataEvent) datagramFactory.createEvent("event.redsquare.agent.ProcessStateChange");
                    ProcessStateChangeResponse data = new ProcessStateChangeResponse(processName, state, thisNode, ctx.getType() + "." + ctx.getName());
                    data.setOrganization(orgId);
                    statusEvent.setData(data);
                    ctx.raiseEvent(statusEvent, 0);
                    // DELETED drops the entry, so a later state for the same process name counts
                    // as new and is always sent.
                    if (state != ProcessQueueState.DELETED) {
                        p = new Pair<ProcessQueueState, Long>(state, System.currentTimeMillis());
                        states.put(processName, p);
                    } else {
                        states.remove(processName);
                    }
                } catch (Exception ex) {
                    Trace.logDebug(this, "Unable to send process state change event!");
                    Trace.logException(RedSquareAgent.class, ex, true);
                    // Dropping the entry on failure means the next call for this process sends
                    // again whatever the state.
                    states.remove(processName);
                }
            }
        }
    }    
}
