/*
 * Holds the text, number and flag values shared by the licensing code: server paths and query
 * names, keys for activation details, timeouts, preference names with their defaults, storage
 * paths and dialog messages. The *_FORMAT strings are String.format templates built by joining the
 * path and parameter constants, so renaming a parameter constant changes the request URLs. Other
 * classes read these directly, as LicenseHandler does for the timeout and the feature ID key, and
 * ServerConnectivity for the timeouts and the retry interval.
 */
package com.tallarix.licensing.common;

/**
 * Constants used in the Custom Panel Licensing API.
 */
public abstract class LicensingConstants {

  /**
   * Together with abstract, the private constructor blocks instantiation, and the throw also stops
   * creation through reflection.
   */
  private LicensingConstants() {
    throw new IllegalArgumentException("Constants Class");
  }
  
  // Paths
  public static final String RPM_SERVER_PATH                           = "/rpm.licensing";
  public static final String ACTIVATION_SERVER_PATH                    = "/activation";
  public static final String ACTIVATION_SERVICE_PATH                   = "/Activation/Service";
  /**
   * This repeats ACTIVATION_SERVICE_PATH as a literal rather than being built from it, so changing
   * one does not change the other.
   */
  public static final String ACTIVATION_PATH                           = "/Activation/Service/Activate.js";
  
  // POST Parameters
  public static final String ACTIVATION_PRODUCT_KEY                    = "productKey";
  public static final String ACTIVATION_LICENSE_KEY                    = "licenseKey";
  /**
   * Also used as the query name in DEACTIVATION_PATH_FORMAT.
   */
  public static final String ACTIVATION_LICENSE_KEY_CODE               = "licenseKeyCode";
  
  // Data
  public static final String ACTIVATION_LICENSED_TO                    = "licensedTo";
  public static final String ACTIVATION_FEATURE_NAME                   = "Name";
  public static final String ACTIVATION_FEATURE_DESCRIPTION            = "Description";
  public static final String ACTIVATION_MAINTENANCE_EXPIRY             = "maintenanceExpiry";
  public static final String ACTIVATION_PURCHASE_DATE                  = "purchaseDate";
  public static final String ACTIVATION_LICENSED_TO_DEPARTMENT         = "licensedToDepartment";
  public static final String ACTIVATION_CUSTOMER_ID                    = "customerId";
  public static final String ACTIVATION_LIMIT                          = "activationLimit";
  public static final String ACTIVATION_PURCHASED                      = "purchased";
  public static final String ACTIVATION_NUMBER                         = "number";
  public static final String ACTIVATION_CURRENT_ACTIVATIONS            = "currentActivations";
  /**
   * Same text as FEATURE_ID below; LicenseHandler writes the feature ID into the activation
   * details under this key.
   */
  public static final String ACTIVATION_FEATURE_ID                     = "featureId";

  public static final String HARDWARE_ID                               = "hardwareId";
  /**
   * Thirteen keys; maintenanceExpiry and activationLimit are defined above but are not in this
   * list.
   */
  public static final String[] ACTIVATION_FEATURE_DETAILS_KEYS        = { ACTIVATION_PRODUCT_KEY, ACTIVATION_FEATURE_ID,
      ACTIVATION_NUMBER, ACTIVATION_PURCHASED, ACTIVATION_FEATURE_DESCRIPTION, ACTIVATION_CUSTOMER_ID,
      ACTIVATION_CURRENT_ACTIVATIONS, ACTIVATION_FEATURE_NAME, ACTIVATION_LICENSED_TO_DEPARTMENT, ACTIVATION_LICENSED_TO,
      ACTIVATION_LICENSE_KEY, HARDWARE_ID, ACTIVATION_PURCHASE_DATE};

  public static final String DEACTIVATION_PATH                         = "/Activation/Service/Deactivate.js";
  public static final String ACTIVATION_LIST_PATH                      = "/Activation/Service/List.js";

  // GET Parameters
  public static final String PRODUCT_KEY_PARAMETER                     = "productKeyCode";
  public static final String REQUEST_KEY_PARAMETER                     = "requestKeyCode";
  public static final String FEATURE_ID                                = "featureId";
  public static final String VERSION_PARAMETER                         = "version";
  public static final String TIMEOUT_PARAMETER                         = "timeout";
  public static final String LAST_ACTIVATION_TIME                      = "lastActivationTime";
  public static final String GRACE_PERIOD_DURATION_PARAMETER           = "gracePeriodDuration";
  
