package com.tallarix.licensing;

import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.model.Feature;
import com.tallarix.licensing.model.ProductKey;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Representation of the information returned after a successful checkout from the activation server
 * or RossKeys license server.
 */
public class License {

    /**
     * A concurrent set, so adding the same observer twice keeps one entry, and notification loops
     * tolerate observers being added or removed during iteration.
     */
    private final Set<ILicenseObserver> licenseObservers = ConcurrentHashMap.newKeySet();
    
    private LicenseDescriptor licenseDescriptor;
    private RKResponse licenseState;
    private ProductKey productKey;
    
    private long featureID;
    /** A timestamp indicating the time the license was queued for checkin. */
    private long checkinTime;
    
    private long lastActivationTime;
    private long remainingGracePeriodTime;
    private boolean isInGracePeriod;

    /**
    * Constructor for License class.
    *
    * @param featureID The feature ID associated with the license.
    * @param licenseState The current state of the license.
    * @param licenseDescriptor The license descriptor containing license information.
    */
    public License(long featureID, RKResponse licenseState, LicenseDescriptor licenseDescriptor) {
        this.featureID = featureID;
        this.licenseState = licenseState;
        this.licenseDescriptor = licenseDescriptor;

        // Starts outside the grace period; successful checkouts in LicensingManager clear it
        // again.
        isInGracePeriod = false;
    }

    /**
     * Closed observers count as absent, so a license whose observers are all closed is treated as
     * unused and may be checked in. They stay in the set until removeObserver is called.
     */
    public synchronized boolean hasObservers() {
        
        if(licenseObservers.isEmpty()) {
            return false;
        }
        
        for(ILicenseObserver licenseObserver : licenseObservers) {
            if(licenseObserver == null) {
                continue;
            }
            if(!licenseObserver.isClosed()) {
                return true;
            }
        }
            
        return false;
        
    }

    /**
     * Null or already-closed observers are never stored.
     */
    synchronized void addObserver(ILicenseObserver licenseObserver) {

        //if there is a null observer, skip
        if(licenseObserver == null) {
            return;
        }

        //If the observer is already closed, skip
        if(licenseObserver.isClosed()) {
            return;
        }

        licenseObservers.add(licenseObserver);
        
    }
    
    /**
     * A checkin is considered on every removal, even if the observer was never registered here.
     */
    public synchronized void removeObserver(ILicenseObserver licenseObserver) {
        //if there is a null observer, skip
        if(licenseObserver == null) {
            return;
        }
        licenseObservers.remove(licenseObserver);
        checkinIfNoObservers();
    }
    
    public long getFeatureID() {
        return featureID;
    }

    /**
    * Checks if the license is valid.
    *
    * @return True if the license is valid, otherwise false.
    */
    public synchronized boolean isValidLicense() {
        if(licenseState == null) {
            return false;
        } 

        return licenseState.booleanValue();
    }

    public RKResponse getLicenseState() {
        return licenseState;
    }

    /**
     * Returns the license descriptor associated with the license.
     * @return LicenseDescriptor object containing the license descriptor.
     */
    public LicenseDescriptor getLicenseDescriptor() {
        return licenseDescriptor;
    }

    /**
     * Updates the license state.
     * @param updatedLicenseState RKResponse object containing the updated license state.
     */
    public synchronized void updateLicenseState(RKResponse updatedLicenseState) {
        
        // An equal state is a no-op: observers hear only actual changes.
        if(licenseState.equals(updatedLicenseState)) {
            return;
        }
        
        licenseState = updatedLicenseState;
        
        for(ILicenseObserver licenseObserver : licenseObservers) {
            if(licenseObserver == null) {
                continue;
            }
            if(!licenseObserver.isClosed()) {
                // Runs while holding this license's lock; an observer calling back into
                // isValidLicense re-enters that lock on the same thread.
                licenseObserver.licenseUpdated(this);
            }
        }
        
    }

