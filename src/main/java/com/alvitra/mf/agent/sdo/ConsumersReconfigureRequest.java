/*
 * Holds reconfiguration values for consumers: a count, an offer interval and a timeout; as
 * primitive ints, any value never set reads as 0, not null.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ConsumersReconfigureRequest
extends CloneableDataObject {

	private int consumersCount;
	private int offerInterval;
	private int timeout;

	public void setConsumersCount(int consumersCount) {
		this.consumersCount = consumersCount;
	}

	public int getConsumersCount() {
		return consumersCount;
	}

	public void setOfferInterval(int offerInterval) {
		this.offerInterval = offerInterval;
	}

	public int getOfferInterval() {
		return offerInterval;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

}
