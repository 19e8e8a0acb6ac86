/*
 * Registers the semantic types, event prototypes and event triggers that the manager's messaging
 * relies on, and checks that each one exists before creating it. checkSemanticTypes turns each
 * data object class into a semantic type named after the class's simple name. checkEventPrototypes
 * adds named event prototypes. Most of them wrap one of those data objects as their payload, and
 * two carry annotations that map names to paths inside the payload. The log-line prototype is
 * treated differently: it is deleted and rebuilt when its stored copy is invalid or lacks a valid
 * date annotation. createTriggers reads trigger definitions from a classpath resource and adds
 * each trigger that is missing from either of two stores.
 */
package com.alvitra.mf.utils;

import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessStateChange;
import com.alvitra.mf.agent.enums.NotificationType;
import com.alvitra.mf.agent.sdo.AgentRegisterEvent;
import com.alvitra.mf.agent.sdo.LogLineEvent;
import com.alvitra.mf.agent.sdo.ProcessListChangeResponse;
import com.alvitra.mf.agent.sdo.ProcessListRequest;
import com.alvitra.mf.agent.sdo.ProcessStateChangeResponse;
import com.alvitra.mf.agent.sdo.ProgressNotification;
import com.alvitra.mf.agent.sdo.RedSquareFilter;
import com.alvitra.mf.agent.sdo.RedSquareRequestWrapper;
import com.alvitra.mf.agent.sdo.RedSquareResponseWrapper;
import com.alvitra.mf.agent.sdo.RedSquareRowSet;
import com.alvitra.mf.agent.sdo.ServiceStateChange;
import com.alvitra.mf.manager.sdo.AgentStateEvent;
import com.alvitra.mf.manager.sdo.PortalNotification;
import com.alvitra.mf.manager.sdo.ProcessTypesRequest;
import com.alvitra.mf.manager.sdo.RedSquareUser;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.EventAnnotation;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.dispatcher.EventTriggerSyntaxStore;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.mf.impl.CreateEventTriggerOperationImpl;
import com.alvitra.slex.lang.DSLStatement;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Has only static methods and no state, so every call reads and writes the shared type, prototype
 * and trigger registries directly.
 */
public class ConfigurationChecker {

    /**
     * Registers sixteen classes in a fixed order. Nothing here catches exceptions, so a failure
     * from any one registration stops the rest and propagates to the caller.
     */
    public static void checkSemanticTypes() throws Exception {
        createSemanticType(RedSquareRequestWrapper.class, "Red Square request wrapper.");
        createSemanticType(RedSquareResponseWrapper.class, "Red Sqaure response wrapper.");
        createSemanticType(AgentRegisterEvent.class, "Agent Registration in Manager");
        createSemanticType(AgentStateEvent.class, "Agent state");
        createSemanticType(PortalNotification.class, "Portal Notification");
        createSemanticType(RedSquareRowSet.class, "Red Square row set");
        createSemanticType(LogLineEvent.class, "Event with log line");
        createSemanticType(ProcessListChangeResponse.class, "Process instances list change");
        createSemanticType(ProcessStateChangeResponse.class, "Proxy method response for que state");
        createSemanticType(ProgressNotification.class, "Notification about operation progress");
        createSemanticType(ServiceStateChange.class, "Service state change");
        createSemanticType(NotificationType.class, "Notification type");
        createSemanticType(RedSquareFilter.class, "Red Square filter");
        createSemanticType(RedSquareUser.class, "Red Square user");
        createSemanticType(ProcessTypesRequest.class, "Process Types request");
        createSemanticType(ProcessListRequest.class, "Process List request");
    }

    /**
     * Keyed by simple name only. Two classes with the same simple name in different packages would
     * share one entry, and whichever is registered second is silently skipped. Each new type is
     * given StructuredDataObject as its ancestor and is fully configured before it is added.
     */
    private static void createSemanticType(Class<?> clazz, String description) throws Exception {
        if (!TypeFactory.existsSemanticType(clazz.getSimpleName())) {
            SemanticType type = TypeFactory.createSemanticType(clazz.getSimpleName(),clazz);
            type.setAncestorType("StructuredDataObject");
            type.setDescription(description);
            type.setInterface(clazz.isInterface());
            TypeFactory.addSemanticType(type);
        }
    }

