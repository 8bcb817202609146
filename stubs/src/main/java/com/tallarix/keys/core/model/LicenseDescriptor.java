// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.model;

/**
 * Describes the licence a caller asks for; the caller creates it with its version.
 */
public class LicenseDescriptor {

    private final int descriptorVersion;

    public LicenseDescriptor(int descriptorVersion) {
        this.descriptorVersion = descriptorVersion;
    }

    public int getDescriptorVersion() {
        return descriptorVersion;
    }
}
