/*
 * Tests checkout through the default manager with a recording keys-library client and a
 * RecordingServer that refuses activations. RecordingLicenseUtils notes each feature asked of the
 * keys library and each descriptor installed, then defers to LicenseUtils, so one checkout can be
 * checked on both the keys-library and server side. Feature 42 is attached to KEY before the
 * manager is initialized; feature 99 is left on no key.
 */
package com.tallarix.licensing;

import static com.tallarix.licensing.Fixture.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.Fixture.RecordingObserver;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.model.Feature;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Checkout, keys library first, then the activation server (recorded, refusing as the stand-in does). */
class CheckoutTest {

    /** The caller's keys library client, recording what the library asks of it. */
    static class RecordingLicenseUtils extends LicenseUtils {
        /**
         * Copy-on-write lists, so the test can read them while calls record into them.
         */
        final List<Long> checkouts = new CopyOnWriteArrayList<>();
        final List<LicenseDescriptor> installed = new CopyOnWriteArrayList<>();

        @Override
        public RKResponse checkout(long featureID, boolean forceRefresh) throws RKException {
            checkouts.add(featureID);
            return super.checkout(featureID, forceRefresh);
        }

        @Override
        public synchronized void installDescriptor(LicenseDescriptor licenseDescriptor) {
            installed.add(licenseDescriptor);
            super.installDescriptor(licenseDescriptor);
        }
    }

    static RecordingServer server;
    /**
     * One static instance, shared by the manager and the assertions.
     */
    static final RecordingLicenseUtils licenseUtils = new RecordingLicenseUtils();

    @BeforeAll
    static void startUp() throws Exception {
        server = new RecordingServer(200);
        ActivationUtils activationUtils = Fixture.initialize(server.getPort(), KEY);
        // Attaches feature 42 to KEY so the first test's checkout has a key to activate with.
        activationUtils.getFeatureManager().getProductKey(KEY).addFeature(new Feature(42));
        LicensingManager.getDefault().init(licenseUtils, activationUtils);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void checkoutAsksTheKeysLibraryThenTheActivationServerAndInstallsTheDescriptor() {
        RecordingObserver observer = new RecordingObserver();
        LicenseDescriptor descriptor = new LicenseDescriptor(3);

        License license = LicensingManager.getDefault().checkout(42, observer, descriptor);

        assertTrue(licenseUtils.checkouts.contains(42L));
        // The request carries KEY and a request code and ends with version=3, the descriptor's
        // number, timeout=330 and gracePeriodDuration=0; the request list is printed on failure.
        assertTrue(server.requests.stream().anyMatch(request -> request.startsWith(
                "/activation/Activation/Service/Activate.js?productKeyCode=" + KEY + "&requestKeyCode=")
                && request.endsWith("&version=3&timeout=330&gracePeriodDuration=0")), server.requests.toString());
        assertEquals(Fixture.refusal(42), license.getLicenseState(), "the server refused the key's activation");
        assertFalse(license.isValidLicense());
        // The refusal leaves the observer unregistered and unnotified, yet the descriptor is still
        // installed and the licence is still kept by the manager.
        assertFalse(license.hasObservers(), "a refused checkout registers no observer");
        assertTrue(observer.updates.isEmpty());
        assertTrue(licenseUtils.installed.contains(descriptor));
        assertSame(license, LicensingManager.getDefault().getLicense(42));
    }

    @Test
    void aFeatureThatNoKeyListsStaysUnlicensed() {
        License license = LicensingManager.getDefault().checkout(99, null, null);

        assertEquals(RKResponse.getDefaultNoLicense(), license.getLicenseState());
    }
}
