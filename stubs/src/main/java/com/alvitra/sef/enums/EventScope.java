// Stand-in for the absent event fabric: how far the events of a component travel.
package com.alvitra.sef.enums;

public enum EventScope {
    INHERITED, OBSERVABLE, GLOBAL
}
