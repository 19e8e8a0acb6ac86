package com.alvitra.mf.manager.sdo;

import com.alvitra.mf.agent.enums.NotificationType;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.Severity;

import java.util.Date;
import java.util.Map;

/**
 * A notification for the portal, raised as event.redsquare.notification. The event prototype
 * annotates severity, description, group, source, type and date, so each has a getter.
 */
public class PortalNotification extends CloneableDataObject {

    private String source = null;
    private String description = null;
    private String details = null;
    private String group = null;
    private Severity severity = null;
    private NotificationType type = null;
    private Date date = null;

    /** Dated now. */
    public PortalNotification() {
        this.date = new Date();
    }

    /**
     * Describes the given event, raised by source. The description is the event id; the details
     * list its correlation id, when it has one, and its properties as name=value. An exception.*
     * event is an ERROR and an advisory.* one INFO, any other GENERIC; advisory.client.http*
     * events are HTTP client notifications, the rest Default. The date is the event's timestamp.
     * The group is left to the caller.
     */
    public PortalNotification(String source, ImmutableEventDatagram event) {
        String eventId = event.getEventId();
        this.source = source;
        this.description = eventId;

        StringBuilder text = new StringBuilder();
        if (event.getCorrelationId() != null) {
            text.append("correlationId=").append(event.getCorrelationId());
        }
        for (Map.Entry<String, Object> property : event.getEventProperties().entrySet()) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(property.getKey()).append('=').append(property.getValue());
        }
        this.details = text.toString();

        if (eventId != null && eventId.startsWith("exception.")) {
            this.severity = Severity.ERROR;
        } else if (eventId != null && eventId.startsWith("advisory.")) {
            this.severity = Severity.INFO;
        } else {
            this.severity = Severity.GENERIC;
        }
        if (eventId != null && eventId.startsWith("advisory.client.http")) {
            this.type = NotificationType.HTTPClientNotification;
        } else {
            this.type = NotificationType.Default;
        }
        this.date = new Date(event.getTimestamp());
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    public NotificationType getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }
}
