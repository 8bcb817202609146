/*
 * Contract for checking a License out, returning an RKResponse or throwing ConnectException, and
 * checking it back in.
 */
package com.tallarix.licensing.activation;

import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.License;

import java.net.ConnectException;

public interface ILicenseHandler {

    RKResponse checkout(License license) throws ConnectException;

    void checkin(License license);
}
