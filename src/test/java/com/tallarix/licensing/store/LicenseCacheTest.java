/*
 * Checks the licence cache held in the Fixture store. ActivationUtils.updateCache writes a
 * CachedLicense holding the feature's hardware ID, last activation time and details.
 * LicenseCacheValidator decides whether a cache may be used, and FeatureManager turns cached
 * licenses into features of loaded keys. One local server and one initialized ActivationUtils are
 * shared by all tests: startUp opens them before the first test and stop closes the server after
 * the last. Each test uses its own feature IDs, so caches written by one test do not change
 * another's results in the shared store.
 */
package com.tallarix.licensing.store;

import static com.tallarix.licensing.Fixture.DAY;
import static com.tallarix.licensing.Fixture.KEY;
import static com.tallarix.licensing.Fixture.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.Fixture;
import com.tallarix.licensing.License;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.activation.FeatureManager;
import com.tallarix.licensing.common.LicensingUtils;
import com.tallarix.licensing.model.Feature;
import com.tallarix.licensing.model.ProductKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ActivationServerStandIn;

/** The licence cache. */
class LicenseCacheTest {

    static ActivationServerStandIn server;
    static ActivationUtils activationUtils;
    /**
     * This machine's hardware ID as text, compared with what caches hold and passed to
     * Fixture.cache.
     */
    static String hardwareID;

    @BeforeAll
    static void startUp() throws Exception {
        server = ActivationServerStandIn.start(0);
        activationUtils = Fixture.initialize(server.getPort(), KEY);
        hardwareID = Fixture.thisHardwareID();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void aCacheIsWrittenForTheFeaturesHardwareIDAndReadsBackOnlyThere() throws Exception {
        long featureID = 0x100020003L;
        Feature feature = new Feature(featureID);
        Map<String, Object> details = new HashMap<>();
        details.put("featureId", featureID);
        details.put("Name", "Feature one-two-three");
        feature.setFeatureDetails(details);
        // The feature carries this machine's hardware ID, so the cache written below reads back on
        // this machine.
        feature.setHardwareID(LicensingUtils.getHardwareID());
        ProductKey productKey = activationUtils.getFeatureManager().getProductKey(KEY);
        productKey.addFeature(feature);
        License license = new License(featureID, RKResponse.getDefaultNoLicense(), null);
        license.setProductKey(productKey);
        long future = System.currentTimeMillis() + DAY;
        // A last activation one day ahead is stored as given but makes the validator reject the
        // cache below.
        license.setLastActivationTime(future);

        activationUtils.updateCache(license);

        CachedLicense cache = store.readLicenseCache(featureID);
        assertEquals(hardwareID, cache.getHardwareID());
        assertEquals(future, cache.getLastActivationTime());
        assertEquals("Feature one-two-three", cache.getCacheData().get("Name"));
        // The product key string is recovered from the cache of the feature alone.
        assertEquals(KEY, activationUtils.getLicenseCacheProductKeyString(featureID));
        assertFalse(new LicenseCacheValidator().isLicenseCacheValid(featureID), "activated in the future");

        // After switching to a foreign hardware ID, rewriting leaves no cache this machine can
        // read.
        feature.setHardwareID(new HardwareID("0A1B2C3D4E5F"));
        activationUtils.updateCache(license);
        assertNull(store.readLicenseCache(featureID), "encrypted for another machine");
    }

    @Test
    void theValidatorRejectsOldMalformedForeignAndFutureCaches() throws Exception {
        LicenseCacheValidator validator = new LicenseCacheValidator();
        long now = System.currentTimeMillis();
        CachedLicense missingTime = Fixture.cache(62, KEY, hardwareID, now, now);
        // Removing lastActivationTime and rebuilding from the remaining data gives a cache that
        // must fail validation.
        missingTime.getCacheData().remove("lastActivationTime");

        // Rejected in turn are a cache seven days old, one with no activation time, a key whose
        // last group has four characters, an activation six minutes ahead and a foreign hardware
        // ID.
        assertFalse(validator.isLicenseCacheValid(Fixture.cache(62, KEY, hardwareID, now - 7 * DAY, now - 7 * DAY)));
        assertFalse(validator.isLicenseCacheValid(new CachedLicense(missingTime.getCacheData())));
        assertFalse(validator.isLicenseCacheValid(Fixture.cache(62, "ABCDE-12345-FGHI", hardwareID, now, now)));
        assertFalse(validator.isLicenseCacheValid(Fixture.cache(62, KEY, hardwareID, now, now + TimeUnit.MINUTES.toMillis(6))));
        assertFalse(validator.isLicenseCacheValid(Fixture.cache(62, KEY, "0A1B2C3D4E5F", now, now)));
        store.writeLicenseCache(Fixture.cache(63, KEY, "0A1B2C3D4E5F", now, now));
        // The overload taking a feature ID reads the cache from the store and rejects the foreign
        // ID the same way.
        assertFalse(validator.isLicenseCacheValid(63));
    }

    @Test
    void cachedLicensesBecomeFeaturesOfTheLoadedKeysOnly() {
        long old = System.currentTimeMillis() - 8 * DAY;
        // Eight days old, yet still loaded below: loading into features does not reject by age.
        CachedLicense known = Fixture.cache(64, KEY, hardwareID, old, old);
        known.getCacheData().put("Name", "Feature sixty-four");
        FeatureManager featureManager = activationUtils.getFeatureManager();

        // The null entry is skipped, and the cache for a key that was never loaded adds no
        // feature.
        featureManager.loadCachedLicensedFeatures(Arrays.asList(known, null,
                Fixture.cache(65, "KLMNO-67890-PQRST", hardwareID, old, old)));

        assertEquals("Feature sixty-four", featureManager.getProductKey(KEY).getFeature(64).getName());
        assertNull(featureManager.getFeature(65));
    }
}
