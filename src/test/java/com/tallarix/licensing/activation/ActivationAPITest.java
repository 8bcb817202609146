/*
 * Tests ActivationAPI directly, without the manager, each instance over a configuration of its
 * own: every refusal from ActivationServerStandIn becomes a typed exception whose message carries
 * the server's text, while an unreachable port raises ConnectException instead.
 */
package com.tallarix.licensing.activation;

import static com.tallarix.licensing.Fixture.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.licensing.Fixture;
import com.tallarix.licensing.common.LicensingUtils;
import com.tallarix.licensing.exceptions.DeactivationFailureException;
import com.tallarix.licensing.exceptions.ListFeaturesException;
import com.tallarix.licensing.exceptions.UnlicensedFeatureException;
import com.tallarix.licensing.model.ProductKey;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;

import stubs.ActivationServerStandIn;

/** The activation server's refusals, as they reach the library's callers. */
class ActivationAPITest {

    @Test
    void listActivateAndDeactivateRefusalsCarryTheServersAnswer() throws Exception {
        ActivationServerStandIn server = ActivationServerStandIn.start(0);
        ActivationAPI api = new ActivationAPI(Fixture.configurationFor(server.getPort()));
        // A request code generated for feature 42 from this machine's hardware ID.
        RequestCode requestCode = LicensingUtils.generateRequestCode(42, LicensingUtils.getHardwareID());

        assertEquals("Failed to list features with product key: " + KEY,
                assertThrows(ListFeaturesException.class, () -> api.listFeatures(new ProductKey(KEY))).getMessage());
        // The expected message joins the library's prefix with the refusal text for the key.
        assertEquals("Licensing Server could not activate feature: Product Key " + KEY + " has no licence to activate.",
                assertThrows(UnlicensedFeatureException.class, () -> api.activate(KEY, requestCode, "1", "330", "0"))
                        .getMessage());
        assertEquals("Licensing Server could not deactivate feature: Product Key " + KEY
                + " has no activation to deactivate.",
                assertThrows(DeactivationFailureException.class, () -> api.deactivate(KEY, "LICENSE-1")).getMessage());
        server.stop();
    }

    @Test
    void anUnreachableServerIsAConnectionFailureNotARefusal() throws Exception {
        // unusedPort binds port 0, reads the port assigned and closes the socket, so nothing
        // listens there when the API connects.
        ActivationAPI api = new ActivationAPI(Fixture.configurationFor(Fixture.unusedPort()));
        RequestCode requestCode = LicensingUtils.generateRequestCode(42, LicensingUtils.getHardwareID());

        // A connection failure propagates as ConnectException, not as the refusal exceptions
        // above.
        assertThrows(ConnectException.class, () -> api.activate(KEY, requestCode, "1", "330", "0"));
        assertThrows(ConnectException.class, () -> api.deactivate(KEY, "LICENSE-1"));
    }
}
