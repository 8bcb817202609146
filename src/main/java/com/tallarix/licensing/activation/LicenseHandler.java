/*
 * Checks feature licenses out and in against an activation server. checkout refreshes the feature
 * list, reads the feature and this machine's first hardware ID, and builds a request code. It then
 * hands off to checkoutFeature, which tries the feature's cached product key first and then,
 * through activateWithOtherKeys, every other cached key holding that feature. Each attempt goes
 * through activateFeature, which waits for the LicensingManager, calls ActivationAPI.activate and
 * on success stores the returned details, hardware ID and key on the feature and license. checkin
 * asks the server to deactivate the cached key's license. A ConnectException reaches the caller,
 * RKException and UnlicensedFeatureException become failure responses, and deactivation errors are
 * only logged.
 */
package com.tallarix.licensing.activation;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.licensing.License;
import com.tallarix.licensing.LicensingManager;
import com.tallarix.licensing.common.LicensingConstants;
import com.tallarix.licensing.common.LicensingUtils;
import com.tallarix.licensing.exceptions.DeactivationFailureException;
import com.tallarix.licensing.exceptions.UnlicensedFeatureException;
import com.tallarix.licensing.model.Feature;
import com.tallarix.licensing.model.ProductKey;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Implementation of the {@link ILicenseHandler} interface responsible for handling licensing server checkout and check in
 * calls to the server.
 */
public class LicenseHandler implements ILicenseHandler {
  private static final Logger logger = LoggerFactory.getLogger(LicenseHandler.class);
  
  /**
   * Supplies feature lookups and the cache of product keys; checkout returns the default
   * no-license response when this is null.
   */
  private FeatureManager featureManager;
  /**
   * Makes the activate and deactivate server calls used by activateFeature and checkin.
   */
  private ActivationAPI activationAPI;
  
  /**
   * Constructor for Default License Handler. Requires the FeatureManager and ActivationAPI.
   * @param featureManager feature manager
   * @param activationAPI activation API
   */
  public LicenseHandler(final FeatureManager featureManager, final ActivationAPI activationAPI) {
    this.featureManager = featureManager;
    this.activationAPI = activationAPI;
  }
  
  @Override
  public RKResponse checkout(final License license) throws ConnectException {
    // An RKException thrown in this block is wrapped in a response; a ConnectException is not
    // caught here and passes up to the caller.
    try {
      if(featureManager != null && license != null) {
        // Sync feature details before looking up the requested feature.
        featureManager.populateAllProductFeatures();
        long featureId = license.getFeatureID();
        
        // Get feature and hardware details for the request code.
        Feature feature = featureManager.getFeature(featureId);
        HardwareID hardwareID = LicensingUtils.getHardwareID();
        
        // Ensure Feature and HardwareID have been retrieved successfully.
        if(feature != null && hardwareID != null) {
          RequestCode code = LicensingUtils.generateRequestCode(featureId, hardwareID);
          RKResponse response = checkoutFeature(featureId, feature, hardwareID, code);
          if(response != null) {
            return response;
          }
        }
      }
    } catch(RKException exception) {
      return new RKResponse(exception);
    } 
    // Reached when the license or feature manager is null, the feature is unknown, or no hardware
    // ID was found.
    return RKResponse.getDefaultNoLicense();
  }
  
  private RKResponse checkoutFeature(long featureId, Feature feature, HardwareID hardwareID, RequestCode code) 
      throws ConnectException {
    // Starting with the default no-license response means a failure result exists even when no key
    // gets tried.
    RKResponse checkoutResponse = RKResponse.getDefaultNoLicense();
    
    if(code != null && feature != null) {
      // Obtain cached key for this feature if available.
      ProductKey productKeyFromCache = featureManager.getCachedFeatureProductKey(featureId);
      
      // Keys marked as being removed are skipped, so a key that is mid-removal is not used to
      // activate.
      if(productKeyFromCache != null && !productKeyFromCache.isBeingRemoved()) {
        checkoutResponse = activateFeature(featureId, feature, productKeyFromCache, hardwareID, code);
        // A true booleanValue ends the search; otherwise control falls through to the remaining
        // keys.
        if(checkoutResponse.booleanValue()) {
          return checkoutResponse;
        }
      }
      
      // Iterate through all cached product keys that contain the given FeatureID.
      checkoutResponse = activateWithOtherKeys(featureId, productKeyFromCache, hardwareID, code);
      if(checkoutResponse.booleanValue()) {
        return checkoutResponse;
      }
    }
    
    // Generic Failure Message.
    return checkoutResponse;
  }
  