    /**
     * Every prototype except the log-line one is added only when its name is absent, so an
     * existing prototype with a different payload is left as it is. The object passed with each
     * name becomes that prototype's template payload.
     */
    public static void checkEventPrototypes() throws Exception {        
        // Request wrapper
        if(!PrototypeFactory.existsPrototype("event.redsquare.request"))
            PrototypeFactory.addDataEventPrototype("event.redsquare.request", new RedSquareRequestWrapper());
        // Response wrapper
        if(!PrototypeFactory.existsPrototype("event.redsquare.response"))
            PrototypeFactory.addDataEventPrototype("event.redsquare.response", new RedSquareResponseWrapper());
      
        // register process instance' state change event
        if(!PrototypeFactory.existsPrototype("event.redsquare.agent.ProcessStateChange")){
            PrototypeFactory.addDataEventPrototype("event.redsquare.agent.ProcessStateChange", new ProcessStateChangeResponse());
        }
        
        // agent registration event
        if(!PrototypeFactory.existsPrototype("event.redsquare.agent.Register"))
            PrototypeFactory.addDataEventPrototype("event.redsquare.agent.Register", new AgentRegisterEvent());
        
        // start event & stop event
        if(!PrototypeFactory.existsPrototype("event.redsquare.agentStateChange"))
            PrototypeFactory.addDataEventPrototype("event.redsquare.agentStateChange", new AgentStateEvent());
        
        // All processes of some process type' state change event
        if(!PrototypeFactory.existsPrototype("event.redsquare.someProcessTypeStateChange"))
            PrototypeFactory.addDataEventPrototype("event.redsquare.someProcessTypeStateChange", new RedSquareRowSet());
        
        // All broker' connections state change event
        if(!PrototypeFactory.existsPrototype("advisory.connection.StateChange"))
            PrototypeFactory.addDataEventPrototype("advisory.connection.StateChange", new RedSquareRowSet());
        
        // Uses the same RedSquareRowSet payload as the connection advisory and SQL exception
        // prototypes, so only the name tells these apart.
        if(!PrototypeFactory.existsPrototype("advisory.client.http"))
            PrototypeFactory.addDataEventPrototype("advisory.client.http", new RedSquareRowSet());
        
        // process internal exceptions
        if(!PrototypeFactory.existsPrototype("exception.sql.Query"))
            PrototypeFactory.addDataEventPrototype("exception.sql.Query", new RedSquareRowSet());
        
        //process instance change state
        if(!PrototypeFactory.existsPrototype("event.instance.change"))
            PrototypeFactory.addDataEventPrototype("event.instance.change", new ProcessStateChange());
        
        //register process instances' list change event
        if(!PrototypeFactory.existsPrototype("event.redsquare.agent.ProcessListChange"))
            PrototypeFactory.addDataEventPrototype("event.redsquare.agent.ProcessListChange", new ProcessListChangeResponse());
        
        //Progress notification event
        if(!PrototypeFactory.existsPrototype("event.redsquare.agent.OperationProgress"))
            PrototypeFactory.addDataEventPrototype("event.redsquare.agent.OperationProgress", new ProgressNotification("","", "", "", ""));
        
        //Service state change event
        if(!PrototypeFactory.existsPrototype("event.redsquare.agent.ServiceStateChange"))
            PrototypeFactory.addDataEventPrototype("event.redsquare.agent.ServiceStateChange", new ServiceStateChange());
        
        
        //Notifications event (PortalNotification and Severity properties)
        if(!PrototypeFactory.existsPrototype("event.redsquare.notification")){
            // Built by hand rather than registered from a bare data object because this prototype
            // needs annotations. The cast relies on the factory returning a DataEvent for the type
            // name "DataEvent".
            DataEvent event = (DataEvent) EventDatagramFactory.getInstance().newEventInstance(DataEvent.class.getSimpleName());
            event.setData(new PortalNotification());
            // Each annotation maps a name to a path into the PortalNotification payload. For
            // example, "severity" resolves to //data/severity.
            event.addAnnotation("severity","//data/severity");
            event.addAnnotation("description","//data/description");
            event.addAnnotation("group","//data/group");
            event.addAnnotation("source","//data/source");
            event.addAnnotation("type","//data/type");
            event.addAnnotation("date","//data/date");
            // Registered only after all six annotations are attached, so the stored prototype
            // includes them.
            PrototypeFactory.addDataEventPrototype("event.redsquare.notification", event);
        }
        
         
        // check if the Prototype is valid
        if (PrototypeFactory.existsPrototype("event.redsquare.agent.LogLine")) {
	        // Fetched from the datagram prototype cache so that its validity and annotations can
	        // be inspected before it is trusted.
	        Prototype logLinePrototype = 
	        	PrototypeFactory.getContext()
	    			.getDatagramPrototypeCache()
	    			.lookupPrototype("event.redsquare.agent.LogLine");
	        // Removing an invalid prototype makes the existence check below fail, which rebuilds
	        // it.
	        if (!logLinePrototype.isValid()) { 
	        	PrototypeFactory.removePrototype("event.redsquare.agent.LogLine");
	        } else {
	        	// Creates a throwaway event from the prototype only to read its annotations.
	        	EventDatagram event = PrototypeFactory.getContext()
	        			.getEventDatagramFactory()
	        			.createEvent(logLinePrototype);
	        	// A missing or invalid date annotation also leads to removal. The rebuild below
	        	// then maps date to the trace record timestamp.
	        	EventAnnotation annotation = event.getAnnotation("date");
	        	if (annotation == null || !annotation.isValid()) { 
	        		PrototypeFactory.removePrototype("event.redsquare.agent.LogLine");
	        	}
	        }
        }
        // Runs both when the prototype never existed and when it was just removed above. After
        // this block the log-line prototype always has level, message, nodeName and date
        // annotations.
        if(!PrototypeFactory.existsPrototype("event.redsquare.agent.LogLine")) {
            DataEvent event = (DataEvent) EventDatagramFactory.getInstance()
    				.newEventInstance(DataEvent.class.getSimpleName());
    		event.setData(new LogLineEvent());
    		event.addAnnotation("level", "//data/traceRecord/level");
    		event.addAnnotation("message", "//data/traceRecord/message");
            event.addAnnotation("nodeName","//data/nodeName");
            // This is the annotation that the validity check above looks for when it decides
            // whether to keep an existing prototype.
            event.addAnnotation("date","//data/traceRecord/timestamp");
    		PrototypeFactory.addDataEventPrototype("event.redsquare.agent.LogLine", event);        	
        }
        
        //Get-log-file request
        if(!PrototypeFactory.existsPrototype("event.redsquare.agent.GetLogFileRequest"))
            PrototypeFactory.addEventPrototype("BytesEvent", "event.redsquare.agent.GetLogFileRequest");

        //Get-log-file response
        if(!PrototypeFactory.existsPrototype("event.redsquare.agent.GetLogFileResponse"))
            PrototypeFactory.addEventPrototype("BytesEvent", "event.redsquare.agent.GetLogFileResponse");
        
        //Agent ping event
        if(!PrototypeFactory.existsPrototype("event.redsquare.agent.ping"))
            PrototypeFactory.addDataEventPrototype("event.redsquare.agent.ping", "string");
    }

