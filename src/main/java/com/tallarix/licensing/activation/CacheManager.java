package com.tallarix.licensing.activation;

import com.tallarix.licensing.License;
import com.tallarix.licensing.model.Feature;
import com.tallarix.licensing.model.ProductKey;
import com.tallarix.licensing.store.CachedLicense;
import com.tallarix.licensing.store.ILicenseStore;

import java.util.Map;

/**
 * Reads and writes per-feature license caches in the store, looked up by feature ID.
 */
public class CacheManager {

    private ILicenseStore licenseStore;
    private FeatureManager featureManager;


    /**
     * Either dependency may be null; every method checks before use.
     */
    public CacheManager(ILicenseStore licenseStore, FeatureManager featureManager) {
        this.licenseStore = licenseStore;
        this.featureManager = featureManager;
    }


    /**
     * Updates the license cache for a given feature.
     * This method retrieves the feature details and product key from the provided license,
     * populates a cache with additional metadata (feature ID, last activation time,
     * timestamp, and product key), and writes this cache to the persistent store
     * managed by {@link ILicenseStore}.
     *
     * <p><b>Null Safety:</b> If the {@link FeatureManager}, {@link ILicenseStore},
     * the provided {@link License}, or any required sub-components (feature or product key)
     * are {@code null}, the cache update is skipped.</p>
     *
     * @param license the {@link License} whose cache data needs to be updated.
     */
    public void updateCache(License license) {

        if (this.featureManager == null || this.licenseStore == null || license == null)
            return;

        Feature feature = license.getFeature();
        ProductKey productKey = license.getProductKey();
        if (feature == null || productKey == null)
            return;

        // The bookkeeping keys are put after the feature details, so they override same-named
        // entries from the server.
        Map<String, Object> cacheData = feature.getFeatureDetails();
        cacheData.put("featureId", feature.getFeatureID());
        cacheData.put("lastActivationTime", license.getLastActivationTime());
        // Write time, kept apart from lastActivationTime.
        cacheData.put("timestamp", System.currentTimeMillis());
        cacheData.put("productKey", productKey.getKey());

        // Convert cacheData to CachedLicense
        CachedLicense cache = new CachedLicense(cacheData);

        // Write data to the cache
        this.licenseStore.writeLicenseCache(cache);
    }

    /**
     * Retrieves the last activation time for a given feature.
     * This method fetches the cached license for the specified featureID and
     * extracts the last activation time if the cache is valid.
     *
     * <p><b>Null Safety:</b> If the cache is invalid or the featureID does not match,
     * the method returns 0.</p>
     *
     * @param featureID The ID of the feature whose activation time is being retrieved.
     * @return The last activation time as a long value, or 0 if the cache is invalid or not found.
     */
    public long getCacheLastActivationTime(long featureID) {

        CachedLicense cache = this.getCache(featureID);

        // 0 means no cache, so a missing cache and a stored 0 cannot be told apart.
        if (cache == null)
            return 0;

        return cache.getLastActivationTime();
    }

    /**
     * Retrieves the product key string associated with a given feature.
     * This method fetches the cached license for the specified featureID and
     * extracts the product key string if the cache is valid.
     *
     * <p><b>Null Safety:</b> If the cache is invalid or the featureID does not match,
     * the method returns {@code null}.</p>
     *
     * @param featureID The ID of the feature whose product key string is being retrieved.
     * @return The product key string associated with the feature, or {@code null} if the cache is invalid or not found.
     */
    public String getCacheProductKeyString(long featureID) {

        CachedLicense cache = this.getCache(featureID);

        if (cache == null)
            return null;

        return cache.getProductKeyString();
    }

    /**
     * Deletes the license cache for a specific feature.
     * This method removes the cached license associated with the specified featureID.
     *
     * <p><b>Null Safety:</b> If the {@link ILicenseStore} is {@code null}, the method does nothing.</p>
     *
     * @param featureID The ID of the feature whose license cache should be deleted.
     */
    public void deleteLicenseCache (long featureID) {

        if (this.licenseStore != null)
            this.licenseStore.deleteLicenseCache(featureID);
    }

    /**
     * Retrieves the cached license for a specific feature.
     * This method fetches the cached license from the {@link ILicenseStore} storage
     * and ensures its integrity.
     *
     * <p><b>Null Safety:</b> If the {@link ILicenseStore} is {@code null},
     * or if the cached license is invalid or mismatched,
     * the method returns {@code null}.</p>
     *
     * @param featureID The ID of the feature whose cached license is being retrieved.
     * @return The {@link CachedLicense} instance if valid, or {@code null} otherwise.
     */
    public CachedLicense getCache(long featureID) {

        if (this.licenseStore == null)
            return null;

        CachedLicense cachedLicense = this.licenseStore.readLicenseCache(featureID);

        // A stored entry whose feature ID differs from the one requested is treated as absent.
        if (cachedLicense != null && cachedLicense.getFeatureID() == featureID)
            return cachedLicense;

        return null;
    }

}