  // GET Paths with Parameter objects
  public static final String ACTIVATION_PATH_FORMAT                    = ACTIVATION_PATH + "?" + PRODUCT_KEY_PARAMETER + "=%s&"
      + REQUEST_KEY_PARAMETER + "=%s&" + VERSION_PARAMETER + "=%s&" + TIMEOUT_PARAMETER + "=%s&" + GRACE_PERIOD_DURATION_PARAMETER + "=%s";
  /**
   * Each template fills its %s slots in order. The activation template above takes key, request
   * code, version, timeout and grace period: A, B, 1.0, 330 and 0 give
   * /Activation/Service/Activate.js?productKeyCode=A&requestKeyCode=B&version=1.0&timeout=330&gracePeriodDuration=0.
   * This one takes the product key and the license key code.
   */
  public static final String DEACTIVATION_PATH_FORMAT                  = DEACTIVATION_PATH + "?" + PRODUCT_KEY_PARAMETER + "=%s&"
      + ACTIVATION_LICENSE_KEY_CODE +"=%s";
  
  // Default connection parameters
  public static final int CONNECT_TIMEOUT                              = 1000;
  /**
   * These client-side limits bound each connection that ServerConnectivity and ActivationAPI make.
   */
  public static final int READ_TIMEOUT                                 = 10000;
  /**
   * Sent as the timeout query value; LicenseHandler converts it to the text 330.
   */
  public static final int DEFAULT_TIMEOUT_PARAMETER                    = 330;
  
  //Server Errors
  public static final long SERVER_RETRY_CONNECTION_INTERVAL_SECONDS    = 10;
  public static final String UNABLE_TO_REACH_LICENSING_SERVER          = "Unable to reach licensing server";

  // Response Values
  public static final String RESPONSE_STATUS_KEY                       = "status";
  public static final String RESPONSE_SUCCESS                          = "success";
  public static final String RESPONSE_OBJECT_KEY                       = "object";
  public static final String RESPONSE_INVALID_MESSAGE_ERROR_KEY        = "Invalid";
  public static final String RESPONSE_MESSAGE_KEY                      = "messages";
  public static final String RESPONSE_NO_FEATURES                      = "Failed to list features";
  /**
   * Takes the product key code and the detailed flag as its two %s values.
   */
  public static final String LIST_PATH_FORMAT                          = ACTIVATION_LIST_PATH + "?" + PRODUCT_KEY_PARAMETER + "=%s&detailed=%s";
  
  // Server Preferences.
  public static final String HOSTNAME                                  = "hostname";
  public static final String PORT                                      = "port";
  public static final String USE_HTTPS                                 = "useHttps";
  public static final String IS_RPM_SERVER                             = "isRPMServer";
  public static final String SERVER_DEFAULT_HOSTNAME                   = "";
  public static final int SERVER_DEFAULT_PORT                          = 80;
  public static final boolean SERVER_DEFAULT_USE_HTTPS                 = false;
  public static final boolean SERVER_DEFAULT_IS_RPM_SERVER             = true;
  
  public static final String ACTIVATION_SERVER_URL                    = "activation.licensing-server.example";
  public static final String ACTIVATION_SERVER_CAN_EDIT               = "canEditActivationServer";
  /**
   * The activation server uses HTTPS by default, while the configurable server defaults to plain
   * HTTP on port 80.
   */
  public static final boolean ACTIVATION_SERVER_USE_HTTPS             = true;
  
  // File locations
  public static final String PRODUCT_KEY_STORE_LOCATION                = "/activation/product_keys.properties";
  public static final String CONNECTION_STORE_LOCATION                 = "/activation/connection.properties";
  public static final String LICENSING_CACHE_DIRECTORY                 = "/activation/cache";
  public static final String CACHE_FILE_TIMESTAMP                      = "timestamp";
  
  /**
   * Both 443 and the default port 80 lie in the range 1 to 65535 that LicensingUtils.validatePort
   * accepts.
   */
  public static final int SSL_PORT                                     = 443;
  /**
   * Matches the XXXXX-XXXXX-XXXXX form checked in LicensingUtils: three groups of five plus two
   * dashes gives 5+1+5+1+5 = 17.
   */
  public static final int PRODUCT_KEY_LENGTH                           = 17;
  
  // Dialog Messages
  public static final String TEST_CONNECTION_SUCCESSFUL                = "Connection Successful.";
  public static final String TEST_CONNECTION_FAILED                    = "Connection Failed. Check RPM / Activation Hostname and Port information.";
  public static final String INVALID_PRODUCT_KEY                       = "Invalid Product Key format. Please enter a valid Product Key in the format XXXXX-XXXXX-XXXXX.";
  /**
   * Takes two %s values, the key and a past-tense verb, and %n inserts the platform line
   * separator.
   */
  public static final String ADD_OR_UPDATE_FAILURE                     = "The Product Key \"%s\" could not be %s.%nPlease validate your key and license server connection configuration.";
  
}
