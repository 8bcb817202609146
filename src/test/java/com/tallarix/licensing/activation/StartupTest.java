/*
 * Checks start-up of the activation layer against a local server whose port is read back with
 * getPort. Fixture.initialize reads the store, deletes a cache that is no longer valid, reports
 * the server online and loads the one product key with no features. A thread blocked in
 * waitForInitialization shows that only LicensingManager.init releases it. A later init of the
 * other form leaves the first LicenseUtils in place. The second test checks that each init form,
 * and ActivationUtils.initialize, throw IllegalArgumentException when a required argument is null.
 */
package com.tallarix.licensing.activation;

import static com.tallarix.licensing.Fixture.DAY;
import static com.tallarix.licensing.Fixture.KEY;
import static com.tallarix.licensing.Fixture.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.licensing.Fixture;
import com.tallarix.licensing.LicensingManager;
import com.tallarix.licensing.model.ProductKey;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import stubs.ActivationServerStandIn;

/** Start-up. */
class StartupTest {

    @Test
    void startUpReadsTheStoreDropsInvalidCachesAndInitializesTheManager() throws Exception {
        ActivationServerStandIn server = ActivationServerStandIn.start(0);
        long now = System.currentTimeMillis();
        // Both times lie eight days back, so start-up is expected to delete this cache; the read
        // below confirms it was written first.
        store.writeLicenseCache(Fixture.cache(7, KEY, Fixture.thisHardwareID(), now - 8 * DAY, now - 8 * DAY));
        assertNotNull(store.readLicenseCache(7));
        LicensingManager licensingManager = LicensingManager.getDefault();
        // The waiter starts before initialization, so it can only end once something releases
        // waitForInitialization.
        Thread waiter = new Thread(licensingManager::waitForInitialization);
        waiter.start();

        ActivationUtils activationUtils = Fixture.initialize(server.getPort(), KEY);

        assertEquals(server.getPort(), activationUtils.getLicenseServer().getPort());
        assertEquals(Collections.singletonList(new ProductKey(KEY)), activationUtils.getProductKeys());
        assertNull(store.readLicenseCache(7), "the expired cache is deleted");
        assertTrue(Fixture.graceMessages.contains("License Server is currently online."));
        assertTrue(activationUtils.getFeatureManager().getProductKey(KEY).getFeatures().isEmpty(),
                "the server lists no features");

        // Still alive after 300 ms: Fixture.initialize alone does not release the waiter, only
        // init below does.
        waiter.join(300);
        assertTrue(waiter.isAlive());
        LicenseUtils licenseUtils = new LicenseUtils();
        licensingManager.init(licenseUtils, activationUtils);
        waiter.join(2000);
        assertFalse(waiter.isAlive());
        // The one-argument form after the two-argument one must not replace the LicenseUtils given
        // first.
        licensingManager.init(activationUtils);
        assertSame(licenseUtils, licensingManager.getRossKeysLicenseUtils(), "the first init form stays");
        server.stop();
    }

    @Test
    void initRejectsMissingArguments() {
        LicensingManager licensingManager = LicensingManager.getDefault();
        ActivationUtils activationUtils = ActivationUtils.getInstance();
        assertThrows(IllegalArgumentException.class, () -> licensingManager.init(null));
        assertThrows(IllegalArgumentException.class, () -> licensingManager.init(null, activationUtils));
        assertThrows(IllegalArgumentException.class, () -> licensingManager.init(new LicenseUtils(), null));
        assertThrows(IllegalArgumentException.class, () -> activationUtils.initialize(null, store, null));
    }
}
