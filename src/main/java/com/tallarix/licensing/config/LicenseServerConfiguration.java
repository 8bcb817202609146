package com.tallarix.licensing.config;

import com.tallarix.licensing.LicensingManager;
import com.tallarix.licensing.model.LicenseServer;
import com.tallarix.licensing.store.ILicenseStore;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Keeps the current LicenseServer in memory. The URL getters return null until a server has been
 * read or saved.
 */
public class LicenseServerConfiguration implements ILicenseServerConfiguration {
	
	/** The license store */
	private ILicenseStore licenseStore;
	
	/** The License Server */
	private LicenseServer licenseServer;
	

	/**
	 * Constructs a LicenseServerConfiguration using the given ILicenseStore.
	 * 
	 * @param licenseStore    the ILicenseStore where LicenseServer configuration can be stored.
	 */
	public LicenseServerConfiguration(ILicenseStore licenseStore) {
		this.licenseStore = licenseStore;
	}
	
	
	@Override
	public void saveLicenseServerConfiguration(LicenseServer licenseServer) {
		// Must run before the field is replaced, because it compares the new server against the
		// one still held.
		checkinIfLicenseServerTypeChanged(licenseServer);
		licenseStore.storeServerConfiguration(licenseServer);
		this.licenseServer = licenseServer;
	}


	@Override
	public void readLicenseServerConfiguration() {
		this.licenseServer = licenseStore.readServerConfiguration();
	}
	
	
	/**
	 * Compares the given LicenseServer with the current one, 
	 * and performs a checkin if the server type has changed.
	 * 
	 * @param updatedLicenseServer    the updated LicenseServer.
	 */
	private void checkinIfLicenseServerTypeChanged(LicenseServer updatedLicenseServer) {
		// There is nothing to compare on the first save or when the new configuration is null.
		if (licenseServer == null || updatedLicenseServer == null)
			return;
		
		// Only a change of the RPM flag triggers a checkin; host, port or HTTPS changes do not.
		// The checkin is skipped while LicensingManager is not initialized.
		if (licenseServer.isRPMServer() != updatedLicenseServer.isRPMServer()) {
			LicensingManager licensingManager = LicensingManager.getDefault();
			if (licensingManager.isInitialized())
				licensingManager.checkinActiveLicenses();
		}
	}
	
	
	@Override
	public LicenseServer getLicenseServer() {
		return licenseServer;
	}
	
	
	@Override
	public URL getLicensingServerURL() {
		if (licenseServer != null) {
			return licenseServer.isRPMServer() ?
					formatServerUrl(licenseServer.getHostname(), licenseServer.getPort(), "/rpm.licensing") :
					formatServerUrl(licenseServer.getHostname(), licenseServer.getPort(), "/activation");
		}
		return null;
	}
	
	@Override
	public URL getBaseUrl() {
		if (licenseServer != null)
			return formatServerUrl(licenseServer.getHostname(), licenseServer.getPort(), "");
		return null;
	}
	
	private URL formatServerUrl(String host, int port, String path) {
		try {
			// The scheme comes from the held licenseServer, not from the arguments, so callers
			// must have checked that it is non-null.
			String uri = licenseServer.isUseHttps() ? "https" : "http";
			uri = String.format("%s://%s%s%s", uri, host, port == 0 ? "" : ":" + port, path);
			return new URL(uri);
		} catch (MalformedURLException e) {
			// A malformed URL makes the getters return null, the same as having no configuration.
			return null;
		}
	}
	
	/**
	 * Returns the given license store
	 * @return the ILicenseStore containing this configuration instance
	 */
	public ILicenseStore getLicenseStore() {
		return licenseStore;
	}
	
}
