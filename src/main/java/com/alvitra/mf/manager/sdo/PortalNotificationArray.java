package com.alvitra.mf.manager.sdo;

import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most max notifications in the order they were added; once full, further ones are
 * ignored.
 */
public class PortalNotificationArray extends CloneableDataObject {

    private int max;
    private List<PortalNotification> notifications = new ArrayList<PortalNotification>();

    public PortalNotificationArray(int max) {
        this.max = max;
    }

    public void addNotification(PortalNotification notification) {
        if (notifications.size() < max) {
            notifications.add(notification);
        }
    }

    public List<PortalNotification> getNotifications() {
        return notifications;
    }
}
