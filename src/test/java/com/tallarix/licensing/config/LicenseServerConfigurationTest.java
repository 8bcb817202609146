/*
 * Checks that LicenseServerConfiguration keeps a LicenseServer in the store it is given and
 * derives its URLs from it. It also checks that saving a server of another type makes active
 * licenses fall back to no licence. The first test writes through one instance and reads through a
 * fresh one over the same MemoryLicenseStore, so the values must come from the store. The second
 * checks out a license, records its updates, then saves twice: once with the same flags, once with
 * the last flag changed.
 */
package com.tallarix.licensing.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.Fixture;
import com.tallarix.licensing.Fixture.RecordingObserver;
import com.tallarix.licensing.License;
import com.tallarix.licensing.LicensingManager;
import com.tallarix.licensing.model.LicenseServer;

import example.LicensingExample.MemoryLicenseStore;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import stubs.ActivationServerStandIn;

/** Server configuration. */
class LicenseServerConfigurationTest {

    @Test
    void theConfigurationIsKeptInTheStoreAndTheLicensingUrlFollowsTheServerType() {
        MemoryLicenseStore store = new MemoryLicenseStore();
        LicenseServerConfiguration configuration = new LicenseServerConfiguration(store);
        // Nothing has been saved yet, so no URL can be formed.
        assertNull(configuration.getLicensingServerURL());

        configuration.saveLicenseServerConfiguration(new LicenseServer("licensing.local", 8443, true, true));
        LicenseServerConfiguration reread = new LicenseServerConfiguration(store);
        reread.readLicenseServerConfiguration();
        // With both flags true the scheme is https, the port is kept and the path is
        // /rpm.licensing; the base URL is the same without a path.
        assertEquals("https://licensing.local:8443/rpm.licensing", reread.getLicensingServerURL().toString());
        assertEquals("https://licensing.local:8443", reread.getBaseUrl().toString());

        configuration.saveLicenseServerConfiguration(new LicenseServer("licensing.local", 0, false, false));
        // False flags and port 0 give http, no port in the URL and the /activation path; the
        // saving instance sees the change without rereading.
        assertEquals("http://licensing.local/activation", configuration.getLicensingServerURL().toString());
    }

    @Test
    void changingTheServerTypeChecksActiveLicensesIn() throws Exception {
        ActivationServerStandIn server = ActivationServerStandIn.start(0);
        LicensingManager licensingManager = LicensingManager.getDefault();
        licensingManager.init(Fixture.initialize(server.getPort()));
        License license = licensingManager.checkout(51, null, null);
        RecordingObserver observer = new RecordingObserver();
        Fixture.observe(license, observer);
        // The refusal is pushed in directly, so the observer's list starts with exactly one entry.
        license.updateLicenseState(Fixture.refusal(51));

        Fixture.configuration.saveLicenseServerConfiguration(new LicenseServer("localhost", server.getPort(), false, false));
        assertEquals(Collections.singletonList(Fixture.refusal(51)), observer.updates, "same type: kept");

        Fixture.configuration.saveLicenseServerConfiguration(new LicenseServer("localhost", server.getPort(), false, true));
        // Changing only the last flag appends the default no-license state to the license's
        // updates.
        assertEquals(Arrays.asList(Fixture.refusal(51), RKResponse.getDefaultNoLicense()), observer.updates);
        server.stop();
    }
}
