/*
 * Runs the licensing library from the command line: it parses a port, a feature ID and product
 * keys, builds one in-memory store with a server configuration over it, initializes the
 * ActivationUtils singleton and the default LicensingManager, then adds each key, checks the
 * feature out and prints the result. MemoryLicenseStore is where the library keeps server
 * settings, keys and caches, and PrintingObserver receives the updates of the checked-out licence.
 * Calls run in a fixed sequence: the configuration is saved before activation is initialized, the
 * manager is initialized before keys are added and the feature checked out, and the observer is
 * closed before checkinOnShutdown.
 */
package example;

import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.licensing.AbstractLicenseObserver;
import com.tallarix.licensing.License;
import com.tallarix.licensing.LicensingManager;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.common.LicensingConstants;
import com.tallarix.licensing.common.LicensingUtils;
import com.tallarix.licensing.config.LicenseServerConfiguration;
import com.tallarix.licensing.model.LicenseServer;
import com.tallarix.licensing.model.LicenseServerState;
import com.tallarix.licensing.model.ProductKey;
import com.tallarix.licensing.store.AbstractLicenseStore;
import com.tallarix.licensing.store.CachedLicense;
import com.tallarix.licensing.store.LicenseCacheValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the library's caller: its own store, observer and grace-period listener, against the
 * activation server on 127.0.0.1 at the given port.
 * Arguments: PORT FEATURE_ID PRODUCT_KEY [PRODUCT_KEY ...]
 */
public class LicensingExample {

    public static void main(String[] args) {
        // Needs at least a port, a feature ID and one product key; with fewer the usage line is
        // printed and the process exits with status 2.
        if (args.length < 3) {
            System.err.println("Usage: LicensingExample PORT FEATURE_ID PRODUCT_KEY [PRODUCT_KEY ...]");
            System.exit(2);
        }
        String hostname = "127.0.0.1";
        // Integer.parseInt and Long.parseLong throw NumberFormatException on non-numeric input,
        // which ends main before any library call.
        int port = Integer.parseInt(args[0]);
        long featureID = Long.parseLong(args[1]);
        // Both checks run before anything is stored, so an address that fails them never reaches
        // the configuration; exit status 2 marks bad input as the usage error does.
        if (!LicensingUtils.validateHostname(hostname) || !LicensingUtils.validatePort(port)) {
            System.err.println("Invalid hostname or port: " + hostname + ":" + port);
            System.exit(2);
        }

        // The same store instance goes to the configuration and to ActivationUtils, so server
        // settings, keys and caches all land in one object.
        MemoryLicenseStore store = new MemoryLicenseStore();
        LicenseServerConfiguration configuration = new LicenseServerConfiguration(store);
        // The two false flags are passed as they stand; the test fixture builds its servers with
        // the same pair.
        LicenseServer licenseServer = new LicenseServer(hostname, port, false, false);
        configuration.saveLicenseServerConfiguration(licenseServer);

        ActivationUtils activationUtils = ActivationUtils.getInstance();
        // The lambda is the grace-period listener: it prints the state message of each
        // LicenseServerState it is handed.
        activationUtils.initialize(configuration, store,
                state -> System.out.println("Grace period listener: " + state.getStateMessage()));
        LicensingManager licensingManager = LicensingManager.getDefault();
        // The manager gets a fresh keys-library client and the activation singleton initialized
        // just above.
        licensingManager.init(new LicenseUtils(), activationUtils);

        // Prints one of the library's connection-test messages for the saved server; the program
        // goes on either way.
        System.out.println(activationUtils.testLicenseServerConnection(licenseServer)
                ? LicensingConstants.TEST_CONNECTION_SUCCESSFUL : LicensingConstants.TEST_CONNECTION_FAILED);

        // Arguments from index 2 on are product keys; each is validated locally first, and only a
        // key that passes is sent to addProductKey.
        for (int i = 2; i < args.length; i++) {
            ProductKey productKey = new ProductKey(args[i]);
            if (!LicensingUtils.validateProductKey(productKey)) {
                System.out.println(args[i] + ": " + LicensingConstants.INVALID_PRODUCT_KEY);
            } else if (!activationUtils.addProductKey(productKey)) {
                // ADD_OR_UPDATE_FAILURE is a format string filled with the key and the verb
                // "added".
                System.out.println(String.format(LicensingConstants.ADD_OR_UPDATE_FAILURE, args[i], "added"));
            } else {
                System.out.println("Product Key " + args[i] + " added.");
            }
        }

        PrintingObserver observer = new PrintingObserver();
        License license = licensingManager.checkout(featureID, observer, new LicenseDescriptor(1));
        System.out.println("Feature " + featureID + ": licence " + (license.isValidLicense() ? "valid" : "invalid")
                + ", " + (license.isInGracePeriod() ? "in" : "not in") + " its grace period.");
        // The state may be null, which is reported as unknown rather than dereferenced.
        LicenseServerState state = activationUtils.getLicenseServerState();
        System.out.println(state == null ? "License Server state unknown." : state.getStateMessage());

        // In the tests, closing a licence's last observer queues it for checkin, and
        // checkinOnShutdown checks queued licences in at once.
        observer.close();
        licensingManager.checkinOnShutdown();
        // System.exit ends the JVM even if threads other than main are still running.
        System.exit(0);
    }

