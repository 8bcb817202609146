/*
 * Single shared entry point that wires the activation pieces together and exposes them to the rest
 * of the licensing code. initialize builds one ActivationAPI and one FeatureManager from the
 * server configuration and store, and hands the FeatureManager to the license handler, cache
 * manager and sync manager, so they all see the same product-key list. It then runs
 * initializeActivationComponents, which loads configuration and keys, validates caches and fills
 * features from the server or from the cache. Many getters and operations return null, false or
 * nothing until initialize has run. updateCache, deleteLicenseCache,
 * getLicenseCacheProductKeyString, checkin and getProductKeys have no such guard and need it
 * first.
 */
package com.tallarix.licensing.activation;

import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.License;
import com.tallarix.licensing.config.ILicenseServerConfiguration;
import com.tallarix.licensing.grace.GracePeriodManager;
import com.tallarix.licensing.grace.GracePeriodNotifier;
import com.tallarix.licensing.grace.IGracePeriodListener;
import com.tallarix.licensing.model.LicenseServer;
import com.tallarix.licensing.model.LicenseServerState;
import com.tallarix.licensing.model.ProductKey;
import com.tallarix.licensing.store.AbstractLicenseStore;
import com.tallarix.licensing.store.ILicenseStore;
import com.tallarix.licensing.sync.LicenseSyncManager;

import java.net.ConnectException;
import java.util.List;

/**
 * Wrapper of several elements of the activation system, gathering the integration operations
 * (server configuration, product keys, caches, checkout/checkin and grace period) in one place.
 */
public class ActivationUtils {

    /**
     * Created lazily by getInstance; FeatureManager also reaches this same instance through
     * getInstance.
     */
    private static ActivationUtils instance;
    private IServerConnectivity serverConnectivity;
    private FeatureManager featureManager;
    private ILicenseHandler licenseHandler;
    private AbstractLicenseStore licenseStore;
    private ILicenseServerConfiguration licenseServerConfiguration;
    private CacheManager cacheManager;
    private GracePeriodManager gracePeriodManager;
    private LicenseSyncManager licenseSyncManager;
    private ActivationAPI activationAPI;
    /**
     * Guards the methods that need the wired components; set once by initialize and never cleared.
     */
    private boolean isInitialized = false;

    /**
     * The grace period manager is built here, before initialize, so setGracePeriodManager can
     * replace it before or after wiring.
     */
    private ActivationUtils() {
        this.gracePeriodManager = new GracePeriodManager();
    }

    /**
     * Rejects a null configuration or store. Only the first successful call wires components;
     * later calls return at once and ignore their arguments.
     */
    public synchronized void initialize(
            ILicenseServerConfiguration licenseServerConfig,
            AbstractLicenseStore store,
            IGracePeriodListener gracePeriodTitlebarNotifier) {

        if (licenseServerConfig == null || store == null) {
            throw new IllegalArgumentException("LicenseUtils and activationUtilsInstance cannot be null.");
        }

        if (isInitialized) {
            return;
        }

        if (instance == null) {
            instance = getInstance();
        }

        this.licenseServerConfiguration = licenseServerConfig;
        this.licenseStore = store;
        this.activationAPI = new ActivationAPI(licenseServerConfig);
        this.serverConnectivity = new ServerConnectivity(licenseServerConfig);
        // The same FeatureManager instance is passed to every component below, so keys added
        // through one are visible to all.
        this.featureManager = new FeatureManager(this.activationAPI);
        this.licenseHandler = new LicenseHandler(featureManager, this.activationAPI);
        this.cacheManager = new CacheManager(store, featureManager);
        this.licenseSyncManager = new LicenseSyncManager(featureManager);
        // Only reached when setGracePeriodManager was given null before this call.
        if (gracePeriodManager == null) {
            this.gracePeriodManager = new GracePeriodManager();
        }
        // Must be set before initializeActivationComponents, which returns early while the flag is
        // false.
        isInitialized = true;

        // Initialize Activation Components
        initializeActivationComponents(gracePeriodTitlebarNotifier);
    }

    public static ActivationUtils getInstance() {
        if (instance == null) {
            instance = new ActivationUtils();
        }
        return instance;
    }

    public void saveLicenseServerConfiguration(LicenseServer licenseServer) {
        licenseServerConfiguration.saveLicenseServerConfiguration(licenseServer);
    }

    public void readLicenseServerConfiguration() {
        licenseServerConfiguration.readLicenseServerConfiguration();
    }

    /**
     * The store is written only when FeatureManager accepted the key, which includes fetching its
     * features from the server. The whole current key list is saved, not just the new key.
     */
    public boolean addProductKey(ProductKey productKey) {
        if (productKey == null || licenseStore == null || featureManager == null) {
            return false;
        }

        if (featureManager.addProductKey(productKey)) {
            licenseStore.storeProductKeys(this.featureManager.getProductKeys());
            return true;
        }

        return false;
    }

    /**
     * Refreshes features from the server but does not write the key list to the store.
     */
    public boolean updateProductKey(ProductKey productKey) {
        if (productKey == null || featureManager == null) {
            return false;
        }

        return featureManager.updateProductKey(productKey);
    }

    /**
     * After a successful removal, the remaining keys are saved and then that key's license cache
     * is deleted.
     */
    public void removeProductKey(ProductKey productKey) {
        if (productKey == null || licenseStore == null || featureManager == null) {
            return;
        }

        if (featureManager.removeProductKey(productKey)) {
            licenseStore.storeProductKeys(this.featureManager.getProductKeys());
            licenseStore.deleteProductKeyLicenseCache(productKey);
        }
    }

