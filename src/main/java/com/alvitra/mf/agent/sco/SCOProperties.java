/*
 * Defines six string property keys: three naming the table space, queue space and event group
 * identity, and three for the check and resend intervals below.
 */
package com.alvitra.mf.agent.sco;

public class SCOProperties {
	
	public static final String TABLE_SPACE_NAME = "table.space.name";
	
	public static final String QUEUE_SPACE_NAME = "queue.space.name";
	
	/**
	 * The key text ends in group.identity, so lookups must use that exact text.
	 */
	public static final String EVENT_IDENTITY_NAME = "event.group.identity";
	
	// "State Check Interval" Property
	public static final String AGENT_STATE_CHECK_INTERVAL = "agent.state.check.interval";
	
	// "Duplicate Resent Interval" Property
	public static final String AGENT_STATE_DUPLICATE_SEND_INTERVAL = "agent.state.duplicate.send.interval";
	
	// "Service Check Interval" Property
	public static final String SERVICE_STATE_CHECK_INTERVAL = "service.state.check.interval";
}
