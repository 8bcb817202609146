// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.RKResponse;

public interface ILicenseDataManager {

    RKResponse checkout(long featureID, boolean forceRefresh) throws RKException;
}
