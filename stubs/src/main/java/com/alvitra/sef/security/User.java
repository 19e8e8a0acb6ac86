// Stand-in for the absent event fabric: a user known to the node.
package com.alvitra.sef.security;

import com.alvitra.sdo.vcard.vCard;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class User {

    private static final String ADMINISTRATORS_GROUP = "Administrators";

    private final String name;

    final vCard card = new vCard();

    final Set<String> groups = ConcurrentHashMap.newKeySet();

    volatile String organization;

    User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The organization's name, "" when the user is in none. */
    public String getOrganization() {
        return organization == null ? "" : organization;
    }

    public boolean isAdministrator() {
        return groups.contains(ADMINISTRATORS_GROUP);
    }
}
