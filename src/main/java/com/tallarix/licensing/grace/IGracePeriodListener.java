package com.tallarix.licensing.grace;

import com.tallarix.licensing.model.LicenseServerState;

/**
 * Represents an individual update procedure for a license grace period listener.
 *
 */
public interface IGracePeriodListener {

	/**
	 * Receives an update of the license server state.
	 * 
	 * @param licenseServerState    the license server state
	 */
	void update(LicenseServerState licenseServerState);

}
