package com.tallarix.licensing;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.ILicenseDataManager;
import com.tallarix.keys.core.controller.ILicenseDescriptorManager;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.activation.CacheManager;
import com.tallarix.licensing.grace.GracePeriodManager;
import com.tallarix.licensing.heartbeat.LicenseHeartbeatManager;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class around ROSS Keys that can checkout licenses using the ROSS Keys server OR a proprietary activation service using the ROSS Keys API under the hood
 * to check for the existence of a license on the user's site.
 */
public class LicensingManager {
    
    private final static Logger logger = LoggerFactory.getLogger(LicensingManager.class);

    private static LicensingManager singleton;

    /** An instance of the LicenseCheckinQueueManager. */
    private LicenseCheckinQueueManager checkinQueueManager = new LicenseCheckinQueueManager(this);

    /** An instance of the LicenseUtils. */
    private LicenseUtils rossKeysLicenseUtils;
    
    /** An instance of the ActivationUtils. */
    private ActivationUtils activationUtils;

    /** The cache manager obtained from the ActivationUtils. */
    private CacheManager cacheManager;
    
    /** The grace period manager obtained from the ActivationUtils. */
    private GracePeriodManager gracePeriodManager;

    /** Heartbeat manager that handles heartbeat functions. */
    private final LicenseHeartbeatManager heartbeatManager = new LicenseHeartbeatManager(this);
    
    /** Map of licenses that have known features. */
    private final Map<Long, License> licenses = new ConcurrentHashMap<>();
    
    /** boolean indicating if the license utils have been initialized. */
    private boolean isInitialized = false;
    
    /** either we are a client interface server OR a proprietary server. We do one OR the other. */
    private boolean isActivationOnly = false;
    
    /**
     * Constructor for LicensingManager class.
     */
    private LicensingManager() { }

    /**
    * Initializes the LicensingManager with an instance of ActivationUtils.
    * <p>
    * This method should only be used within the context of a proprietary server.
    * </p>
    * @param activationUtils The ActivationUtils instance.
    * @throws IllegalArgumentException If the ActivationUtils instance is null.
    */
    public synchronized void init(ActivationUtils activationUtils) {
        
        // Activation-only mode leaves rossKeysLicenseUtils null; isActivationOnly guards every use
        // of it.
        if(activationUtils == null) {
            throw new IllegalArgumentException("ActivationUtilsInstance cannot be null.");
        }
        
        // Once initialized, later init calls of either form are ignored, so the first mode chosen
        // stays.
        if(!isInitialized) {
            this.activationUtils = activationUtils;
            isActivationOnly = true;
            init();
        }

    }

    /**
     * Initializes the LicensingManager with instances of LicenseUtils and ActivationUtils.
     * 
     * <p>
     * This method initializes the LicensingManager with the provided instances
     * of LicenseUtils and ActivationUtils.
     * </p>
     * 
     * @param licenseUtils           The LicenseUtils instance.
     * @param activationUtils  The ActivationUtils instance.
     * @throws IllegalArgumentException If either the LicenseUtils instance or
     *                                  the ActivationUtils instance is null.
     */
    public synchronized void init(LicenseUtils licenseUtils, ActivationUtils activationUtils) {

        //If there is no license utils, we have an exception.
        if(licenseUtils == null) {
            throw new IllegalArgumentException("LicenseUtils cannot be null.");
        }

        //likewise if there is no activation utils, exception.
        if(activationUtils == null) {
            throw new IllegalArgumentException("ActivationUtilsInstance cannot be null.");
        }

        // This overload keeps isActivationOnly false, so ROSS Keys is tried before the activation
        // server.
        if(!isInitialized) {
            this.rossKeysLicenseUtils = licenseUtils;
            this.activationUtils =  activationUtils;
            init();
        }

    }
    
    /**
     * Completes the initialization of the LicensingManager.
     * 
     * <p>
     * This method obtains the GracePeriodManager and CacheManager from the
     * ActivationUtils, sets the isInitialized flag to true and wakes up any
     * threads waiting for initialization.
     * </p>
     */
    private synchronized void init() {
        // The managers are read once; notifyAll wakes threads blocked in waitForInitialization.
        if(!isInitialized) {
            this.gracePeriodManager = activationUtils.getGracePeriodManager();
            this.cacheManager = activationUtils.getCacheManager();
            this.isInitialized = true;
            this.notifyAll();
        }
    }

