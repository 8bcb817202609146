/*
 * Tests each way a licence is checked in: the queue that takes a licence once its last observer
 * closes, checkinActiveLicenses and removeLicense, checkinOnShutdown, and the Deactivate request
 * sent by performCheckin. All tests share the default LicensingManager, initialized once over a
 * RecordingServer that answers every non-root path with a refusal, so each test uses its own
 * feature IDs, 9 to 16, to keep licences apart. refusedLicense is the shared setup: it checks a
 * feature out and forces it into the refusal state, so that a later reset to the default
 * no-licence state can be seen.
 */
package com.tallarix.licensing;

import static com.tallarix.licensing.Fixture.DAY;
import static com.tallarix.licensing.Fixture.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.Fixture.RecordingObserver;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.model.Feature;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Checkin. The recording server shows what is sent to the activation server. */
class CheckinTest {

    /**
     * Shared by all tests; its request log is how the deactivation test sees what was sent.
     */
    static RecordingServer server;
    static ActivationUtils activationUtils;
    static final LicensingManager licensingManager = LicensingManager.getDefault();

    @BeforeAll
    static void startUp() throws Exception {
        // 200 is the status for "/" only; every other path receives a refusal body.
        server = new RecordingServer(200);
        activationUtils = Fixture.initialize(server.getPort(), KEY);
        licensingManager.init(new LicenseUtils(), activationUtils);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** A licence in the manager, refused and observed by the given observers. */
    static License refusedLicense(long featureID, RecordingObserver... observers) {
        // Checks out with no observer and no descriptor; observers are added afterwards because a
        // refused checkout registers none.
        License license = licensingManager.checkout(featureID, null, null);
        for (RecordingObserver observer : observers) {
            license.addObserver(observer);
        }
        // Forcing the refusal state makes a later reset to the default no-licence state
        // observable.
        license.updateLicenseState(Fixture.refusal(featureID));
        return license;
    }

    @Test
    void aQueuedLicenseIsCheckedInOnceItHasWaitedOneSecond() throws Exception {
        RecordingObserver first = new RecordingObserver();
        RecordingObserver second = new RecordingObserver();
        License early = refusedLicense(9, first);
        License late = refusedLicense(10, second);

        first.close();
        // first closes about 1.2 s before the first check and second about 0.7 s before, so the
        // late licence must still hold its refusal while the early one may already be reset.
        Thread.sleep(500);
        second.close();
        Thread.sleep(700);
        assertEquals(Fixture.refusal(10), late.getLicenseState(), "queued 0.7 s ago");
        // Fixture.await returns on success or on timeout without failing; the assertions after it
        // decide the outcome.
        Fixture.await(() -> RKResponse.getDefaultNoLicense().equals(late.getLicenseState()), 4000);
        assertEquals(RKResponse.getDefaultNoLicense(), early.getLicenseState());
        assertEquals(RKResponse.getDefaultNoLicense(), late.getLicenseState());
    }

    @Test
    void aLicenseThatRegainsAnOpenObserverIsDroppedFromTheQueue() throws Exception {
        RecordingObserver first = new RecordingObserver();
        License license = refusedLicense(11, first);

        first.close();
        // A licence that gains an open observer after its last one closed should leave the checkin
        // queue, so 2.5 s later, well past the one-second wait, it still holds its refusal.
        license.addObserver(new RecordingObserver());
        Thread.sleep(2500);

        assertEquals(Fixture.refusal(11), license.getLicenseState());
    }

    @Test
    void checkinActiveLicensesResetsTheObservedOnesAndRemoveLicenseTheOneGiven() {
        RecordingObserver observer = new RecordingObserver();
        License active = refusedLicense(12, observer);
        License idle = refusedLicense(13);

        // Only feature 12 has an observer, and its updates show the reset to no licence; feature
        // 13, unobserved, keeps its refusal.
        licensingManager.checkinActiveLicenses();
        assertEquals(Arrays.asList(Fixture.refusal(12), RKResponse.getDefaultNoLicense()), observer.updates);
        assertEquals(Fixture.refusal(13), idle.getLicenseState());

        // removeLicense resets the given licence; active was already reset by
        // checkinActiveLicenses.
        licensingManager.removeLicense(idle);
        assertEquals(RKResponse.getDefaultNoLicense(), idle.getLicenseState());
        assertEquals(RKResponse.getDefaultNoLicense(), active.getLicenseState());
    }

    @Test
    void checkinOnShutdownChecksQueuedLicensesInAtOnce() {
        // A fresh queue manager keeps licences queued by other tests out of this one, and another
        // is installed at the end so later tests also start with an empty queue.
        licensingManager.setLicenseCheckinQueueManager(new LicenseCheckinQueueManager(licensingManager));
        RecordingObserver observer = new RecordingObserver();
        RecordingObserver regained = new RecordingObserver();
        License license = refusedLicense(14, observer);
        License observedAgain = refusedLicense(16, regained);
        observer.close();
        regained.close();
        // Feature 16 regains an open observer, so checkinOnShutdown resets only feature 14.
        observedAgain.addObserver(new RecordingObserver());

        licensingManager.checkinOnShutdown();

        assertEquals(RKResponse.getDefaultNoLicense(), license.getLicenseState());
        assertEquals(Fixture.refusal(16), observedAgain.getLicenseState());
        licensingManager.setLicenseCheckinQueueManager(new LicenseCheckinQueueManager(licensingManager));
    }

    @Test
    void checkinDeactivatesWithTheCachedKeyUnlessTheLicenseIsInItsGracePeriod() throws Exception {
        // Feature 15 gets a licence key and is attached to KEY, and a cache written eight days
        // back ties it to KEY and this machine's hardware ID; the expected Deactivate request
        // carries KEY and LICENSE-15.
        Feature feature = new Feature(15);
        Map<String, Object> details = new HashMap<>();
        details.put("featureId", 15);
        details.put("licenseKey", "LICENSE-15");
        feature.setFeatureDetails(details);
        activationUtils.getFeatureManager().getProductKey(KEY).addFeature(feature);
        long old = System.currentTimeMillis() - 8 * DAY;
        Fixture.store.writeLicenseCache(Fixture.cache(15, KEY, Fixture.thisHardwareID(), old, old));
        String deactivate = "/activation/Activation/Service/Deactivate.js?productKeyCode=" + KEY
                + "&licenseKeyCode=LICENSE-15";
        License license = refusedLicense(15);

        // In its grace period the licence is reset but no request goes out; out of it, the same
        // call sends the Deactivate request.
        license.setInGracePeriod(true);
        licensingManager.performCheckin(license);
        assertEquals(RKResponse.getDefaultNoLicense(), license.getLicenseState());
        assertFalse(server.requests.contains(deactivate), "no checkin is sent for a grace-period licence");

        license.setInGracePeriod(false);
        licensingManager.performCheckin(license);
        assertTrue(server.requests.contains(deactivate));
    }
}
