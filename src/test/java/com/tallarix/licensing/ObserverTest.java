/*
 * Tests observers on License: which observers hear of updates and of removal, and that closing the
 * last observer of a licence the manager holds checks that licence in. The default manager is
 * initialized over ActivationServerStandIn with no product keys.
 */
package com.tallarix.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.Fixture.RecordingObserver;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ActivationServerStandIn;

/** Observers. */
class ObserverTest {

    static ActivationServerStandIn server;

    @BeforeAll
    static void startUp() throws Exception {
        server = ActivationServerStandIn.start(0);
        LicensingManager.getDefault().init(Fixture.initialize(server.getPort()));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void licenseTellsItsOpenObserversOfChangesAndOfRemoval() {
        // Built directly, outside the manager, so only notification is exercised here.
        License license = new License(7, RKResponse.getDefaultNoLicense(), null);
        RecordingObserver open = new RecordingObserver();
        RecordingObserver closed = new RecordingObserver();
        license.addObserver(open);
        license.addObserver(closed);
        // Closed before any update, so it must receive nothing.
        closed.close();

        license.updateLicenseState(Fixture.refusal(7));
        // Two identical refusals give one recorded update, and notifyRemoval adds the no-licence
        // state, so the open observer holds exactly two entries.
        license.updateLicenseState(Fixture.refusal(7));
        license.notifyRemoval();

        assertEquals(Arrays.asList(Fixture.refusal(7), RKResponse.getDefaultNoLicense()), open.updates);
        assertTrue(closed.updates.isEmpty());
        assertFalse(open.isValidLicense());
        assertEquals(0, open.validityChanges.get(), "the licence stayed invalid");
    }

    @Test
    void closingTheLastObserverChecksTheLicenseIn() throws Exception {
        // Unlike feature 7, feature 8 comes from the manager, so closing its observers can queue
        // it for checkin.
        License license = LicensingManager.getDefault().checkout(8, null, null);
        RecordingObserver first = new RecordingObserver();
        RecordingObserver second = new RecordingObserver();
        license.addObserver(first);
        license.addObserver(second);
        license.updateLicenseState(Fixture.refusal(8));

        first.close();
        assertTrue(license.hasObservers());
        second.close();
        assertFalse(license.hasObservers());
        // Waiting up to 3 s covers the one-second queue wait that CheckinTest measures.
        Fixture.await(() -> RKResponse.getDefaultNoLicense().equals(license.getLicenseState()), 3000);
        assertEquals(RKResponse.getDefaultNoLicense(), license.getLicenseState(), "checked in and reset");
    }
}
