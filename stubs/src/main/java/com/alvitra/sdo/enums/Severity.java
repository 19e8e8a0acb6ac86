// Stand-in for the absent event fabric: severity of audits and notifications.
package com.alvitra.sdo.enums;

public enum Severity { GENERIC, INFO, WARNING, ERROR }
