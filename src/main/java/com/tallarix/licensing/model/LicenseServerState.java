/*
 * Tracks whether the license server answered at its last report and when a connection was last
 * seen, and turns that into status texts.
 */
package com.tallarix.licensing.model;

import java.util.Date;

public class LicenseServerState {

	private boolean isServerReachable = false;
	private boolean hasConnectedPreviously = false;
	private long lastConnectionTimeMillis = 0;

	public String getStateMessage() {

		if (!isServerReachable) {
			final String lastConnectionDateString = hasConnectedPreviously
					? " Last connection on " + new Date(lastConnectionTimeMillis) + "."
					: "";
			return String.format("License Server cannot be reached.%s", lastConnectionDateString);
		}

		return "License Server is currently online.";
	}

	public void updateServerState(boolean isServerReachable) {
		boolean previousReachableState = this.isServerReachable;
		this.isServerReachable = isServerReachable;
		// True when the server is reachable now or has just gone from reachable to unreachable, so
		// the time is stamped on each reachable report and at the moment of loss: reachable at t1,
		// lost at t2, still lost at t3 leaves t2.
		if ((previousReachableState && !isServerReachable) || isServerReachable) {
			hasConnectedPreviously = true;
			lastConnectionTimeMillis = System.currentTimeMillis();
		}
	}
	
	public boolean isServerReachable() {
		return isServerReachable;
	}
	
	public Date getLastConnectionDate() {
		if (!hasConnectedPreviously) {
			return null;
		}
		
		return new Date(lastConnectionTimeMillis);
	}

	/**
	 * Returns 0 before any connection, where getLastConnectionDate returns null instead.
	 */
	public long getLastConnectionMillis() {
		return lastConnectionTimeMillis;
	}

	public String createGracePeriodNotificationMessage() {
		if (isServerReachable) {
			return "";
		} else {
			return "Connection to License Server Lost";
		}
	}

}
