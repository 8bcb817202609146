/*
 * Checks one LicenseHeartbeatManager pass, and that the library's background threads do not keep
 * the JVM alive. The first test checks out two features, removes both from the manager and
 * attaches an observer to one. After one heartbeat, only the observed license gets the server's
 * refusal again; the other keeps the default no-license state. The second test runs this class's
 * main in a child JVM and expects exit status 0 within 30 seconds. That holds only if the threads
 * started by initialize and init do not block exit once main returns.
 */
package com.tallarix.licensing.heartbeat;

import static com.tallarix.licensing.Fixture.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.Fixture;
import com.tallarix.licensing.Fixture.RecordingObserver;
import com.tallarix.licensing.License;
import com.tallarix.licensing.LicensingManager;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.model.Feature;
import com.tallarix.licensing.model.ProductKey;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.ActivationServerStandIn;

/** Heartbeats. */
class HeartbeatTest {

    @Test
    void heartbeatsCheckEveryActiveLicenseOutAgain() throws Exception {
        ActivationServerStandIn server = ActivationServerStandIn.start(0);
        ActivationUtils activationUtils = Fixture.initialize(server.getPort(), KEY);
        ProductKey productKey = activationUtils.getFeatureManager().getProductKey(KEY);
        // Features 21 and 22 are added by hand because the server lists no features for the key.
        productKey.addFeature(new Feature(21));
        productKey.addFeature(new Feature(22));
        LicensingManager licensingManager = LicensingManager.getDefault();
        licensingManager.init(activationUtils);
        LicenseDescriptor descriptor = new LicenseDescriptor(1);
        License active = licensingManager.checkout(21, null, descriptor);
        License idle = licensingManager.checkout(22, null, descriptor);
        licensingManager.removeLicense(active);
        licensingManager.removeLicense(idle);
        RecordingObserver observer = new RecordingObserver();
        Fixture.observe(active, observer);

        // One pass is run directly instead of waiting for a schedule.
        new LicenseHeartbeatManager(licensingManager).performHeartbeats();

        assertEquals(Arrays.asList(Fixture.refusal(21)), observer.updates, "the server refused again");
        assertEquals(RKResponse.getDefaultNoLicense(), idle.getLicenseState(), "no heartbeat without observers");
        server.stop();
    }

    @Test
    void theBackgroundThreadsLetTheApplicationExit() throws Exception {
        // The child uses the same java executable and class path with this class as main;
        // inheritIO shows its output in the test log.
        Process application = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), HeartbeatTest.class.getName()).inheritIO().start();
        try {
            assertTrue(application.waitFor(30, TimeUnit.SECONDS), "the JVM exits once main returns");
            assertEquals(0, application.exitValue(), "main ran");
        } finally {
            // Running in finally means a child that never exited does not outlive the test.
            application.destroyForcibly();
        }
    }

    /** An application that starts the library, with its heartbeat and daily sync, and returns. */
    public static void main(String[] args) throws Exception {
        // Nothing listens on an unused port, so start-up must return even when the server is
        // unreachable.
        Fixture.initialize(Fixture.unusedPort(), KEY);
        LicensingManager.getDefault().init(ActivationUtils.getInstance());
    }
}