    /**
     * Causes the calling thread to wait until the licensing manager has been initialized.
     */
    public synchronized void waitForInitialization() {
        // The loop re-checks the flag after every wakeup. An interrupt is logged and waiting
        // continues, so this only returns once initialized.
        while (!isInitialized) {
            try {
                wait();
            } catch (InterruptedException exception) {
                logger.error("Could not initialize Licensing Manager", exception);
            }
        }
        this.notifyAll();
    }

    /**
     * Gets the default instance of the LicensingManager.
     * 
     * <p>
     * This method returns the singleton instance of the LicensingManager, ensuring
     * that only one instance is created throughout the application's lifecycle.
     * </p>
     * 
     * @return The default instance of the LicensingManager.
     */
    public synchronized static LicensingManager getDefault() {
        if(singleton == null) {
            singleton = new LicensingManager();
        }
        return singleton;
    }

    /**
     * Resets the singleton instance of the LicensingManager.
     * 
     * <p>
     * This method resets the singleton instance of the LicensingManager. Note that the instance must be reinitialized
     * before it can be used again.
     * </p>
     */
    static void resetInstance() {
        singleton = null;
    }
    
    /**
     * Checkout the ROSS Keys license for the given license ID or the Venue System Activation license.
     * Pass an {@link ILicenseObserver} object to be notified when the license is invalidated, such as
     * when the server is not reachable.
     * 
     * 
     * @param featureID The feature ID of the license to checkout.
     * @param licenseObserver The ILicenseObserver object to be notified when the license is updated.
     * @param rackLicenseDescriptor The License Descriptor object for the rack's license.
     * @return The checked out {@link com.tallarix.licensing.License} object.
     */
    public License checkout(long featureID, ILicenseObserver licenseObserver, LicenseDescriptor rackLicenseDescriptor) {
        return checkout(featureID, licenseObserver, rackLicenseDescriptor, false);
    }

    /**
     * Checks out the license for the given feature id as part of a heartbeat.
     *
     * @param featureID The feature id associated with the license.
     * @param rackLicenseDescriptor The descriptor of the racks license.
     * @return The checked out {@link com.tallarix.licensing.License} object.
     */
    public License heartbeat(long featureID, LicenseDescriptor rackLicenseDescriptor) {
        // Heartbeats register no observer and always send a fresh activation-server request
        // instead of reusing a valid state.
        return checkout(featureID, null, rackLicenseDescriptor, true);
    }

    /**
    * Checkout the ROSS Keys license for the given license ID or the Venue System Activation license.
    * 
    * <p>
    * Gets or creates the license for the feature. Unless operating in activation only mode, the
    * license is first checked out from the ROSS Keys server. If that does not yield a valid license,
    * it is checked out from the Venue System Activation Server.
    * </p>
    * 
    * @param featureID The feature ID of the license to checkout.
    * @param licenseObserver The ILicenseObserver object to be notified when the license is updated.
    * @param licenseDescriptor The License Descriptor object for the rack's license.
    * @param isHeartbeat Indicates if this checkout is happening as part of a heartbeat.
    * @return The checked out {@link com.tallarix.licensing.License} object.
    */
    private synchronized License checkout(long featureID, ILicenseObserver licenseObserver, LicenseDescriptor licenseDescriptor, boolean isHeartbeat) {


        // Get the license for the feature, creating an unlicensed one if it does not exist yet.
        License license = licenses.computeIfAbsent(featureID, key -> new License(featureID, RKResponse.getDefaultNoLicense(), licenseDescriptor));
        
        //If this is a license utils only instance, we know we are using the ROSS Keys Server and configure accordingly.
        if(!isActivationOnly){

            // Licenses are cached per feature ID, so repeat checkouts return the same License
            // object.
            RKResponse checkoutResponse = licensingCheckout(license, licenseObserver);

            // if we have a valid ross Keys license, update it and return it.
            if(checkoutResponse.booleanValue()) {
                // A valid ROSS Keys response returns here without contacting the activation
                // server.
                license.updateLicenseState(checkoutResponse);
                return license;
            }

        }

        // Fall back to a checkout from the activation server.
        RKResponse checkoutResponse = activationCheckout(license, licenseObserver, isHeartbeat);
        // State is updated, and observers notified of any change, before the descriptor is
        // installed.
        license.updateLicenseState(checkoutResponse);

        // If the checkout failed, install the license descriptor.
        if(!checkoutResponse.booleanValue()) {
            // The descriptor passed to this call is installed, not the one the cached License was
            // created with.
            installLicenseDescriptor(licenseDescriptor);        
        }
        
        return license;

    }
    
