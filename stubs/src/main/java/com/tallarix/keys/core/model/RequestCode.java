// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.model;

/**
 * The code a machine sends when it asks for a licence: the three parts of the feature ID and the
 * machine's hardware ID.
 */
public class RequestCode {

    private final String requestCode;

    public RequestCode(int productID, int featureNumber, int featureVersion, HardwareID hardwareID) {
        this.requestCode = String.format("%X-%X-%X-%s", productID, featureNumber, featureVersion,
                hardwareID.getIDString());
    }

    public String getRequestCode() {
        return requestCode;
    }
}
