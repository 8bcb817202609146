// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKException;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Dates in keys are counted in days since 1970-01-01 (UTC).
 */
public class KeyExpiryDate {

    private KeyExpiryDate() { }

    public static Date convertToDate(int days) throws RKException {
        if (days < 0) {
            throw new RKException("A key date cannot be negative: " + days);
        }
        return new Date(TimeUnit.DAYS.toMillis(days));
    }
}
