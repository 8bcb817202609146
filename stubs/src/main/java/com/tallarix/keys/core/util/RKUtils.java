// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.util;

import com.tallarix.keys.core.RKException;

/**
 * Helpers for full feature IDs, which pack a product ID (high 32 bits), a feature number (next 16
 * bits) and a feature version (low 16 bits).
 */
public class RKUtils {

    private RKUtils() { }

    public static int[] splitFullFeatureID(long fullFeatureID) throws RKException {
        if (fullFeatureID < 0) {
            throw new RKException("A full feature ID cannot be negative: " + fullFeatureID);
        }
        return new int[] { (int) (fullFeatureID >>> 32), (int) ((fullFeatureID >>> 16) & 0xFFFF),
                (int) (fullFeatureID & 0xFFFF) };
    }
}
