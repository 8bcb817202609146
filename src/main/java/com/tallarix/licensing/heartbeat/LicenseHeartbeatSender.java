package com.tallarix.licensing.heartbeat;

import com.tallarix.licensing.License;
import com.tallarix.licensing.LicensingManager;

import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends heartbeat messages to a
 * Licensing Server.
 * 
 * Allows multiple heartbeat messages
 * to be sent simultaneously, then waits
 * for the result of each queued message.
 */
public class LicenseHeartbeatSender {

	private static final Logger logger = LoggerFactory.getLogger(LicenseHeartbeatSender.class);

	private static final int THREAD_POOL_SIZE = 5;

	/**
	 * CompletionService for taking heartbeat tasks that
	 * have completed.
	 */
	private static final CompletionService<License> heartbeatSenderThreads = new ExecutorCompletionService<>(Executors.newFixedThreadPool(THREAD_POOL_SIZE, runnable -> {
		// Daemon threads, so that the pool never keeps the JVM running.
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	}));

	private final LicensingManager licenseManager;

	
	/**
	 * Instantiates a HeartbeatSender with the given licensing manager.
	 * 
	 * @param licenseManager    the licensing manager
	 */
	LicenseHeartbeatSender(LicensingManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	
	/**
	 * Queues a heartbeat for each of the given active licenses
	 * and waits for the results.
	 * 
	 * @param activeLicenses    the list of active licenses
	 */
	void sendHeartbeats(List<License> activeLicenses) {
		if (activeLicenses == null) 
			return;
		
		// Only the number actually submitted is awaited, so skipped null entries are not counted.
		int queuedHeartbeats = queueHeartbeatMessages(activeLicenses);
		receiveHeartbeatResults(queuedHeartbeats);
	}

	/**
	 * Queues heartbeat messages for the given list of active licenses.
	 * 
	 * @param activeLicenses    the list of active licenses
	 * @return the number of heartbeat messages queued
	 */
	private int queueHeartbeatMessages(List<License> activeLicenses) {
		if (activeLicenses == null)
			return 0;

		int queuedHeartbeats = 0;
		for (License license : activeLicenses) {
			if (license != null) {
				// Null licenses are skipped and are not counted.
				heartbeatSenderThreads.submit(() -> sendHeartbeatMessage(license));
				queuedHeartbeats++;
			}
		}

		return queuedHeartbeats;
	}

	/**
	 * Sends a heartbeat for the given license to the Licensing Server.
	 * 
	 * @param license    the license
	 * @return the license returned by the licensing manager
	 */
	private License sendHeartbeatMessage(License license) {
		if (license == null)
			return null;
		
		// The heartbeat goes through LicensingManager. The License it returns is not used by the
		// caller.
		return licenseManager.heartbeat(license.getFeatureID(), license.getLicenseDescriptor());
	}

	/**
	 * Waits for the given number of queued heartbeats to complete,
	 * logging any that fail.
	 * 
	 * @param queuedHeartbeats    the number of queued heartbeats
	 */
	private void receiveHeartbeatResults(int queuedHeartbeats) {
		if (queuedHeartbeats <= 0)
			return;
		
		int processedHeartbeats = 0;
		while (processedHeartbeats < queuedHeartbeats) {
			try {
				// Counted before take(), so a failed result still counts and the loop ends after
				// exactly queuedHeartbeats takes.
				processedHeartbeats++;
				// take() blocks until some heartbeat finishes. The result value is discarded, and
				// only failures are logged.
				Future<License> future = heartbeatSenderThreads.take();
				future.get(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException | ExecutionException | TimeoutException exception) {
				// A failure is logged, and the remaining results are still collected.
				logger.warn("Could not process heartbeat.", exception);
			}
		}
	}
}
