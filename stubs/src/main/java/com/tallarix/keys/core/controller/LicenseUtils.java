// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
// Its licence checkout stands for a licence server that cannot be had here: it always refuses.
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The keys library's client, created by the caller.
 */
public class LicenseUtils implements ILicenseDataManager, ILicenseDescriptorManager {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseUtils.class);

    private LicenseDescriptor installedDescriptor;

    public ILicenseDataManager getLicenseDataManager() {
        return this;
    }

    public ILicenseDescriptorManager getLicenseDescriptorManager() {
        return this;
    }

    /**
     * The stand-in licence server refuses every feature.
     */
    @Override
    public RKResponse checkout(long featureID, boolean forceRefresh) throws RKException {
        throw new RKException("The keys licence server has no licence for feature " + featureID + ".");
    }

    @Override
    public synchronized void installDescriptor(LicenseDescriptor licenseDescriptor) {
        installedDescriptor = licenseDescriptor;
        LOG.info("Installed licence descriptor version {}.",
                installedDescriptor == null ? null : installedDescriptor.getDescriptorVersion());
    }
}
