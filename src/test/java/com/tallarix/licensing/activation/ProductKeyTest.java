/*
 * Tests adding, updating, removing and rereading product keys through ActivationUtils against an
 * ActivationServerStandIn that lists no features for any key. The tests run in a set order and
 * share one activation state and Fixture's store: KEY and KEPT are stored at start-up, test 1
 * leaves them unchanged, test 2 removes KEY, and test 3 replaces the stored keys.
 */
package com.tallarix.licensing.activation;

import static com.tallarix.licensing.Fixture.DAY;
import static com.tallarix.licensing.Fixture.KEY;
import static com.tallarix.licensing.Fixture.keys;
import static com.tallarix.licensing.Fixture.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.Fixture;
import com.tallarix.licensing.Fixture.RecordingObserver;
import com.tallarix.licensing.License;
import com.tallarix.licensing.LicensingManager;
import com.tallarix.licensing.model.Feature;
import com.tallarix.licensing.model.ProductKey;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.ActivationServerStandIn;

/** Product keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProductKeyTest {

    static final String KEPT = "KLMNO-67890-PQRST";
    static final String REFUSED = "UVWXY-13579-ZABCD";
    static ActivationServerStandIn server;
    static ActivationUtils activationUtils;

    @BeforeAll
    static void startUp() throws Exception {
        server = ActivationServerStandIn.start(0);
        activationUtils = Fixture.initialize(server.getPort(), KEY, KEPT);
        // Unlike the other test classes, this init passes no keys-library client.
        LicensingManager.getDefault().init(activationUtils);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    @Order(1)
    void aKeyTheServerListsNoFeaturesForIsNeitherKeptNorStored() {
        // Both adds fail because the server lists no features; KEY, already known, is refreshed
        // and refused but stays, and an unknown key cannot be updated.
        assertFalse(activationUtils.addProductKey(new ProductKey(REFUSED)));
        assertFalse(activationUtils.addProductKey(new ProductKey(KEY)), "a known key is refreshed, and refused");
        assertFalse(activationUtils.updateProductKey(new ProductKey(REFUSED)), "not a known key");

        // The in-memory list and the store agree, in start-up order.
        assertEquals(keys(KEY, KEPT), activationUtils.getProductKeys());
        assertEquals(keys(KEY, KEPT), store.readProductKeys());
    }

    @Test
    @Order(2)
    void removeProductKeyChecksItsLicensesInStoresTheRestAndDeletesItsCaches() throws Exception {
        // Feature 31 goes on KEY and gets an open observer directly, because a refused checkout
        // registers none; caches for 31 under KEY and 32 under KEPT are written eight days back.
        activationUtils.getFeatureManager().getProductKey(KEY).addFeature(new Feature(31));
        License license = LicensingManager.getDefault().checkout(31, null, null);
        RecordingObserver observer = new RecordingObserver();
        Fixture.observe(license, observer);
        long old = System.currentTimeMillis() - 8 * DAY;
        store.writeLicenseCache(Fixture.cache(31, KEY, Fixture.thisHardwareID(), old, old));
        store.writeLicenseCache(Fixture.cache(32, KEPT, Fixture.thisHardwareID(), old, old));

        // Removing KEY resets the observed licence once, rewrites the store with KEPT alone and
        // deletes the cache for 31 but not for 32.
        activationUtils.removeProductKey(new ProductKey(KEY));

        assertEquals(keys(KEPT), activationUtils.getProductKeys());
        assertEquals(keys(KEPT), store.readProductKeys());
        assertEquals(Collections.singletonList(RKResponse.getDefaultNoLicense()), observer.updates);
        assertNull(store.readLicenseCache(31));
        assertNotNull(store.readLicenseCache(32));
    }

    @Test
    @Order(3)
    void readProductKeysTakesTheStoredKeys() {
        // Writes REFUSED straight to the store; readProductKeys then replaces the in-memory list
        // with the stored one, even though the server refused that key.
        store.storeProductKeys(keys(REFUSED));

        activationUtils.readProductKeys();

        assertEquals(keys(REFUSED), activationUtils.getProductKeys());
    }
}