    /** Prints each update of the licence it observes and each change of its validity. */
    static class PrintingObserver extends AbstractLicenseObserver {

        /**
         * Calls the base implementation first and only then reads isValidLicense, so the printed
         * validity is whatever the base class holds after this update.
         */
        @Override
        public synchronized void licenseUpdated(License updatedLicense) {
            super.licenseUpdated(updatedLicense);
            System.out.println("Licence update for feature " + updatedLicense.getFeatureID() + ": "
                    + (isValidLicense() ? "valid" : "invalid"));
        }

        /**
         * Invoked by the base class on a change of validity; ObserverTest expects no call when a
         * licence stays invalid across updates.
         */
        @Override
        protected void validationStateChanged() {
            System.out.println("Licence validity changed: now " + (isValidLicense() ? "valid" : "invalid"));
        }
    }

    /** The caller's store, kept in memory: server configuration, product keys and encrypted caches. */
    public static class MemoryLicenseStore extends AbstractLicenseStore {

        /**
         * Cache strings keyed by feature ID; as a ConcurrentHashMap it is read and written without
         * the lock the synchronized methods take, and readAllCaches can iterate it while entries
         * change.
         */
        private final Map<Long, String> caches = new ConcurrentHashMap<>();
        /**
         * Replaced wholesale by storeProductKeys and copied on the way in and out, so no caller
         * shares this list.
         */
        private List<ProductKey> productKeys = new ArrayList<>();
        /**
         * Null until storeServerConfiguration is called; readServerConfiguration returns it
         * unchanged.
         */
        private LicenseServer licenseServer;

        @Override
        public void validateCaches() {
            // Decodes every stored cache through readAllCaches and hands the whole list to
            // LicenseCacheValidator in one call.
            new LicenseCacheValidator().validateAllCaches(readAllCaches());
        }

        @Override
        public void loadCachedFeatures() {
            // Reaches the feature manager through the ActivationUtils singleton, not through
            // anything held by this store.
            ActivationUtils.getInstance().getFeatureManager().loadCachedLicensedFeatures(readAllCaches());
        }

        @Override
        public void deleteProductKeyLicenseCache(ProductKey productKey) {
            // Matches caches by product-key string and skips null entries; the loop walks a
            // snapshot list, so deleting inside it is fine. With caches for feature 31 under key A
            // and 32 under key B, deleting key A's caches removes only 31.
            for (CachedLicense cache : readAllCaches()) {
                if (cache != null && productKey.getKey().equals(cache.getProductKeyString())) {
                    deleteLicenseCache(cache.getFeatureID());
                }
            }
        }

        @Override
        protected String readCacheBytes(long featureId) {
            // A feature ID with no cache yields null.
            return caches.get(featureId);
        }

        @Override
        protected void writeCacheBytes(String cacheBytes, long featureId) {
            // put replaces any earlier cache for the same feature ID.
            caches.put(featureId, cacheBytes);
        }

        @Override
        public void deleteLicenseCache(long featureId) {
            // Removing an ID that has no cache does nothing.
            caches.remove(featureId);
        }

        @Override
        public synchronized void storeProductKeys(List<ProductKey> productKeys) {
            this.productKeys = new ArrayList<>(productKeys);
        }

        @Override
        public synchronized List<ProductKey> readProductKeys() {
            return new ArrayList<>(productKeys);
        }

        @Override
        public synchronized void storeServerConfiguration(LicenseServer serverConfiguration) {
            this.licenseServer = serverConfiguration;
        }

        @Override
        public synchronized LicenseServer readServerConfiguration() {
            return licenseServer;
        }

        /**
         * One entry per stored feature ID, each decoded through the base class's readLicenseCache;
         * the result is a new list, so callers may delete caches while walking it.
         */
        private List<CachedLicense> readAllCaches() {
            List<CachedLicense> cachedLicenses = new ArrayList<>();
            for (Long featureId : caches.keySet()) {
                cachedLicenses.add(readLicenseCache(featureId));
            }
            return cachedLicenses;
        }
    }
}
