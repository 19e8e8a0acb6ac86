// Stand-in for the absent event fabric: the registered shape of an event id (event class, sample data, annotations).
package com.alvitra.repository.types;

import com.alvitra.sdo.EventAnnotation;

import java.util.LinkedHashMap;
import java.util.Map;

public class Prototype {

    private final String eventId;
    private final String kind;
    private final Object data;
    private final Map<String, EventAnnotation> annotations;

    /** kind: the simple name of the event class, "DataEvent" or "BytesEvent". */
    public Prototype(String eventId, String kind, Object data, Map<String, EventAnnotation> annotations) {
        this.eventId = eventId;
        this.kind = kind;
        this.data = data;
        this.annotations = new LinkedHashMap<>(annotations);
    }

    public String getEventId() {
        return eventId;
    }

    public String getKind() {
        return kind;
    }

    public Object getData() {
        return data;
    }

    public Map<String, EventAnnotation> getAnnotations() {
        return annotations;
    }

    public boolean isValid() {
        if (eventId == null || eventId.isBlank() || kind == null) {
            return false;
        }
        for (EventAnnotation annotation : annotations.values()) {
            if (!annotation.isValid()) {
                return false;
            }
        }
        return true;
    }
}