    /**
    * Performs checkout on the licensing server.
    *
    * @param license The license to check out.
    * @param licenseObserver The ILicenseObserver object to be notified when the license is updated.
    * @return RKResponse object containing the response from the licensing server.
    */
    private RKResponse licensingCheckout(License license, ILicenseObserver licenseObserver) {

        // The default no-license response makes every early return and every RKException read as
        // invalid.
        RKResponse checkoutResponse = RKResponse.getDefaultNoLicense();

        //Check that we are operating as a LicenseUtils instance.
        if(isActivationOnly) {
            return checkoutResponse;
        }

        //Attempt to checkout from the server.
        ILicenseDataManager licenseDataManager = rossKeysLicenseUtils.getLicenseDataManager();
        if(license == null || licenseDataManager == null) {
            return checkoutResponse;
        }

        //checkout the license using the license data manager.
        try {
            checkoutResponse = licenseDataManager.checkout(license.getFeatureID(), false);
        }
        catch(RKException rkException) {
            // The response stays no-license, so checkout falls back to the activation server.
            logger.warn("Unable to checkout license.", rkException);
        }

        //If the checkout was successful, we will leave the grace period, reset the activation time and add the observer.
        if(checkoutResponse.booleanValue()) {
            license.setInGracePeriod(false);
            license.setRemainingGracePeriodTime(0);
            license.setLastActivationTime(0);
            // The observer is registered only on success; on failure, the activation path decides
            // registration.
            addLicenseObserver(license, licenseObserver);
        }
        
        return checkoutResponse;

    }

    /**
     * Performs checkout on the activation server. 
     *      If the activation cannot be reached, attempts to checkout from the grace period.
     * 
     * @param license The license to check out.
     * @param licenseObserver The ILicenseObserver object to be notified when the license is updated.
     * @param isHeartbeat Indicates if this checkout is happening as part of a heartbeat.
     * 
     * @return RKResponse object containing the response from the activation server.
     */
    private RKResponse activationCheckout(License license, ILicenseObserver licenseObserver, boolean isHeartbeat) {

        RKResponse checkoutResponse = RKResponse.getDefaultNoLicense();
        
        // There is nothing to check out. Exit early.
        if (license == null) {
            return checkoutResponse;
        }

        // Determine if we already have a connection with activation server.
        // If we do , initiate server checkout. Else, try for grace period checkout.
        if (activationUtils.checkServerConnectivity()) {

            try {
                // A ConnectException during the request falls back to the grace-period checkout,
                // the same as having no connectivity.
                return activationServerCheckout(license, licenseObserver, isHeartbeat);
            } catch (ConnectException connectionException) {
                logger.error("Failed to send checkout request for license {}.",license.getFeatureID(),connectionException);
            }

        }
        // We don't have a connection with activation server, so we will try to do a checkout with the grace period instead.
        return activationGraceCheckout(license, licenseObserver);
    }
    
