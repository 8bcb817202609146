/*
 * Tests how the activation server's reachability is probed and reported:
 * testLicenseServerConnection for the caller, the state ServerConnectivity caches between probes,
 * and the messages LicenseServerState builds. connectivityTo gives each probe a configuration over
 * a store of its own, so those tests leave Fixture's shared store alone.
 */
package com.tallarix.licensing.activation;

import static com.tallarix.licensing.Fixture.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.licensing.Fixture;
import com.tallarix.licensing.RecordingServer;
import com.tallarix.licensing.model.LicenseServer;
import com.tallarix.licensing.model.LicenseServerState;
import com.tallarix.licensing.model.ProductKey;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import stubs.ActivationServerStandIn;

/** Connectivity. */
class ConnectivityTest {

    static ServerConnectivity connectivityTo(int port) {
        return new ServerConnectivity(Fixture.configurationFor(port));
    }

    @Test
    void theCallerSeesTheConnectionAndListenersHearOfItOnceProductKeysExist() throws Exception {
        ActivationServerStandIn server = ActivationServerStandIn.start(0);
        ActivationUtils activationUtils = Fixture.initialize(server.getPort());
        try (RecordingServer notFound = new RecordingServer(404)) {
            // The connection test passes for a 200 answer at the root and fails on 404.
            assertTrue(activationUtils.testLicenseServerConnection(new LicenseServer("127.0.0.1", server.getPort(), false, false)));
            assertFalse(activationUtils.testLicenseServerConnection(new LicenseServer("127.0.0.1", notFound.getPort(), false, false)),
                    "only HTTP 200 passes the test");
        }
        assertEquals("License Server is currently online.", activationUtils.getLicenseServerState().getStateMessage());
        // With no product keys stored, the state query does not reach the grace-period listener.
        assertTrue(Fixture.graceMessages.isEmpty(), "no product keys yet");

        // Adding a key straight to the live list is enough for the next state query to notify the
        // listener once.
        activationUtils.getProductKeys().add(new ProductKey(KEY));
        activationUtils.getLicenseServerState();
        assertEquals(Collections.singletonList("License Server is currently online."), Fixture.graceMessages);
        server.stop();
    }

    @Test
    void anyAnswerBelow500MarksTheServerReachable() throws Exception {
        // A 404 counts as reachable and a 500 as not; a closed port gives the unreachable message.
        try (RecordingServer notFound = new RecordingServer(404); RecordingServer failing = new RecordingServer(500)) {
            assertTrue(connectivityTo(notFound.getPort()).getLicenseServerState().isServerReachable());
            assertFalse(connectivityTo(failing.getPort()).getLicenseServerState().isServerReachable());
        }
        LicenseServerState unused = connectivityTo(Fixture.unusedPort()).getLicenseServerState();
        assertEquals("License Server cannot be reached.", unused.getStateMessage());
    }

    @Test
    void theServerIsProbedAtMostEveryTenSeconds() throws Exception {
        RecordingServer server = new RecordingServer(200);
        ServerConnectivity connectivity = connectivityTo(server.getPort());
        assertTrue(connectivity.getLicenseServerState().isServerReachable());
        // Within the ten-second window the next query returns the cached reachable state without a
        // request, so the log holds only the first probe.
        server.close();

        assertTrue(connectivity.getLicenseServerState().isServerReachable(), "the last known state");
        assertEquals(1, server.requests.size());
    }

    @Test
    void aLostConnectionNamesTheLastOne() {
        LicenseServerState state = new LicenseServerState();
        // Once a connection has been seen, losing it adds the time of the last connection to the
        // message.
        state.updateServerState(true);
        state.updateServerState(false);

        assertTrue(state.getStateMessage().startsWith("License Server cannot be reached. Last connection on "));
        assertEquals("Connection to License Server Lost", state.createGracePeriodNotificationMessage());
    }
}
