package com.tallarix.licensing;

import com.tallarix.common.util.IMustBeClosed;

/**
 * This is the interface that any class wishing to monitor the state of a license should implement.
 */
public interface ILicenseObserver extends IMustBeClosed {
  
    /**
     * Called when a license update occurs. The observer should react
     * accordingly.
     * @param updatedLicense The License object.
     */
    public void licenseUpdated(License updatedLicense);
    
    /**
     * License skips observers that report true here, both when notifying and when deciding whether
     * it is still in use.
     */
    public boolean isClosed();

}