    /**
     * Performs checkout on the activation server operating under the assumption that we have verified connectivity..
     * 
     * @param license license The license to check out.
     * @param licenseObserver The ILicenseObserver object to be notified when the license is updated.
     * @param isHeartbeat Indicates if this checkout is happening as part of a heartbeat.
     * 
     * @return RKResponse object containing the response from the activation server.
     * @throws ConnectException If the connection to the activation server cannot be established.
     */
    private RKResponse activationServerCheckout(License license, ILicenseObserver licenseObserver, boolean isHeartbeat) throws ConnectException {
        RKResponse checkoutResponse = RKResponse.getDefaultNoLicense();
        
        // There is nothing to check out. Exit early.
        if(license == null) {
            return checkoutResponse;
        }

        // Reusing a valid state sends no server request. Example: a valid license checked out
        // again returns its stored state, while a heartbeat on it still calls the server.
        boolean earlyCheckout = license.isValidLicense() && !isHeartbeat;

        //Reuse the current state of a valid license unless this is a heartbeat, otherwise checkout from the activation server.
        if(earlyCheckout) {
            checkoutResponse = license.getLicenseState();
        }
        else {
            checkoutResponse = activationUtils.checkout(license);
        }

        //If the checkout response yielded true, register the observer and cache the license.
        if(checkoutResponse.booleanValue()) {
            //Update the license state and store the license as valid in the cache.
            license.setInGracePeriod(false);
            license.setRemainingGracePeriodTime(0);
            // Added before the caller runs updateLicenseState, so a new observer also hears any
            // state change that follows.
            addLicenseObserver(license, licenseObserver);   

            //Cache a license update if the license was renewed.
            if(!earlyCheckout) {      
                //If we have a cacheManager and gracePeriodManager, we update the licenseActivationTime and cache it.
                if(gracePeriodManager != null && cacheManager != null) {
                    // The activation time and cache are refreshed only on a server renewal, and
                    // only when both managers exist.
                    gracePeriodManager.updateLastActivationTime(license);
                    cacheManager.updateCache(license);
                }
            }

            else if(licenseObserver != null) {
                // An unchanged state makes updateLicenseState return without notifying, so the new
                // observer is told about the reused valid state here.
                licenseObserver.licenseUpdated(license);
            }
        }
        return checkoutResponse;
    }

    /**
     * Performs checkout on the activation server's grace period.
     * @param license license The license to check out.
     * @param licenseObserver The ILicenseObserver object to be notified when the license is updated.
     * 
     * @return RKResponse object containing the response from the activation server.
     */
    private RKResponse activationGraceCheckout(License license, ILicenseObserver licenseObserver) {
        RKResponse checkoutResponse = RKResponse.getDefaultNoLicense();

        //Attempt to validate the grace period.
        if(gracePeriodManager == null || license == null) {
            // Before init, gracePeriodManager is null, so the grace checkout reports no license.
            return checkoutResponse;
        }

        checkoutResponse = gracePeriodManager.validateLicenseGracePeriod(license);

        //If we were able to validate a grace period license, we add the observer.
        if(checkoutResponse.booleanValue()){
            addLicenseObserver(license, licenseObserver);        
        }

        return checkoutResponse;
    }

    /**
    * Adds a license observer to the specified license if it is not null and open.
    * 
    * <p>
    * This method checks if the provided license and license observer are not null
    * and if the license observer is not closed. If all conditions are met, then
    * the observer is added to the specified license.
    * </p>
    * 
    * @param license         The license to which the observer should be added.
    * @param licenseObserver The observer to be added to the license.
    */
    private void addLicenseObserver(License license, ILicenseObserver licenseObserver) {
        // Closed observers are not added, matching License.addObserver.
        if(license != null && licenseObserver != null && !licenseObserver.isClosed()) {
            license.addObserver(licenseObserver);
        }
    }

    /*
     * installLicenseDescriptor
     * 
     * This method is used to install the license descriptor with the license descriptor manager.
     * 
     * @param licenseDescriptor The license descriptor to install.
     */
    private void installLicenseDescriptor(LicenseDescriptor licenseDescriptor) {
        
        if(isActivationOnly) {
            // There is nothing to do, the caller of this library is responsible for storing the license descriptor
            return;
        }

        // Reached only outside activation-only mode, where init has set rossKeysLicenseUtils.
        ILicenseDescriptorManager licenseDescriptorManager = rossKeysLicenseUtils.getLicenseDescriptorManager();

        if(licenseDescriptorManager != null) {
            licenseDescriptorManager.installDescriptor(licenseDescriptor);
        }

    }

    
    /**
     * Queue checks in for the license.
     * @param license License to check in.
     */
    void queueCheckin(License license) {

        //If we have a license checkin queue manager, pass it the license to queue.
        if(checkinQueueManager != null) {
            checkinQueueManager.queueCheckin(license);
        }

    }

