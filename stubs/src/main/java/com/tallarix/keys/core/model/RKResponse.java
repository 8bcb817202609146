// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKException;

import java.util.Objects;

/**
 * A licence answer. Only a response built from a positive licence count and no exception is a
 * granted one; the default and the exception form are refusals.
 */
public class RKResponse {

    private final int licenseCount;
    private final int code;
    private final RKException exception;

    public RKResponse(int licenseCount, int code) {
        this(licenseCount, code, null);
    }

    public RKResponse(RKException exception) {
        this(0, 0, exception);
    }

    private RKResponse(int licenseCount, int code, RKException exception) {
        this.licenseCount = licenseCount;
        this.code = code;
        this.exception = exception;
    }

    public static RKResponse getDefaultNoLicense() {
        return new RKResponse(0, 0);
    }

    public boolean booleanValue() {
        return exception == null && licenseCount > 0;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RKResponse)) {
            return false;
        }
        RKResponse response = (RKResponse) other;
        return licenseCount == response.licenseCount && code == response.code
                && Objects.equals(message(), response.message());
    }

    @Override
    public int hashCode() {
        return Objects.hash(licenseCount, code, message());
    }

    private String message() {
        return exception == null ? null : exception.getMessage();
    }
}
