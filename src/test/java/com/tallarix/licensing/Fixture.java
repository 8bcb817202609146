package com.tallarix.licensing;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.common.LicensingUtils;
import com.tallarix.licensing.config.LicenseServerConfiguration;
import com.tallarix.licensing.model.LicenseServer;
import com.tallarix.licensing.model.ProductKey;
import com.tallarix.licensing.store.CachedLicense;

import example.LicensingExample.MemoryLicenseStore;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Joins the library as a caller does: the example's in-memory store, a server configuration over
 * it and a grace-period listener. Each test class runs in a JVM of its own, so these are per class.
 */
public final class Fixture {

    public static final String KEY = "ABCDE-12345-FGHIJ";
    public static final long DAY = TimeUnit.DAYS.toMillis(1);
    public static final MemoryLicenseStore store = new MemoryLicenseStore();
    public static final LicenseServerConfiguration configuration = new LicenseServerConfiguration(store);
    public static final List<String> graceMessages = new CopyOnWriteArrayList<>();

    private Fixture() { }

    /** Stores the activation server on 127.0.0.1 at the port and the product keys, then initializes. */
    public static ActivationUtils initialize(int port, String... productKeys) {
        store.storeServerConfiguration(new LicenseServer("127.0.0.1", port, false, false));
        store.storeProductKeys(keys(productKeys));
        ActivationUtils activationUtils = ActivationUtils.getInstance();
        activationUtils.initialize(configuration, store, state -> graceMessages.add(state.getStateMessage()));
        return activationUtils;
    }

    public static List<ProductKey> keys(String... keys) {
        List<ProductKey> productKeys = new ArrayList<>();
        for (String key : keys) {
            productKeys.add(new ProductKey(key));
        }
        return productKeys;
    }

    /** A configuration of its own, over a store of its own, for the activation server at the port. */
    public static LicenseServerConfiguration configurationFor(int port) {
        LicenseServerConfiguration own = new LicenseServerConfiguration(new MemoryLicenseStore());
        own.saveLicenseServerConfiguration(new LicenseServer("127.0.0.1", port, false, false));
        return own;
    }

    public static int unusedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Registers an open observer on a licence, as a granted checkout would; refusals register none. */
    public static void observe(License license, ILicenseObserver observer) {
        license.addObserver(observer);
    }

    /** The refusal LicenseHandler gives when the activation server refuses the feature. */
    public static RKResponse refusal(long featureID) {
        return new RKResponse(new RKException("Failed to activate feature " + featureID));
    }

    public static String thisHardwareID() throws RKException {
        return LicensingUtils.getHardwareID().getIDString();
    }

    /** A cache with the fields CacheManager writes. */
    public static CachedLicense cache(long featureID, String productKey, String hardwareID, long timestamp,
            long lastActivationTime) {
        Map<String, Object> data = new HashMap<>();
        data.put("featureId", featureID);
        data.put("productKey", productKey);
        data.put("hardwareId", hardwareID);
        data.put("timestamp", timestamp);
        data.put("lastActivationTime", lastActivationTime);
        return new CachedLicense(data);
    }

    public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Records every state it is told of and every change of validity. */
    public static class RecordingObserver extends AbstractLicenseObserver {
        public final List<RKResponse> updates = new CopyOnWriteArrayList<>();
        public final AtomicInteger validityChanges = new AtomicInteger();

        @Override
        public synchronized void licenseUpdated(License updatedLicense) {
            super.licenseUpdated(updatedLicense);
            updates.add(updatedLicense.getLicenseState());
        }

        @Override
        protected void validationStateChanged() {
            validityChanges.incrementAndGet();
        }
    }
}
