/*
 * Keeps the in-memory list of product keys and their Features, filled from the server's feature
 * listing through ActivationAPI or from cached licenses. Adding or refreshing a key calls
 * populateProductFeatures, which reconciles the key's features with the server reply. Removing a
 * key checks in its licenses through the ActivationUtils singleton and LicensingManager.
 * getFeature settles a feature ID held by several keys using the product key stored in that
 * feature's license cache. Most mutating methods lock on this instance, but getProductKeys hands
 * out the live list, and setProductKeys and loadCachedLicensedFeatures are not synchronized.
 */
package com.tallarix.licensing.activation;

import com.tallarix.common.util.MapUtils;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.licensing.License;
import com.tallarix.licensing.LicensingManager;
import com.tallarix.licensing.exceptions.ListFeaturesException;
import com.tallarix.licensing.model.Feature;
import com.tallarix.licensing.model.ProductKey;
import com.tallarix.licensing.store.CachedLicense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureManager {

    private static final Logger LOG = LoggerFactory.getLogger(FeatureManager.class);

    private final ActivationAPI activationAPI;
    private List<ProductKey> productKeys;

    public FeatureManager(ActivationAPI activationAPI) {
        this.activationAPI = activationAPI;
        // Starts empty until ActivationUtils replaces it with the stored keys through
        // setProductKeys.
        this.productKeys = new ArrayList<>();
    }

    /**
     * Starts the process of adding a Product Key to the system.
     * This method is synchronized to ensure thread-safe operations
     * when adding a product key, preventing concurrent modifications.
     * If the product key is already present, its features are refreshed instead.
     *
     * @param productKey the {@link ProductKey} to be added.
     * @return {@code true} if the product key was added or updated, {@code false} otherwise.
     */
    public synchronized boolean addProductKey(ProductKey productKey) {

        if (productKey == null)
            return false;

        // A key whose string is already listed is refreshed instead of added twice, and the
        // refresh result is returned.
        ProductKey existingProductKey = getProductKey(productKey.getKey());
        if (existingProductKey != null) {
            return updateProductKey(existingProductKey);
        }

        // The key is added before its features are fetched and removed again if fetching fails.
        // The list therefore keeps only keys whose features loaded.
        if (productKeys.add(productKey)) {
            try {
                populateProductFeatures(productKey);
                return true;
            } catch (ListFeaturesException | IOException e) {
                LOG.error("Unable to add Product Key: {}.", productKey.getKey());
                productKeys.remove(productKey);
                return false;
            }
        }

        return false;
    }

    public synchronized boolean updateProductKey(ProductKey productKey) {

        // The key must already be in the list, as judged by contains, or nothing is fetched.
        if (productKey == null || !productKeys.contains(productKey))
            return false;

        try {
            populateProductFeatures(productKey);
            return true;
        } catch (ListFeaturesException | IOException e) {
            LOG.error("Unable to update Product Key: {}.", productKey.getKey());
            return false;
        }
    }

    public synchronized boolean removeProductKey(ProductKey productKey) {

        if (productKey == null)
            return false;

        ProductKey existingProductKey = this.getProductKey(productKey.getKey());
        if (existingProductKey == null)
            return false;

        // The flag is set before licenses are checked in and reset if the key cannot be taken out
        // of the list.
        existingProductKey.setBeingRemoved(true);
        List<Feature> features = existingProductKey.getFeatures();

        LicensingManager licensingManager = LicensingManager.getDefault();
        ActivationUtils activationUtils = ActivationUtils.getInstance();

        // Licenses are checked in and dropped only when both singletons are initialized. Otherwise
        // the key is removed without check-in.
        if (activationUtils.isInitialized() && licensingManager.isInitialized()) {

            for (Feature feature : features) {
                License license = licensingManager.getLicense(feature.getFeatureID());
                if (license != null) {
                    activationUtils.checkin(license);
                    licensingManager.removeLicense(license);
                }
            }
        }

        boolean isRemoved = productKeys.remove(existingProductKey);

        if (!isRemoved)
            existingProductKey.setBeingRemoved(false);

        return isRemoved;
    }

    /**
     * Linear match on the key string; a null string or an unknown key gives null.
     */
    public ProductKey getProductKey(String productKeyString) {

        if (productKeyString == null)
            return null;

        for (ProductKey productKey : this.productKeys) {
            if (productKeyString.equals(productKey.getKey()))
                return productKey;
        }

        return null;
    }

    public List<ProductKey> getProductKeysWithFeatureID(long featureID) {
        List<ProductKey> productKeysWithFeature = new ArrayList<>();
        for (ProductKey productKey : productKeys) {
            // Check if productKey contains the specified feature ID
            if (productKey.isFeatureIDPresent(featureID)) {
                productKeysWithFeature.add(productKey);
            }
        }

        return productKeysWithFeature;
    }

    /**
     * Returns the live list, which ActivationUtils writes to the store directly.
     */
    public List<ProductKey> getProductKeys() {
        return productKeys;
    }

    /**
     * Keeps the given reference without copying, so later changes to that list show up here.
     */
    public void setProductKeys(List<ProductKey> productKeys) {
        this.productKeys = productKeys;
    }

    /**
     * A failure on one key is logged and the loop moves on to the next key.
     */
    public synchronized void populateAllProductFeatures() {

        for (ProductKey productKey : this.productKeys) {
            try {
                populateProductFeatures(productKey);
            } catch (ListFeaturesException | IOException e) {
                LOG.error("Failed to populate Licensed Product features for {}", productKey.getKey());
            }
        }
    }

    /**
     * Rules per listed entry: a known feature that is no longer purchased has its cache deleted
     * and is removed. A known purchased feature gets fresh details. An unknown purchased feature
     * is added, and an unknown unpurchased one is skipped. For example, a reply
     * {featureId:7,purchased:false} for a key holding 7 deletes feature 7's cache and drops 7.
     * Non-map entries are ignored, and a missing featureId reads as 0.
     */
    public synchronized void populateProductFeatures(ProductKey productKey) throws ListFeaturesException, IOException {

        if (productKey == null)
            return;

        // Listing errors propagate so addProductKey can roll back the key.
        Object[] featuresList = activationAPI.listFeatures(productKey);

        for (Object object : featuresList) {
            if (object instanceof Map) {
                Map<String, Object> featureDetailsMap = (Map<String, Object>) object;
                boolean isPurchased = MapUtils.booleanFromMap(featureDetailsMap, "purchased", false);
                long featureID = MapUtils.longFromMap(featureDetailsMap, "featureId", 0L);
                Feature feature;

                if (productKey.isFeatureIDPresent(featureID)) {
                    if (!isPurchased) {
                        ActivationUtils activationUtils = ActivationUtils.getInstance();
                        if (activationUtils.isInitialized())
                            activationUtils.deleteLicenseCache(featureID);
                        productKey.removeFeature(featureID);
                        continue;
                    }
                    feature = productKey.getFeature(featureID);
                } else {
                    if (!isPurchased)
                        continue;
                    feature = new Feature(featureID);
                    productKey.addFeature(feature);
                }

                feature.setFeatureDetails(featureDetailsMap);
            }
        }
    }

    /**
     * Groups matches by key string. When several keys hold the ID, the key named in the feature's
     * license cache wins. For example, feature 5 under keys A and B, with a cache naming B,
     * returns B's feature. Otherwise it returns whichever entry the HashMap yields first.
     */
    public synchronized Feature getFeature(long featureID) {

        Map<String, Feature> matchingFeatures = new HashMap<>();

        for (ProductKey productKey : this.productKeys) {
            if (productKey.isFeatureIDPresent(featureID)) {
                matchingFeatures.put(productKey.getKey(), productKey.getFeature(featureID));
            }
        }

        if (matchingFeatures.isEmpty())
            return null;

        if (matchingFeatures.size() > 1) {
            for (Map.Entry<String, Feature> entry : matchingFeatures.entrySet()) {
                Feature feature = entry.getValue();
                String productKey = entry.getKey();

                ProductKey cachedProductKey = this.getCachedFeatureProductKey(feature.getFeatureID());

                if (cachedProductKey != null && productKey.equals(cachedProductKey.getKey()))
                    return feature;
            }
        }

        return matchingFeatures.values().iterator().next();
    }

    /**
     * Gives null before ActivationUtils is initialized, or when no cache or matching key exists.
     */
    public synchronized ProductKey getCachedFeatureProductKey(long featureId) {
        ActivationUtils activationUtils = ActivationUtils.getInstance();

        if (activationUtils.isInitialized()) {
            String cachedProductKeyString = activationUtils.getLicenseCacheProductKeyString(featureId);
            return this.getProductKey(cachedProductKeyString);
        }

        return null;
    }

    /**
     * Converts a list of {@link CachedLicense} objects to {@link Feature} objects
     * and adds them to the corresponding product keys.
     *
     * @param cachedLicenses The list of cached licenses to be converted and added.
     */
    public void loadCachedLicensedFeatures(List<CachedLicense> cachedLicenses) {
        // Each cached license is attached to the already-listed key its stored key string names;
        // licenses for unknown keys are skipped. An RKException stops the loop, and features added
        // before it stay in place.
        if (cachedLicenses == null)
            return;

        try {
            for (CachedLicense cachedLicense : cachedLicenses) {
                if (cachedLicense != null) {
                    // Retrieve the product key string from the cached license
                    String productKeyString = cachedLicense.getProductKeyString();
                    if (productKeyString != null) {
                        // Find the corresponding ProductKey object
                        ProductKey productKey = this.getProductKey(productKeyString);
                        if (productKey != null) {
                            // Create a new Feature object from the cached license
                            Feature feature = new Feature(cachedLicense.getFeatureID());
                            feature.setFeatureDetails(cachedLicense.getCacheData());
                            feature.setHardwareID(new HardwareID(cachedLicense.getHardwareID()));

                            // Add the Feature to the ProductKey
                            productKey.addFeature(feature);
                        }
                    }
                }
            }
        } catch (RKException exception) {
            LOG.error("Error converting cached licenses to features", exception);
        }
    }

}
