// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKException;

/**
 * One hardware ID of a machine, compared by its text.
 */
public class HardwareID {

    private final String idString;

    public HardwareID(String idString) throws RKException {
        if (idString == null || idString.trim().isEmpty()) {
            throw new RKException("A hardware ID needs a non-blank text.");
        }
        this.idString = idString;
    }

    public String getIDString() {
        return idString;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HardwareID && idString.equals(((HardwareID) other).idString);
    }

    @Override
    public int hashCode() {
        return idString.hashCode();
    }
}