    /**
     * Performs step to notify the removal of a license.
     */
    synchronized void notifyRemoval() {

        //Set the state to invalid.
        licenseState = RKResponse.getDefaultNoLicense();

        //Notify the observers of state being invalid.
        for(ILicenseObserver licenseObserver : licenseObservers) {
            // Unlike updateLicenseState, this notifies even when the state was already no-license.
            if(licenseObserver == null) {
                continue;
            }
            if(!licenseObserver.isClosed()) {
                licenseObserver.licenseUpdated(this);
            }
        }

    }

    /**
     * Queues a checkin of the license if it has no observers.
     */
    private synchronized void checkinIfNoObservers() {

        // The license is queued only when no open observer remains and the manager has been
        // initialized; removals before init never queue a checkin.
        LicensingManager licensingManager = LicensingManager.getDefault();
        if(!hasObservers() && licensingManager.isInitialized()) {
            licensingManager.queueCheckin(this);
        }

    }

    /**
     * Returns the checkin Time.
     * @return The checkin time as a long.
     */
    public long getCheckinTime() {
        return checkinTime;
    }

    /**
     * Sets the checkin time
     * @param checkinTime A long containing the time that we want to set the time to.
     */
    void setCheckinTime(long checkinTime) {
        // Stamped by the checkin queue with the current millis and compared against its delay.
        this.checkinTime = checkinTime;
    }

    /**
     * @return long : the last activation time in milliseconds.
     */
    public long getLastActivationTime() {
        return lastActivationTime;
    }

    /**
     * Sets the last activation time.
     * 
     * @param lastActivationTime the last activation time in milliseconds
     */
    public void setLastActivationTime(long lastActivationTime) {
        this.lastActivationTime = lastActivationTime;
    }

    /**
     * @return boolean : Returns true if the license is in
     * the grace period; otherwise false.
     */
    public boolean isInGracePeriod() {
        return isInGracePeriod;
    }
    
    /**
    * Set to true when the license goes into the grace period; otherwise false.
    * @param isInGracePeriod
    */
    public void setInGracePeriod(boolean isInGracePeriod) {
        this.isInGracePeriod = isInGracePeriod;
    }

    /**
     * Provides a duration of the grace period elapsed.
     */
    public long computeGracePeriodDuration() {

        //Ensure that we are in the grace period.
        if(!isInGracePeriod) {
            // Zero outside the grace period. Inside it, the result is milliseconds since the last
            // activation, e.g. now 61000 with last activation 1000 gives 60000.
            return 0;
        } 

        //return the duration of time that has elapsed
        return System.currentTimeMillis() - lastActivationTime;

    }

    /**
     * @return long : the remaining grace period time.
     */
    public long getRemainingGracePeriodTime() {
        return remainingGracePeriodTime;
    }

    /**
     * Sets the remaining grace period to the passed value.
     * @param remainingGracePeriodTime The value to which we want to set the grace period in milliseconds.
     */
    public void setRemainingGracePeriodTime(long remainingGracePeriodTime) {
        this.remainingGracePeriodTime = remainingGracePeriodTime;
    }

    /**
     * @return Feature : the current feature that we have obtained from the product key.
     */
    public Feature getFeature() {
        // Null until a product key has been set.
        return productKey == null ? null : productKey.getFeature(featureID);
    }

    /**
     * @return Integer : the number of the feature, or null if there is no feature.
     */
    public Integer getFeatureNumber() {    
            Feature feature = getFeature();
        
        if(feature == null) {
            return null;
        }       
            return feature.getNumber();
    }
    
    /**
    * Gets the product key associated with this license.
    *
    * @return The product key associated with this license.
    */
    public ProductKey getProductKey() {
        return productKey;
    }
    
    /**
    * Sets the product key associated with this license.
    *
    * @param productKey - the product key associated with this license.
    */
    public void setProductKey(ProductKey productKey) {
        this.productKey = productKey;
    }
    
}
