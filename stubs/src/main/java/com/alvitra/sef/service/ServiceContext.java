// Stand-in for the absent event fabric: the context of one hosted service (configuration, state, triggers).
package com.alvitra.sef.service;

import com.alvitra.Trace;
import com.alvitra.runtime.EventBus;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.FabricManagedComponent;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition.Action;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.service.mf.impl.CreateEventTriggerOperationImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One per hosted service, also for a service without a class (then it has a state and no triggers). */
public class ServiceContext implements FabricManagedComponent, EventTriggerManagerDelegate {

    private final String type;
    private final String name;
    private final AbstractSystemService service;
    private final ServiceConfiguration configuration;
    private final Map<String, EventTriggerDefinition> triggers = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile ComponentState state;

    public ServiceContext(String type, String name, AbstractSystemService service, Map<String, String> properties,
            String group, ComponentState state) {
        this.type = type;
        this.name = name;
        this.service = service;
        this.configuration = new ServiceConfiguration(properties, group);
        this.state = state;
    }

    @Override
    public ComponentModel getComponentModel() {
        return ComponentModel.CTX_SERVICE;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public ComponentState getState() {
        return state;
    }

    /** Stand-in own: {@code <node>//<type>.<name>}, the source of the events it raises. */
    public String getFQName() {
        return RuntimeContext.getInstance().getName() + "//" + type + "." + name;
    }

    /** Stand-in own: the service object, null for a service without a class. */
    public AbstractSystemService getService() {
        return service;
    }

    public ServiceConfiguration getServiceConfiguration() {
        return configuration;
    }

    public Moderator getModerator() {
        return RuntimeContext.getInstance().getModerator();
    }

    public void logDebug(String message) {
        Trace.logDebug(service != null ? service : this, message);
    }

    public void logInfo(String message) {
        Trace.logInfo(service != null ? service : this, message);
    }

    public void logError(String message) {
        Trace.logError(service != null ? service : this, message);
    }

    public String lookupStringProperty(String name) {
        return configuration.getProperty(name);
    }

    public Long lookupNumericProperty(String name) {
        String value = configuration.getProperty(name);
        return value == null ? null : Long.valueOf(value.trim());
    }

    /** Sets the event's source to this service and raises it on the node. */
    public void raiseEvent(EventDatagram event, int flags) {
        event.setEventSource(getFQName());
        EventBus.get().raise(event);
    }

    /** The event ids its triggers bind. */
    public List<String> listSinkEvents() {
        List<String> ids = new ArrayList<>();
        for (EventTriggerDefinition trigger : new ArrayList<>(triggers.values())) {
            for (String id : trigger.getSources()) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    @Override
    public boolean existsEventTrigger(String name) {
        return triggers.containsKey(name);
    }

    @Override
    public void removeEventTrigger(String name) {
        triggers.remove(name);
    }

    @Override
    public void addEventTrigger(String syntax) {
        CreateEventTriggerOperationImpl operation = new CreateEventTriggerOperationImpl();
        EventTriggerDefinition trigger = CreateEventTriggerOperationImpl.parseEventTriggerSlangDefinition(operation.parseDsl(syntax));
        triggers.put(trigger.getName(), trigger);
    }

    /**
     * Stand-in own: runs the triggers bound to the event's id. Returns the reply of a {@code reply} trigger
     * when {@code request} is true, else null.
     */
    public EventDatagram fire(EventDatagram event, boolean request) throws Exception {
        EventDatagram reply = null;
        for (EventTriggerDefinition trigger : new ArrayList<>(triggers.values())) {
            if (!trigger.getSources().contains(event.getEventId())) {
                continue;
            }
            Object value = invoke(trigger, event);
            if (trigger.getAction() == Action.CALL || (value == null && trigger.getEventId() == null)) {
                continue;
            }
            EventDatagram result = value instanceof EventDatagram && trigger.getEventId() == null
                    ? (EventDatagram) value : newEvent(trigger.getEventId(), value);
            if (trigger.getAction() == Action.RAISE) {
                raiseEvent(result, 0);
            } else if (request) {
                if (result.getCorrelationId() == null) {
                    result.setCorrelationId(event.getCorrelationId());
                }
                result.setEventSource(getFQName());
                reply = result;
            }
        }
        return reply;
    }

    private Object invoke(EventTriggerDefinition trigger, EventDatagram event) throws Exception {
        int count = trigger.getArgument() == null ? 0 : 1;
        Object argument = "event".equals(trigger.getArgument()) ? event : event instanceof DataEvent
                ? ((DataEvent) event).getData() : event instanceof BytesEvent ? ((BytesEvent) event).getBytes() : event;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(trigger.getMethod()) && method.getParameterCount() == count) {
                try {
                    return count == 0 ? method.invoke(service) : method.invoke(service, argument);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(service.getClass().getName() + "." + trigger.getMethod());
    }

    private static EventDatagram newEvent(String eventId, Object value) {
        EventDatagram event = EventDatagramFactory.getInstance().createEvent(eventId);
        if (event instanceof BytesEvent && value instanceof byte[]) {
            ((BytesEvent) event).setBytes((byte[]) value);
        } else if (event instanceof DataEvent) {
            ((DataEvent) event).setData(value);
        }
        return event;
    }

    /** Stand-in own: runs the service's init (which calls its doInit). */
    public void initService() throws Exception {
        service.init(this);
        state = ComponentState.INITIALIZED;
    }

    /** Stand-in own: starts the service (its start() for a service with a class). */
    public synchronized void startService() {
        if (state != ComponentState.STARTED) {
            if (service != null) {
                service.start();
            }
            state = ComponentState.STARTED;
        }
    }

    /** Stand-in own: stops the service (its stop() for a started service with a class). */
    public synchronized void stopService() {
        if (state != ComponentState.STOPPED) {
            if (service != null && state == ComponentState.STARTED) {
                service.stop();
            }
            state = ComponentState.STOPPED;
        }
    }

    /** Stand-in own: sets the state, e.g. FAILED when init failed. */
    public void setState(ComponentState state) {
        this.state = state;
    }

    /** The configuration of a service: its properties and the advanced property service.group. */
    public static class ServiceConfiguration {

        private final Map<String, String> properties;
        private final ConfigurationProperty group;

        public ServiceConfiguration(Map<String, String> properties, String group) {
            this.properties = properties;
            this.group = group == null ? null : new ConfigurationProperty(group);
        }

        public boolean hasProperty(String name) {
            return properties.containsKey(name);
        }

        /** Stand-in own. */
        public String getProperty(String name) {
            return properties.get(name);
        }

        public ConfigurationProperty getAdvancedProperty(String name) {
            return "service.group".equals(name) ? group : null;
        }
    }
}
