package com.alvitra.mf.agent.enums;

/**
 * Renaming a constant changes the text that name() returns and that valueOf() accepts.
 */
public enum NotificationType {

    HTTPClientNotification,
    UserAction,
    Default
}
