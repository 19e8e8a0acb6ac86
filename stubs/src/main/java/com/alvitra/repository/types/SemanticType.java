// Stand-in for the absent event fabric: a named data type registered on the node.
package com.alvitra.repository.types;

public class SemanticType {

    private final String name;
    private final Class<?> javaClass;
    private String ancestorType;
    private String description;
    private boolean isInterface;

    public SemanticType(String name, Class<?> javaClass) {
        this.name = name;
        this.javaClass = javaClass;
    }

    public String getName() {
        return name;
    }

    public void setAncestorType(String ancestorType) {
        this.ancestorType = ancestorType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInterface(boolean isInterface) {
        this.isInterface = isInterface;
    }
}
