package com.tallarix.licensing;

import com.tallarix.common.connection.util.ConcurrentCachingCollection;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Delays checkins by at least CLEANUP_DELAY_MILLIS, so a license that regains an open observer
 * within that window is dropped from the queue without being checked in.
 */
public class LicenseCheckinQueueManager {

    /** The minimum amount of inactivity in milliseconds for a license to be checked-in. */
    private static final long CLEANUP_DELAY_MILLIS = 1000;

    private final ConcurrentCachingCollection<License> licenseCheckinQueue = new ConcurrentCachingCollection<>(false);
    
    /**
     * A single thread, so checkinQueuedLicenses never runs concurrently with itself.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    
    /** The licensing manager used by the queue */
    private final LicensingManager licenseManager;

    /**
     * Constructor for LicenseCheckinQueueManager class.
     *
     * @param licenseManager The LicenseManager associated with the queue.
     */
    public LicenseCheckinQueueManager(LicensingManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Queue a checkin.
     * @param license License to check in.
     */
    void queueCheckin(License license) {

        //Check the license.
        if(license == null) {
            return;
        }

        //Set the timestamp and queue the checkin.
        license.setCheckinTime(System.currentTimeMillis());
        // The timestamp is set before adding so the scheduled pass always sees the current queue
        // time.
        licenseCheckinQueue.add(license);

        //Add the cleanup routine to the list of future tasks to be executed.
        executor.schedule(this::checkinQueuedLicenses, CLEANUP_DELAY_MILLIS, TimeUnit.MILLISECONDS);

    }

    /**
     * Sends any licenses queued for checkin to the activation server.
     */
    void checkinQueuedLicenses() {

        //If the collection is empty, there is nothing to check in, nothing to do.
        if (licenseCheckinQueue.isEmpty()) {
            return;
        }

        //start a timer used to identify elapsed time since the queue.
        long startTime = System.currentTimeMillis();

        //For each license in the collection, we check them in.
        for(License licenseToCheckin : licenseCheckinQueue.getCollection()) {
            
            // Check in or reschedule accordingly if the current time falls within the CLEANUP_DELAY_MILLIS window.
            if(startTime - licenseToCheckin.getCheckinTime() <= CLEANUP_DELAY_MILLIS) {
                // Reschedule the executor iteration after the cleanup delay
                executor.schedule(this::checkinQueuedLicenses, CLEANUP_DELAY_MILLIS, TimeUnit.MILLISECONDS);
                // Entries at or within the delay stop this pass and wait for the rescheduled one.
                // Example: queued at 10000, pass at 10800 gives 800 <= 1000, so it waits.
                break;
            }

            //If it doesn't have any observers, we check it in.
            if(!licenseToCheckin.hasObservers()) {
                // Re-checked here because an open observer may have been added since queuing.
                licenseManager.performCheckin(licenseToCheckin);
            }
            
            //No matter what we want to remove the license.
            licenseCheckinQueue.remove(licenseToCheckin);
        }
        
    }

    /**
     * Graceful shutdown helper that will perform a checkin for all related licenses.
     */
    void checkinOnShutdown() {

        //Shut down the executor.
        executor.shutdown();
        
        //For each license in the collection, we check them in.
        for(License licenseToCheckin : licenseCheckinQueue.getCollection()) {
            // Every queued license is handed over immediately, regardless of its timestamp;
            // performCheckin still skips any with open observers. After shutdown, the executor
            // rejects the schedule call in queueCheckin.
            licenseManager.performCheckin(licenseToCheckin);
            licenseCheckinQueue.remove(licenseToCheckin);
        }
    }

}
