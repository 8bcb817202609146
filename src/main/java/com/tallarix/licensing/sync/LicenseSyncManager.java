package com.tallarix.licensing.sync;

import com.tallarix.licensing.activation.FeatureManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Synchronizes the local license state.
 * <p>
 * The local product features are refreshed once a day.
 */
public class LicenseSyncManager {
    /**
     * Static, so every instance shares this one thread and each constructor call schedules another
     * sync task on it. A daemon, so that it never keeps the JVM running.
     */
    private static final ScheduledExecutorService pollThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });
    private static final long POLL_RATE_HOURS = 24;
    private FeatureManager featureManager;

    public LicenseSyncManager(FeatureManager featureManager) {
        this.featureManager = featureManager;
        // instantly call the function and repeat every polling rate time period
        pollThread.scheduleWithFixedDelay(this::performSync, 0, POLL_RATE_HOURS, TimeUnit.HOURS);
    }

    /**
     * If this throws, the executor cancels all later runs.
     */
    void performSync() {
        // A null manager makes each run a no-op.
        if (featureManager != null) {
            featureManager.populateAllProductFeatures();
        }
    }
}
