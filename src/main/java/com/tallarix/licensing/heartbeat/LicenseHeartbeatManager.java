package com.tallarix.licensing.heartbeat;

import com.tallarix.licensing.License;
import com.tallarix.licensing.LicensingManager;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sets an interval for consistently connecting to licensing server,
 * a.k.a a "heartbeat".
 * 
 */
public class LicenseHeartbeatManager {

	/** 
	 * The default delay for sending live messages to the Licensing Server
	 * (5 minutes). A positive delay is required.
	 */
	private static final long HEARTBEAT_POLL_RATE_MILLIS = 300_000;

	/** Thread to send heartbeat in the background, a daemon so that it never keeps the JVM running. */
	private static final ScheduledExecutorService pollThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});

	private final LicensingManager licenseManager;

	/** Used to send heartbeats to the Licensing Server */
	private LicenseHeartbeatSender heartbeatSender;
	
	/** This manager's repeating heartbeat, cancelled by {@link #stop()}. */
	private final ScheduledFuture<?> heartbeatTask;

	/**
	 * Instantiates a HeartbeatManager.
	 * 
	 * @param licenseManager    the licensing manager
	 */
	public LicenseHeartbeatManager(LicensingManager licenseManager) {
		this.licenseManager = licenseManager;
		heartbeatSender = new LicenseHeartbeatSender(licenseManager);
		// All instances share the one static thread. The first heartbeat runs after five minutes,
		// and each later run starts five minutes after the previous one finishes, so runs never
		// overlap.
		heartbeatTask = pollThread.scheduleWithFixedDelay(this::performHeartbeats,
				HEARTBEAT_POLL_RATE_MILLIS, HEARTBEAT_POLL_RATE_MILLIS, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Caller of heartbeats procedure.
	 * Sends heartbeats for all active licenses.
	 */
	void performHeartbeats() {
		List<License> activeLicenses = licenseManager.getActiveLicenses();
		// The list must be non-null. An exception escaping this method cancels all later runs of
		// this schedule.
		if (activeLicenses.isEmpty() || heartbeatSender == null)
			return;
		heartbeatSender.sendHeartbeats(activeLicenses);
	}
	
	/**
	 * Stops this manager's heartbeats; a run already under way finishes.
	 */
	public void stop() {
		heartbeatTask.cancel(false);
	}

	void setLicenseHeartbeatSender(LicenseHeartbeatSender heartbeatSender) {
		this.heartbeatSender = heartbeatSender;
	}
	
}
