/*
 * Portal user record, filled field by field or through the two-argument constructor, which presets
 * only role and system. password has no setter in this class and keeps its null default unless the
 * object is filled without setters. Every String field starts null, so a reader can tell an unset
 * field from an empty one.
 */
package com.alvitra.mf.manager.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * A user as the portal sees it: the sign-in identity with its organization, and, when enrolled,
 * the role, system and description kept for it. enrol defaults to false.
 */
public class RedSquareUserInfo extends CloneableDataObject {

    private String userId = null;
    private String password = null;
    private String role = null;
    private String organization = null;
    private String system = null;
    private String description = null;
    /**
     * Primitive, so it reads false when unset and, unlike the String fields, cannot show that it
     * was never given.
     */
    private boolean enrol;
    private String fullName = null;
    /**
     * Kept as plain text, with no length or format check here.
     */
    private String base64photo = null;

    public RedSquareUserInfo() {
    }

    /**
     * Leaves userId, organization, description, fullName and photo null; the caller fills the
     * identity afterwards through the setters.
     */
    public RedSquareUserInfo(String role, String system) {
        this.role = role;
        this.system = system;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganization() {
        return organization;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getSystem() {
        return system;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setEnrol(boolean enrol) {
        this.enrol = enrol;
    }

    public boolean isEnrol() {
        return enrol;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setBase64photo(String base64photo) {
        this.base64photo = base64photo;
    }

    public String getBase64photo() {
        return base64photo;
    }
}
