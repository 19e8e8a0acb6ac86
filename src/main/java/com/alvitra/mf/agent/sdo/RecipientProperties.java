package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Data object for a recipient. Every text field starts as null and certified starts as false until
 * a setter changes it.
 */
public class RecipientProperties extends CloneableDataObject {
    private String name=null;
    private String description=null;
    /**
     * The routing rules are held as one raw string. This class neither parses nor checks them.
     */
    private String routingRules=null;
    private String eventId = null;
    /**
     * This is a primitive flag, so it is never null. A recipient whose flag was never set reads as
     * not certified.
     */
    private boolean certified = false;

    /**
     * Return the name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name.
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Return the description.
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description.
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Return the routingRules.
     * @return the routingRules
     */
    public String getRoutingRules() {
        return routingRules;
    }

    /**
     * Set the routingRules.
     * @param routingRules the routingRules
     */
    public void setRoutingRules(String routingRules) {
        this.routingRules = routingRules;
    }

    /**
     * Set the event id
     * @param eventId event id
     */
    public void setEventId (String eventId) {
        this.eventId = eventId;
    }

    /**
     * Get the event id
     * @return event id
     */
    public String getEventId () {
        return eventId;
    }

    /**
     * is recipient certified
     * @return true if recipient is certified
     */
    public boolean isCertified() {
        return certified;
    }

    /**
     * set certified status
     * @param certified true to set certified status
     */
    public void setCertified(boolean certified) {
        this.certified = certified;
    }
}
