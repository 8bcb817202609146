/*
 * Checks that constructing a LicenseSyncManager over a FeatureManager with two product keys starts
 * a sync. The sync asks the server for a detailed feature list for each key. The RecordingServer
 * records request paths; the test waits up to 3 seconds for two requests, then looks for one per
 * key.
 */
package com.tallarix.licensing.sync;

import static com.tallarix.licensing.Fixture.KEY;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.licensing.Fixture;
import com.tallarix.licensing.RecordingServer;
import com.tallarix.licensing.activation.ActivationAPI;
import com.tallarix.licensing.activation.FeatureManager;

import org.junit.jupiter.api.Test;

/** The daily sync. */
class LicenseSyncTest {

    @Test
    void theSyncListsTheFeaturesOfEveryProductKey() throws Exception {
        try (RecordingServer server = new RecordingServer(200)) {
            FeatureManager featureManager = new FeatureManager(new ActivationAPI(Fixture.configurationFor(server.getPort())));
            String other = "KLMNO-67890-PQRST";
            featureManager.setProductKeys(Fixture.keys(KEY, other));

            // Construction alone starts the sync: no method is called and the instance is
            // discarded.
            new LicenseSyncManager(featureManager);

            // The wait is bounded by 3000 ms, so a sync that never runs makes the test fail
            // instead of hanging.
            Fixture.await(() -> server.requests.size() >= 2, 3000);
            for (String key : new String[] { KEY, other }) {
                assertTrue(server.requests.contains("/activation/Activation/Service/List.js?productKeyCode=" + key
                        + "&detailed=true"), key);
            }
        }
    }
}
