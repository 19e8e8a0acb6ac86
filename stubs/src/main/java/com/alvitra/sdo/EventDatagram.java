// Stand-in for the absent event fabric: an event with its header, properties and annotations.
package com.alvitra.sdo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public interface EventDatagram extends ImmutableEventDatagram, Serializable {

    /** Stand-in own: where the event keeps its header, properties and annotations. */
    Header header();

    default String getEventId() {
        return header().eventId;
    }

    default void setEventId(String eventId) {
        header().eventId = eventId;
    }

    default String getEventSource() {
        return header().eventSource;
    }

    default void setEventSource(String eventSource) {
        header().eventSource = eventSource;
    }

    default String getCorrelationId() {
        return header().correlationId;
    }

    default void setCorrelationId(String correlationId) {
        header().correlationId = correlationId;
    }

    default String getEventGroupId() {
        return header().eventGroupId;
    }

    default void setEventGroupId(String eventGroupId) {
        header().eventGroupId = eventGroupId;
    }

    default String getEventKey() {
        return header().eventKey;
    }

    default void setEventKey(String eventKey) {
        header().eventKey = eventKey;
    }

    default long getTimestamp() {
        return header().timestamp;
    }

    /** String.valueOf the stored value, null if absent. */
    default String getEventStringProperty(String name) {
        Object value = header().properties.get(name);
        return value == null ? null : String.valueOf(value);
    }

    default Map<String, Object> getEventProperties() {
        return header().properties;
    }

    default void setEventStringProperty(String name, String value) {
        header().properties.put(name, value);
    }

    default void setEventProperty(String name, Object value) {
        header().properties.put(name, value);
    }

    /** A Number or a numeric String; 0 if absent. */
    default long getEventLongProperty(String name) {
        Object value = header().properties.get(name);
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

    default void addAnnotation(String name, String xpath) {
        header().annotations.put(name, new EventAnnotation(name, xpath));
    }

    default EventAnnotation getAnnotation(String name) {
        return header().annotations.get(name);
    }

    default Map<String, EventAnnotation> getAnnotations() {
        return header().annotations;
    }

    /** Stand-in own: the header, properties and annotations of one event. */
    final class Header implements Serializable {

        private static final long serialVersionUID = 1L;

        private String eventId;
        private String eventSource;
        private String correlationId;
        private String eventGroupId;
        private String eventKey;
        private long timestamp = System.currentTimeMillis();
        private final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        private final LinkedHashMap<String, EventAnnotation> annotations = new LinkedHashMap<>();
    }
}
