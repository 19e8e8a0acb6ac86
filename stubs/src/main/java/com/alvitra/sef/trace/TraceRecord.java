// Stand-in for the absent event fabric: one record of the trace log.
package com.alvitra.sef.trace;

import java.io.Serializable;

public class TraceRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    private String level;

    private String message;

    private String component;

    private String entity;

    public TraceRecord() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
