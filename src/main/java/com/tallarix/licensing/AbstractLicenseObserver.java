package com.tallarix.licensing;

/**
 * This is an abstract class intended to be implemented with an observer of a license.
 */
public abstract class AbstractLicenseObserver implements ILicenseObserver {

    /**
     * Null until the first licenseUpdated call; isValidLicense reports false while it is null.
     */
    protected License license;

    /** boolean telling us whether or not this observer has been closed. */
    private boolean isClosed = false;

    /** boolean telling us whether a license has been set for this observer */
    private boolean licenseSet = false;

    /** the validation state that is currently stored for the license */
    private boolean licenseValidationState = false;

    public synchronized boolean isValidLicense() {
        //If the license doesn't exist, we consider the license as not valid.
        if(license == null) {
            return false;
        } 
        else { 
            return license.isValidLicense();
        }
    }

    /**
     * Meant to be called when we are finished with this license observer. 
     * Removes this observer from the license it is observing.
     */
    public void close() {

        // Closing twice is a no-op, so the observer is removed from its license at most once.
        if(isClosed) {
            return;
        }
        
        isClosed = true;
        
        if(license != null) {
            license.removeObserver(this);
        }

    }
    
    /**
     * tells us whether or not the observer has been closed.
     * @return true if the object has been closed,
     *         otherwise false.
     */
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Called when the observed license is updated. Stores the license and, if it
     * was already set before, calls validationStateChanged when the validation
     * state has changed.
     */
    @Override
    public synchronized void licenseUpdated(License updatedLicense) {

        // Stores the previous state of the license set and validation booleans.
        boolean wasLicenseSet = licenseSet;
        // Captured before the license is replaced so the comparison below sees the prior state.
        // The first update only records a baseline and never triggers validationStateChanged, even
        // when it arrives valid.
        boolean originalState = licenseValidationState;

        license = updatedLicense;
        licenseSet = true;

        //update the validaton state to account for the changes in the license state.
        licenseValidationState = isValidLicense();

        //If it is not the first time it is set, look to see if the validation has changed.
        if(wasLicenseSet && originalState != licenseValidationState) {
            validationStateChanged();
        }

    }

    /**
     * Called under this observer's lock, and only when validity flips on an update after the first
     * one.
     */
    protected abstract void validationStateChanged();

}
