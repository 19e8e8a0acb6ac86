package com.alvitra.mf.manager.sdo;

import com.alvitra.mf.manager.enums.EntryAction;
import com.alvitra.sdo.CloneableDataObject;

/**
 * One entry of the notification configuration: the event id, its kind (ADVISORY or EXCEPTION),
 * a selector (null or blank matches every event) and whether it is enabled. action says what a
 * request does with the entry.
 */
public class NotificationConfigEntryRequest extends CloneableDataObject {

    private String eventId = null;
    private String type = null;
    private String selector = null;
    private Boolean enabled = null;
    private EntryAction action = null;

    public NotificationConfigEntryRequest(String eventId, String type, String selector, Boolean enabled) {
        this.eventId = eventId;
        this.type = type;
        this.selector = selector;
        this.enabled = enabled;
    }

    public String getEventId() {
        return eventId;
    }

    public String getType() {
        return type;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getSelector() {
        return selector;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public EntryAction getAction() {
        return action;
    }
}
