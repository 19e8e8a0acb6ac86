// Stand-in for the absent event fabric: a named path into an event's data (e.g. //data/a/b).
package com.alvitra.sdo;

import java.io.Serializable;

public class EventAnnotation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String xpath;

    public EventAnnotation(String name, String xpath) {
        this.name = name;
        this.xpath = xpath;
    }

    public boolean isValid() {
        return xpath != null && !xpath.isBlank();
    }
}
