package com.tallarix.licensing.activation;

import com.tallarix.licensing.model.LicenseServerState;

import java.net.URL;

/**
 * Interface that handles connectivity with the Licensing server
 */
public interface IServerConnectivity {

    /**
     * Tests the given URL, which need not be the configured server.
     */
    boolean testLicenseServerConnection(URL licenseServerURL);

    LicenseServerState getLicenseServerState();
}
