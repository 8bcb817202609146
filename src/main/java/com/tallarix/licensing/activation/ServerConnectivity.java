/*
 * Reports whether the configured license server can be reached, with a rate limit on automatic
 * checks. getLicenseServerState first calls updateLicenseServerState, which probes the server only
 * when the retry interval has passed since the last attempt, then returns the same
 * LicenseServerState object each time. The automatic probe and the public
 * testLicenseServerConnection share one private method that records the attempt time, so a manual
 * test also postpones the next automatic probe.
 */
package com.tallarix.licensing.activation;

import com.tallarix.common.util.http.HttpUtils;
import com.tallarix.licensing.common.LicensingConstants;
import com.tallarix.licensing.config.ILicenseServerConfiguration;
import com.tallarix.licensing.model.LicenseServerState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Implementation of {@link IServerConnectivity}.
 */
public class ServerConnectivity implements IServerConnectivity {
  private static final Logger LOG = LoggerFactory.getLogger(ServerConnectivity.class);
  
  private ILicenseServerConfiguration licenseServerConfiguration;
  private LicenseServerState licenseServerState;
  /**
   * System.nanoTime reading taken at the start of the last probe, compared in
   * canRetryConnectionAttempt.
   */
  private long connectionAttemptTimestampNanos;
  
  /**
   * Server Connectivity Constructor.
   * @param licenseServerConfiguration current License Server configuration
   */
  public ServerConnectivity(final ILicenseServerConfiguration licenseServerConfiguration) {
    this.licenseServerConfiguration = licenseServerConfiguration;
    this.licenseServerState = new LicenseServerState();
    this.connectionAttemptTimestampNanos = 0;
  }
  
  @Override
  public LicenseServerState getLicenseServerState() {
    // If the interval has not passed, the state from the previous probe is returned unchanged.
    updateLicenseServerState();
    return this.licenseServerState;
  }
  
  private synchronized boolean canRetryConnectionAttempt() {
    // Limit rapid connection attempts.
    if(System.nanoTime() - connectionAttemptTimestampNanos > TimeUnit.SECONDS.toNanos(LicensingConstants.SERVER_RETRY_CONNECTION_INTERVAL_SECONDS)) {
      return true;
    }
    return false;
  }
   
  /**
   * Tests the current license server configuration and updates status.
   */
  private void updateLicenseServerState() {
    if(!canRetryConnectionAttempt()) {
      return;
    }
    
    if(this.licenseServerConfiguration != null) {
      URL serverURL = licenseServerConfiguration.getBaseUrl();
      // Automatic probes use the lenient check, so any answer below 500 marks the server as up.
      if(testLicenseServerConnection(false, serverURL)) {
        licenseServerState.updateServerState(true);
        return;
      }
    }
    
    // Reached when there is no configuration or the probe failed.
    licenseServerState.updateServerState(false);
  }

  @Override
  public boolean testLicenseServerConnection(URL serverURL) {
    // Manual tests are strict and accept only HTTP 200.
    return testLicenseServerConnection(true, serverURL);
  }
  
  private boolean testLicenseServerConnection(boolean strictResponseCode, URL serverURL) {
    // Update connection attempt timestamp.
    this.connectionAttemptTimestampNanos = System.nanoTime();
    HttpURLConnection connection = null;
    try {
      connection = HttpUtils.setupHttpGetConnection(serverURL, LicensingConstants.CONNECT_TIMEOUT,
          LicensingConstants.READ_TIMEOUT);
      connection.connect();
      int responseCode = connection.getResponseCode();

      if(strictResponseCode) {
        // Example: a 404 counts as reachable for the automatic probe but fails a manual test; a
        // 503 fails both.
        return responseCode == HttpURLConnection.HTTP_OK;
      } else {
        // Any response below 500 means the server is reachable.
        return responseCode >= 100
            && responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR;
      }
    } catch(IOException e) {
      // Refused connections and timeouts arrive as IOException and count as unreachable.
      LOG.error(String.format("Custom Panel Licensing Server Connection Failed. URL [%s].",serverURL));
      return false;
    } finally {
      // Runs on every path, including the early returns above, so each probe releases its
      // connection.
      if(connection != null) {
         connection.disconnect();
      }
    }
  }
}
