/*
 * Names three notification kinds, one of them a plain default.
 */
package com.alvitra.mf.agent.enums;

public enum NotificationType {

    HTTPClientNotification,
    UserAction,
    Default
}
