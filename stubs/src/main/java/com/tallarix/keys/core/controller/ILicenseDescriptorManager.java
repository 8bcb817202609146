// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.model.LicenseDescriptor;

public interface ILicenseDescriptorManager {

    void installDescriptor(LicenseDescriptor licenseDescriptor);
}