    /**
     * The list returned by the store becomes FeatureManager's list itself.
     */
    public void readProductKeys() {
        if (licenseStore == null || featureManager == null) {
            return;
        }

        List<ProductKey> productKeys = licenseStore.readProductKeys();
        this.featureManager.setProductKeys(productKeys);
    }

    public void updateCache(License license) {
        this.cacheManager.updateCache(license);
    }

    public void deleteLicenseCache(long featureID) {
        this.cacheManager.deleteLicenseCache(featureID);
    }

    public String getLicenseCacheProductKeyString(long featureID) {
        return this.cacheManager.getCacheProductKeyString(featureID);
    }

    /**
     * Before initialize, this returns the default no-license response instead of contacting the
     * server.
     */
    public RKResponse checkout(License license) throws ConnectException {
        if (this.licenseHandler == null) {
            return RKResponse.getDefaultNoLicense();
        }
        return this.licenseHandler.checkout(license);
    }

    public void checkin(License license) {
        this.licenseHandler.checkin(license);
    }

    /**
     * Goes through getLicenseServerState, so it can also update the grace period notification.
     */
    public boolean checkServerConnectivity() {
        LicenseServerState licenseServerState = getLicenseServerState();

        if (licenseServerState == null) {
            return false;
        }

        return licenseServerState.isServerReachable();
    }

    public boolean testLicenseServerConnection(LicenseServer licenseServer) {
        if (licenseServer == null) {
            return false;
        }

        if (serverConnectivity == null) {
            return false;
        }

        return this.serverConnectivity.testLicenseServerConnection(licenseServer.getBaseUrl());
    }

    /**
     * Returns null before initialize or when connectivity gives no state. With an empty key list,
     * the state is returned without touching grace period tracking. A null key list still proceeds
     * to the grace period update.
     */
    public LicenseServerState getLicenseServerState() {
        if (!this.isInitialized || serverConnectivity == null) {
            return null;
        }

        LicenseServerState licenseServerState = this.serverConnectivity.getLicenseServerState();

        if (licenseServerState == null) {
            return null;
        }

        /**
         * If there's no feed into the LMS then there's no point in continuing
         */
        if (featureManager != null) {
            List<ProductKey> productKeys = featureManager.getProductKeys();
            if (productKeys != null && productKeys.isEmpty()) {
                return licenseServerState;
            }
        }

        if (gracePeriodManager != null) {
            gracePeriodManager.updateGracePeriodNotification(licenseServerState);
        }

        return licenseServerState;
    }

    public IServerConnectivity getServerConnectivity() {
        return serverConnectivity;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }
    public GracePeriodManager getGracePeriodManager() {return gracePeriodManager;}

    public FeatureManager getFeatureManager() {
        return featureManager;
    }

    public List<ProductKey> getProductKeys() {
        return this.featureManager.getProductKeys();
    }

    public LicenseServer getLicenseServer() {
        if (licenseServerConfiguration == null) {
            return null;
        }

        return licenseServerConfiguration.getLicenseServer();
    }

    public ILicenseHandler getLicenseHandler() {
        return licenseHandler;
    }

    public ILicenseServerConfiguration getLicenseServerConfiguration() {
        return licenseServerConfiguration;
    }

    public ActivationAPI getActivationAPI() {
        return activationAPI;
    }

    public ILicenseStore getLicenseStore() {
        return licenseStore;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Order matters: configuration and stored keys are read before caches are validated and
     * features are filled. With the server unreachable, features come from cached licenses in the
     * store; otherwise every key's features are fetched from the server.
     */
    public void initializeActivationComponents(IGracePeriodListener gracePeriodTitlebarNotifier) {
        if (!isInitialized) {
            return;
        }

        // Read the server configuration
        this.readLicenseServerConfiguration();

        // Read the stored product keys
        this.readProductKeys();

        // Validate cached licenses
        this.licenseStore.validateCaches();

        // Add Titlebar Notifier
        addListenerToGracePeriodNotifier(gracePeriodTitlebarNotifier);

        // Populate Features
        if (featureManager != null) {
            // This connectivity check also updates the grace period notification when keys exist.
            if (!checkServerConnectivity()) {
                // There's no connection with LMS.
                // Let's go for the cached licenses (Feature) instead
                this.licenseStore.loadCachedFeatures();
            } else {
                // Populate all the product key features found
                this.featureManager.populateAllProductFeatures();
            }
        }
    }

    /**
     * Method to Add a GracePeriodListener to the GracePeriodNotifier
     *
     * @param gracePeriodListener The GracePeriodListener to be added to the
     *                            GracePeriodNotifier
     */
    public void addListenerToGracePeriodNotifier(IGracePeriodListener gracePeriodListener) {
        // A no-op before initialize; the listener is added only if the manager exposes a notifier.
        if (!isInitialized) {
            return;
        }

        // Get the GracePeriodNotifier from the GracePeriodManager
        GracePeriodNotifier gracePeriodNotifier = gracePeriodManager.getGracePeriodNotifier();

        // If the GracePeriodNotifier is not null, add the listener to it
        if (gracePeriodNotifier != null) {
            gracePeriodNotifier.addGracePeriodListener(gracePeriodListener);
        }
    }

    /**
     * Can swap the manager at any time. A null value set before initialize is replaced there with
     * a new manager.
     */
    public void setGracePeriodManager(GracePeriodManager gracePeriodManager) {
        this.gracePeriodManager = gracePeriodManager;
    }

}
