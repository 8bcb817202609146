// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;

public interface IHardwareIDManager {

    /**
     * @param physicalOnly true to leave out virtual and loopback interfaces
     * @return this machine's hardware IDs, in a stable order
     */
    HardwareID[] getHardwareIDs(boolean physicalOnly) throws RKException;
}
