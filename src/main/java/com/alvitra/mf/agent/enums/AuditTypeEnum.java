/*
 * Names three audit kinds: process, SQL and user, spelled as shown.
 */
package com.alvitra.mf.agent.enums;

public enum AuditTypeEnum {

    Process,
    SQL,
    User;
}
