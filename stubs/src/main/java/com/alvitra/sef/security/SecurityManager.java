// Stand-in for the absent event fabric: users, organizations and groups of the node, kept in memory.
package com.alvitra.sef.security;

import com.alvitra.sdo.vcard.vCard;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain sign-in registry. Lookups of unknown users and organizations give null; changes to an
 * unknown user throw SecurityManagerException. Organizations and groups come into being when a
 * user is first put in them. Nothing signs in against it, so passwords and descriptions are not
 * kept.
 */
public class SecurityManager {

    private final Map<String, User> users = new LinkedHashMap<>();

    private final Map<String, Organization> organizations = new LinkedHashMap<>();

    public SecurityManager() {
    }

    public synchronized User lookupUser(String userId) {
        return userId == null ? null : users.get(userId);
    }

    /** The user's vCard, null for an unknown user. */
    public synchronized vCard getVCard(String userId) {
        User user = lookupUser(userId);
        return user == null ? null : user.card;
    }

    public synchronized User createUser(String userId, String password, String description) {
        if (userId == null || userId.isBlank()) {
            throw new SecurityManagerException(1, "A user needs a name.");
        }
        if (users.containsKey(userId)) {
            throw new SecurityManagerException(2, "User " + userId + " already exists.");
        }
        User user = new User(userId);
        users.put(userId, user);
        return user;
    }

    /** Moves the user to the organization; a null or blank name leaves the user in none. */
    public synchronized void setUserOrganization(String userId, String organizationName) {
        User user = existingUser(userId);
        if (user.organization != null) {
            organizations.get(user.organization).members.remove(userId);
        }
        user.organization = null;
        if (organizationName != null && !organizationName.isBlank()) {
            organizations.computeIfAbsent(organizationName, name -> new Organization()).members.add(userId);
            user.organization = organizationName;
        }
    }

    public synchronized void addUserToGroup(String userId, String groupName) {
        existingUser(userId).groups.add(groupName);
    }

    public synchronized Organization lookupOrganization(String organizationName) {
        return organizationName == null ? null : organizations.get(organizationName);
    }

    private User existingUser(String userId) {
        User user = lookupUser(userId);
        if (user == null) {
            throw new SecurityManagerException(3, "Unknown user " + userId + ".");
        }
        return user;
    }
}
