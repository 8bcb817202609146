package com.tallarix.licensing.config;

import com.tallarix.licensing.model.LicenseServer;

import java.net.URL;

/**
 * Holds one LicenseServer configuration, persisted by saveLicenseServerConfiguration and reloaded
 * by readLicenseServerConfiguration, and builds the server URLs from it.
 */
public interface ILicenseServerConfiguration {
	/**
	 * Stores the given LicenseServer configuration in the license store.
	 * 
	 * @param licenseServer    the LicenseServer configuration.
	 */
	public void saveLicenseServerConfiguration(LicenseServer licenseServer);
	
	/**
	 * Reads the Licensing Server configuration.
	 */
	void readLicenseServerConfiguration();
	
	/**
	 * Returns URL of Licensing Server.
	 * 
	 * @return URL
	 */
	public URL getLicensingServerURL();
	
	/**
	 * Returns Licensing Server instance associated with this configuration.
	 * 
	 * @return LicenseServer
	 */
	public LicenseServer getLicenseServer();
	
	/**
	 * Returns base URL of Licensing Server, url without an endpoint.
	 * 
	 * @return URL
	 */
	public URL getBaseUrl();
}
