// Stand-in for the absent event fabric: kind of a bound component.
package com.alvitra.sef.enums;

public enum ComponentModel {
    CTX_SERVICE
}