    /**
     * Creates event triggers from the given resource. Trigger definitions are
     * terminated by a line ending with "$$"; lines starting with "//" are skipped.
     *
     * @param ctx service context
     * @param triggersResourcePath path of the triggers resource
     */
    public static void createTriggers(ServiceContext ctx, String triggersResourcePath) throws Exception {
        // Every failure inside this block is rethrown as a new Exception that keeps only the
        // cause's message text. This includes the missing resource, parse errors and store errors;
        // the original stack trace and cause are not attached.
        try {
            // The path is resolved relative to this class's package unless it starts with "/", in
            // which case it is taken from the classpath root.
            InputStream triggersStream = ConfigurationChecker.class.getResourceAsStream(triggersResourcePath);
            if (triggersStream == null) {
                throw new Exception(triggersResourcePath + " resource not found.");
            }
            // One operation instance is reused to parse every definition in the resource.
            CreateEventTriggerOperationImpl op = new CreateEventTriggerOperationImpl();
            // Closing the reader also closes the underlying stream, including when a definition
            // fails partway through.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(triggersStream))) {
                String line;
                // Collects the lines of the current definition until a terminator line is read.
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {        	
                    // The terminator line itself is never appended, so any text before "$$" on
                    // that line is dropped. For example, the lines "A", "// note", "B", "x $$"
                    // produce the syntax "A\nB\n".
                    if (line.trim().endsWith("$$")) {
                    	String triggerSyntax = builder.toString();
                        // Parsing is used here to learn the trigger's name. It is the raw syntax
                        // text, not the parsed form, that gets stored.
                        DSLStatement stmt = op.parseDsl(triggerSyntax);
                        EventTriggerDefinition def = CreateEventTriggerOperationImpl.parseEventTriggerSlangDefinition(stmt);
                        // The context must also implement EventTriggerManagerDelegate. If it does
                        // not, this cast throws ClassCastException, which the outer catch rewraps.
                        EventTriggerManagerDelegate managerDelegate = (EventTriggerManagerDelegate) ctx;
                        boolean recordExistsInSco = managerDelegate.existsEventTrigger(def.getName());
                        boolean recordExistsInSysldef = EventTriggerSyntaxStore.isSyntaxExists(ctx, def.getName());
                        // Three cases: present in both stores means nothing is done, present in
                        // neither means add only, and present in exactly one means remove and then
                        // add. An edited definition whose name already exists in both stores is
                        // therefore not reapplied.
                        if (!recordExistsInSco || !recordExistsInSysldef) {
                        	if (recordExistsInSco || recordExistsInSysldef) {
                        		// removes triggers from both SCO and sysldefs when found that trigger
                        		// exists in one of repositories
                              managerDelegate.removeEventTrigger(def.getName());
                        	}
                        	// (re-)create (removed triggers will be recreated after that step as well)
                              managerDelegate.addEventTrigger(triggerSyntax);    		
                        }
                        // Resets the buffer so the next definition starts empty. Any lines after
                        // the last "$$" are collected but never parsed or added.
                        builder = new StringBuilder();
                    } else {
                    	// Skip comments
                    	if (!line.trim().startsWith("//")) {
    	                    // Adds back the newline that readLine strips, so multi-line trigger
    	                    // syntax keeps its line breaks.
    	                    builder.append(line).append('\n');
                    	}
                    }
                }
            }
        } catch (Exception e) {
            // Also catches the resource-not-found exception thrown above, which gives a doubled
            // message such as "Triggers creation failed. Cause: /t.txt resource not found."
            throw new Exception("Triggers creation failed. Cause: " + e.getMessage());
        }
    }
}
