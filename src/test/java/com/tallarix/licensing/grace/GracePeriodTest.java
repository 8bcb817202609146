/*
 * Checks grace-period behaviour when no server listens, with ActivationUtils initialized once for
 * the class on an unused port. Checking out a feature whose cache is expected to be invalid gives
 * no licence and no grace period, deletes the cache and reports the server as unreachable.
 * GracePeriodManager counts the remaining time as seven days from the cached last activation time.
 * That value turns negative once the seven days have passed, and also when no cache exists.
 */
package com.tallarix.licensing.grace;

import static com.tallarix.licensing.Fixture.DAY;
import static com.tallarix.licensing.Fixture.KEY;
import static com.tallarix.licensing.Fixture.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.Fixture;
import com.tallarix.licensing.Fixture.RecordingObserver;
import com.tallarix.licensing.License;
import com.tallarix.licensing.LicensingManager;
import com.tallarix.licensing.activation.ActivationUtils;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The grace period, with no server to reach. */
class GracePeriodTest {

    /**
     * Set once in startUp and shared by both tests, which write to the same Fixture store.
     */
    static ActivationUtils activationUtils;

    @BeforeAll
    static void startUp() throws Exception {
        activationUtils = Fixture.initialize(Fixture.unusedPort(), KEY);
        LicensingManager.getDefault().init(activationUtils);
    }

    @Test
    void checkoutWithoutTheServerFallsBackToTheCacheAndDeletesAnInvalidOne() throws Exception {
        long now = System.currentTimeMillis();
        // The last activation, the fifth argument, is only one day back while the other time is
        // eight days back, and the assertions expect this cache to be rejected and deleted.
        store.writeLicenseCache(Fixture.cache(41, KEY, Fixture.thisHardwareID(), now - 8 * DAY, now - DAY));
        assertNotNull(store.readLicenseCache(41));

        License license = LicensingManager.getDefault().checkout(41, new RecordingObserver(), new LicenseDescriptor(1));

        assertEquals(RKResponse.getDefaultNoLicense(), license.getLicenseState());
        assertFalse(license.isInGracePeriod());
        assertNull(store.readLicenseCache(41));
        assertTrue(Fixture.graceMessages.contains("License Server cannot be reached."));
    }

    @Test
    void theRemainingTimeCountsSevenDaysFromTheCachedActivation() throws Exception {
        long now = System.currentTimeMillis();
        long minute = TimeUnit.MINUTES.toMillis(1);
        store.writeLicenseCache(Fixture.cache(43, KEY, Fixture.thisHardwareID(), now - 8 * DAY, now - 2 * DAY));
        store.writeLicenseCache(Fixture.cache(44, KEY, Fixture.thisHardwareID(), now - 9 * DAY, now - 9 * DAY));
        GracePeriodManager gracePeriodManager = activationUtils.getGracePeriodManager();

        // Seven days minus two since the last activation leaves 5 days; the one-minute tolerance
        // absorbs time passing during the test.
        assertEquals(5 * DAY, gracePeriodManager.getGracePeriodRemainingTime(43), minute);
        // Seven days minus nine gives minus 2 days.
        assertEquals(-2 * DAY, gracePeriodManager.getGracePeriodRemainingTime(44), minute);
        // Feature 45 has no cache, so the remaining time is negative.
        assertTrue(gracePeriodManager.getGracePeriodRemainingTime(45) < 0, "no cache: no grace left");
    }
}