  private RKResponse activateWithOtherKeys(long featureId, ProductKey productKeyFromCache, HardwareID hardwareID,
      RequestCode code) throws ConnectException {
    RKResponse checkoutResponse = RKResponse.getDefaultNoLicense();
    
    // Example: keys K1 (cached), K2 and K3 all hold the feature; K1 is skipped, K2 is tried, and
    // K3 only if K2 fails. If every key is skipped, the default no-license response is returned.
    for(ProductKey productKey : featureManager.getProductKeysWithFeatureID(featureId)) {
      if(!productKey.equals(productKeyFromCache) && !productKey.isBeingRemoved()) {
        // The Feature comes from this key, so a success stores its details on the Feature that
        // this key returns.
        Feature feature = productKey.getFeature(featureId);
        
        checkoutResponse = activateFeature(featureId, feature, productKey, hardwareID, code);
        if(checkoutResponse.booleanValue()) {
          return checkoutResponse;
        }
      }
    }
    return checkoutResponse;
  }
  
  private RKResponse activateFeature(long featureId, Feature feature, ProductKey productKey, HardwareID hardwareID, 
      RequestCode code) throws ConnectException {
    
    // Retrieve the logical feature and activate it.
    LicensingManager licensingManager = LicensingManager.getDefault();
    // Blocks until the manager has finished starting, so the license lookup below is not made
    // before initialization.
    licensingManager.waitForInitialization();
    License license = licensingManager.getLicense(featureId);
    if(license != null) {
      // Query values sent with the activation: timeout is DEFAULT_TIMEOUT_PARAMETER as text,
      // version is the license descriptor version or 1.0 when there is no descriptor, and the
      // grace period is 0.
      String timeout = String.valueOf(LicensingConstants.DEFAULT_TIMEOUT_PARAMETER);
      String version = "1.0";
      if(license.getLicenseDescriptor() != null) {
        version = String.valueOf(license.getLicenseDescriptor().getDescriptorVersion());
      }
      
      String gracePeriodDuration = "0";
      try {
        Map<String, Object> featureDetails = activationAPI.activate(productKey.getKey(), code, version, timeout, gracePeriodDuration);
        // Add Feature ID back in, we know it's correct because it's in the request.
        featureDetails.put(LicensingConstants.ACTIVATION_FEATURE_ID, feature.getFeatureID());
        // Add hardware ID to the feature.
        feature.setHardwareID(hardwareID);
        feature.setFeatureDetails(featureDetails);
        // Binding the key to the license records which product key satisfied this feature.
        license.setProductKey(productKey);
        return new RKResponse(1, 20);
      } catch(UnlicensedFeatureException exception) {
        // An unlicensed result is logged and falls through to the failure response below, so the
        // caller moves on to the next key.
        logger.error("Failed to activate feature {}", featureId, exception);
      } catch(ConnectException connectionException) {
        // Rethrowing stops the whole checkout on a connection failure instead of trying each
        // remaining key against an unreachable server.
        throw connectionException;
      }
    }
    // Reached when no license is registered for the feature or the server refused activation.
    return new RKResponse(new RKException("Failed to activate feature " + featureId));
  }
  
  @Override
  public void checkin(final License license) {
    if(license != null) {
      long featureId = license.getFeatureID();
      try {
        Feature feature = featureManager.getFeature(featureId);
        
        if(feature != null) {
          
          // Deactivation is sent only when the feature, its cached product key and its license key
          // are all present; otherwise checkin does nothing.
          ProductKey cachedProductKeyReference = featureManager.getCachedFeatureProductKey(featureId);
          String licenseKey = feature.getLicenseKey();
          if(cachedProductKeyReference != null && licenseKey != null) {
            activationAPI.deactivate(cachedProductKeyReference.getKey(), licenseKey);
          }
        }
      } catch(IOException | DeactivationFailureException exception) {
        // These checked failures are logged and not passed to the caller.
        logger.error("Failed to deactivate feature {}", featureId, exception);
      }
    }
  }
}
