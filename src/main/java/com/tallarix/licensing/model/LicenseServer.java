package com.tallarix.licensing.model;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Connection settings for a license server. The URL scheme follows useHttps.
 */
public class LicenseServer {
	
	private String hostname;
	private int port;
	private boolean useHttps;
	private boolean isRPMServer;
	private boolean canEditActivationServer;
	
	public LicenseServer(String hostName, int port, boolean useHttps, boolean isRPMServer) {
		this(hostName, port, useHttps, isRPMServer, false);
	}
	
	public LicenseServer(String hostName, int port, boolean useHttps, boolean isRPMServer, boolean canEditActivationServer) {
		this.hostname = hostName;
		this.port = port;
		this.useHttps = useHttps;
		this.isRPMServer = isRPMServer;
		this.canEditActivationServer = canEditActivationServer;
	}

	/**
	 * @return the hostname
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * @param hostname the hostname to set
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the useHttps
	 */
	public boolean isUseHttps() {
		return useHttps;
	}

	/**
	 * @param useHttps the useHttps to set
	 */
	public void setUseHttps(boolean useHttps) {
		this.useHttps = useHttps;
	}

	/**
	 * @return the isRPMServer
	 */
	public boolean isRPMServer() {
		return isRPMServer;
	}

	/**
	 * @param isRPMServer the isRPMServer to set
	 */
	public void setRPMServer(boolean isRPMServer) {
		this.isRPMServer = isRPMServer;
	}

	/**
	 * Gets the base URL for the license server
	 * 
	 * @return
	 */
	public URL getBaseUrl() {
		// May return null when the hostname cannot form a valid URL.
		return formatServerUrl(getHostname(), getPort(), "");
	}

	/**
	 * Formats the URL for accessing an HTTP(s) server.
	 * 
	 * @param host 
	 * @param port
	 * @param serverPath
	 * @return the URL, or <code>null</code> if it is malformed
	 */
	public URL formatServerUrl(String host, int port, String serverPath) {
		try {

			String uri = (isUseHttps()) ? "https" : "http";
			uri = String.format("%s://%s%s%s", uri, host, (port == 0) ? "" : ":" + port, serverPath);
			return new URL(uri);

		} catch (MalformedURLException e) {

			// Malformed input is reported as null, not thrown, so callers must check the result.
			return null;
		}
	}

	/**
	 * @return the canEditActivationServer
	 */
	public boolean canEditActivationServer() {
		return canEditActivationServer;
	}

}
