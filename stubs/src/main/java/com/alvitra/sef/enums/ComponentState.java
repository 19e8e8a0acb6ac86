// Stand-in for the absent event fabric: lifecycle state of a hosted service.
package com.alvitra.sef.enums;

public enum ComponentState {
    INITIALIZED, STARTED, STOPPED, FAILED
}
