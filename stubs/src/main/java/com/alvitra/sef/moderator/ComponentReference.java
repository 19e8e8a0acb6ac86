// Stand-in for the absent event fabric: a component the moderator knows, by name and model.
package com.alvitra.sef.moderator;

public class ComponentReference {

    private final String name;
    private final ComponentModel model;

    public ComponentReference(String name, ComponentModel model) {
        this.name = name;
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public ComponentModel getModel() {
        return model;
    }
}
