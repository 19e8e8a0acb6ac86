/*
 * Describes a dataspace listing by a list of event scopes and two include flags, with setters
 * returning this for chaining. The scope list stays null until set, and both flags are primitives
 * that read false unless set.
 */
package com.alvitra.mf.agent.sdo;

import java.util.List;

public class ListDataspacesRequest {

    private List<String> eventScopes;
    private boolean includeMnodeDataspaces;
    private boolean includeAgents;

    public List<String> getEventScopes() {
        return eventScopes;
    }

    public ListDataspacesRequest setEventScopes(List<String> eventScopes) {
        this.eventScopes = eventScopes;
        return this;
    }

    public boolean isIncludeAgents() {
        return includeAgents;
    }

    public ListDataspacesRequest setIncludeAgents(boolean includeAgents) {
        this.includeAgents = includeAgents;
        return this;
    }

    public boolean isIncludeMnodeDataspaces() {
        return includeMnodeDataspaces;
    }

    public ListDataspacesRequest setIncludeMnodeDataspaces(boolean includeMnodeDataspaces) {
        this.includeMnodeDataspaces = includeMnodeDataspaces;
        return this;
    }
}
