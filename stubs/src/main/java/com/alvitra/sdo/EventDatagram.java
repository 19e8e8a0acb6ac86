// Stand-in for the absent event fabric: an event with its header, properties and annotations.
package com.alvitra.sdo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class EventDatagram implements ImmutableEventDatagram, Serializable {

    private static final long serialVersionUID = 1L;

    private String eventId;
    private String eventSource;
    private String correlationId;
    private String eventGroupId;
    private String eventKey;
    private long timestamp = System.currentTimeMillis();
    private LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
    private LinkedHashMap<String, EventAnnotation> annotations = new LinkedHashMap<>();

    @Override
    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public String getEventSource() {
        return eventSource;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    @Override
    public String getEventGroupId() {
        return eventGroupId;
    }

    public void setEventGroupId(String eventGroupId) {
        this.eventGroupId = eventGroupId;
    }

    @Override
    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /** String.valueOf the stored value, null if absent. */
    public String getEventStringProperty(String name) {
        Object value = properties.get(name);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public Map<String, Object> getEventProperties() {
        return properties;
    }

    public void setEventStringProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setEventProperty(String name, Object value) {
        properties.put(name, value);
    }

    /** A Number or a numeric String; 0 if absent. */
    public long getEventLongProperty(String name) {
        Object value = properties.get(name);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SDOException("Property '" + name + "' is not a number: " + value, e);
        }
    }

    public void addAnnotation(String name, String xpath) {
        annotations.put(name, new EventAnnotation(name, xpath));
    }

    public EventAnnotation getAnnotation(String name) {
        return annotations.get(name);
    }

    public Map<String, EventAnnotation> getAnnotations() {
        return annotations;
    }
}