    /**
     * Checkin the license with the activation server.
     * @param license License to check in.
     */
    void performCheckin(License license) {

        //If there is a license, we check in the license with the activation server and notify the observers via the removal sequence.
        if(license == null || license.hasObservers()) {
            // A license with any open observer stays checked out.
            return;
        }

        //If the licenses are not in a grace period, we checkin the license.
        if (!license.isInGracePeriod()) {
            // Grace-period licenses send no server checkin but are still reset to no-license
            // below.
            activationUtils.checkin(license);
        }

        //Reset the license state and notify the observers.
        license.notifyRemoval();

    }

    /**
     * Checkin all of the actively stored observed licenses.
     */
    public void checkinActiveLicenses() {

        //Get all of the active licenses.
        List<License> activeLicenses = getActiveLicenses();

        //For each active license, we send a checkin request.
        for(License license : activeLicenses) {

            //If the license is in the grace period, we do not send a checkin request.
            if(!license.isInGracePeriod()) {
                // Two passes: every checkin request is sent before any observer is notified.
                // Licenses stay in the map and keep their observers; only their state is reset.
                activationUtils.checkin(license);
            }

        }

        //Once the checkin requests have been sent we iterate over the now invalidated licenses to remove them.
        for(License license : activeLicenses) {

            //Notify the removal of each license.
            license.notifyRemoval();

        }

    }

    /**
     * Removes a single license from the licensing manager, reverts it's state to default settings and notifies the observer of status change.
     * @param license License to remove.
     */
    public void removeLicense(License license) {
        
        if(license != null) {
            // The license stays in the map and keeps its observers, so the next checkout for its
            // feature reuses it.
            license.notifyRemoval();
        }
       
    }
    
    /**
     * Performs graceful shutdown, stopping the heartbeats, checking in all checked out licenses in the queue and
     * shutting down the executor.
     */
    public void checkinOnShutdown() {
        
        heartbeatManager.stop();
        //If we have a license checkin queue manager, have it check in the queued licenses.
        if(checkinQueueManager != null) {
            checkinQueueManager.checkinOnShutdown();
        }
    }
    
    /**
     * Returns the LicenseUtils instance.
     *
     * @return The LicenseUtils instance.
     */
    public LicenseUtils getRossKeysLicenseUtils() {
        return this.rossKeysLicenseUtils;
    }

    /**
     * Returns the ActivationUtils instance.
     *
     * @return The ActivationUtils instance.
     */
    public ActivationUtils getActivationUtils() {
        return this.activationUtils;
    }

    /**
     * Returns the license for the given feature id.
     *
     * @param featureID The feature id of the license.
     * @return The license for the given feature id.
     */
    public License getLicense(long featureID) {
        // Null for a feature that has never been checked out.
        return licenses.get(featureID);
    }

    /**
     * Returns a list of active licenses.
     *
     * @return A list of active licenses.
     */
    public List<License> getActiveLicenses() {

        List<License> activeLicenses = new ArrayList<>();

        //For each license check if it has observers, if it does not we skip as the license is not active.
        for(License license : licenses.values()) {

            // Active means at least one registered observer that is not closed.
            if(!license.hasObservers()) {
                continue;
            }

            //If it has observers, we add it to the list.
            activeLicenses.add(license);
        
        }
        
        return activeLicenses;

    }

    /**
    * Sets the checkin queue manager.
    *
    * @param checkinQueueManager the LicenseCheckinQueueManager to use.
    */
    void setLicenseCheckinQueueManager(LicenseCheckinQueueManager checkinQueueManager) {
        this.checkinQueueManager = checkinQueueManager;
    }
    
    /**
     * Returns a boolean indicating if the License manager is initialized.
     * 
     * @return boolean isInitialized: true if we are initialized and false if not.
     */
    public boolean isInitialized() {
        return isInitialized;
    }
    
}
