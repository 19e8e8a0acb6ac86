// Stand-in for the absent event fabric: a named data type registered on the node.
package com.alvitra.repository.types;

/** Only the name is kept: nothing on the node reads the ancestor, description or interface flag. */
public class SemanticType {

    private final String name;

    public SemanticType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAncestorType(String ancestorType) {
    }

    public void setDescription(String description) {
    }

    public void setInterface(boolean isInterface) {
    }
}
