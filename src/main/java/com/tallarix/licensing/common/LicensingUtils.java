package com.tallarix.licensing.common;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.appembed.impl.DefaultHardwareIDManager;
import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.keys.core.util.RKUtils;
import com.tallarix.licensing.model.Feature;
import com.tallarix.licensing.model.ProductKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Produces a constructed {@link RequestCode} using {@link HardwareID} via the RKLib.
 */
public abstract class LicensingUtils {

  private LicensingUtils() {
    throw new IllegalArgumentException("Utility Class");
  }

  /**
   * Created once in the static block and shared by every method.
   */
  private static IHardwareIDManager hardwareIDManager;
  
  private static final String PRODUCT_KEY_FORMAT_REGEX = "^([A-Za-z0-9]{5}-){2}[A-Za-z0-9]{5}$";
  public static final String HOSTNAME_REGEX            = "^[a-zA-Z0-9\\-\\.]*$";
  public static final String HOSTNAME_FILTERED_TOKEN_REGEX = "[^a-zA-Z0-9\\-\\.]|(https://)|(http://)";
  
  static {
    hardwareIDManager = new DefaultHardwareIDManager();
  }
  
  /**
   * Returns the first hardware ID of this system for the RKLicensing Library.
   * @return first {@link HardwareID}, or null if none is available
   * @throws RKException error creating a hardware ID
   */
  public static HardwareID getHardwareID() throws RKException {
    // Only the first ID is used, in the order the manager returns them.
    HardwareID[] hardwareIDs = hardwareIDManager.getHardwareIDs(true);
    if(hardwareIDs == null || hardwareIDs.length == 0) {
      return null;
    }
    return hardwareIDs[0];
  }
  
  /**
   * Determines if the given HardwareID Is currently valid on this system.
   * @param hardwareID hardwareId
   * @return true if valid
   */
  public static boolean isHardwareIDValid(final HardwareID hardwareID) {
    try {
      // An RKException counts as invalid rather than propagating.
      HardwareID[] systemHardwareIDs = hardwareIDManager.getHardwareIDs(true);
      List<HardwareID> hardwareIDs = systemHardwareIDs == null ? null : Arrays.asList(systemHardwareIDs);
      if(hardwareIDs == null || hardwareIDs.isEmpty()) {
        return false;
      } 
      return hardwareIDs.contains(hardwareID);
    } catch (RKException e) {
      return false;
    }
  }
  
  /**
   * Generates and returns a new {@link RequestCode} for the given FeatureID and HardwareID.
   * @param featureId featureId
   * @param hardwareID hardwareId
   * @return generated RequestCode, or null if no hardware ID is given
   * @throws RKException error creating request code
   */
  public static RequestCode generateRequestCode(final long featureId, final HardwareID hardwareID)
      throws RKException {
    if(hardwareID == null) {
      return null;
    }
    // The feature ID is split into three parts, which become the first three request code
    // arguments.
    int[] data = RKUtils.splitFullFeatureID(featureId);
    return new RequestCode(data[0], data[1], data[2], hardwareID);
  }
  
  /**
   * Used to verify valid port.
   * 
   * @param port Port to verify.
   * @return {@link Boolean} {@code true} if the port is in range [1,65535], {@code false} otherwise.
   */
  public static boolean validatePort(int port) {
    // For example, 0 and 65536 are rejected, while 1 and 65535 are accepted.
    return (port > 0 && port <= 65535);
  }
  
  /**
   * Used to verify valid hostname.
   * 
   * @param hostname - Hostname to verify.
   * @return {@link Boolean} {@code true} if the hostname is valid format, {@code false} otherwise.
   */
  public static boolean validateHostname(String hostname) {
    // Allow empty hostname to allow blank license server configuration.
    if("".equals(hostname)) {
      return true;
    }
    // The length is checked before trimming, so 256 characters or more are rejected even if most
    // are spaces.
    if(hostname == null || hostname.length() >= 256) {
      return false;
    }

    hostname = hostname.trim();
    // Because the pattern uses *, an all-space hostname trims to "" and still matches.
    return hostname.matches(HOSTNAME_REGEX);
  }
  
  /**
   * Validates the given Product Key Format.
   * @param productKey productKey
   * @return true if matches the product key format
   */
  public static boolean validateProductKey(final ProductKey productKey) {
    if(productKey != null && productKey.getKey() != null) {
      // For example, ABCDE-12345-fghij matches. Letters of either case are allowed, and
      // surrounding whitespace is not.
      if(productKey.getKey().matches(PRODUCT_KEY_FORMAT_REGEX)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns a list of all features {@link ProductKey}s contain.
   * @param productKeys productKeys
   * @return list of Features.
   */
  public static List<Feature> getFeaturesList(final List<ProductKey> productKeys) {
    // Features are collected in key order, and a feature found on two keys appears twice.
    List<Feature> data = new ArrayList<>();
    for(ProductKey productKey : productKeys) {
      for(Feature feature : productKey.getFeatures()) {
        data.add(feature);
      }
    }
    return data;
  }
}
