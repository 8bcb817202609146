package com.tallarix.licensing.grace;

import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.licensing.License;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.activation.CacheManager;
import com.tallarix.licensing.model.LicenseServerState;
import com.tallarix.licensing.store.LicenseCacheValidator;

import java.util.concurrent.TimeUnit;

/**
 * Represents the grace period of every client license.
 * The client license is available for a very limited time.
 * The license becomes restricted again after the grace period
 * is exceeded.
 * Class encapsulates the logic for maintaining and updating
 * the state of the license grace period.
 *
 */
public class GracePeriodManager {
	/**
	 * Grace lasts at most seven days, counted from the cached last activation time.
	 */
	private static final long MAX_GRACE_PERIOD_DURATION = TimeUnit.DAYS.toMillis(7);
	
	/** Notifies listeners of changes in license server state */
	private GracePeriodNotifier gracePeriodNotifier;
	
	/** Validates license cache. */
	private LicenseCacheValidator licenseCacheValidator;
	
	public GracePeriodManager() {
		this.licenseCacheValidator = new LicenseCacheValidator();
		gracePeriodNotifier = new GracePeriodNotifier();
	}

	/**
	 * Sets the last activation time to the current time to reflect the reactivation.
	 * Updating activation time reflects the new time
	 * from which the cache timeout countdown will be enforced.
	 * 
	 * @param license    the client license
	 */
	public void updateLastActivationTime(License license) {
		if (license == null)
			return;
		
		long licenseLastActivationTime = license.getLastActivationTime();
		long updatedLastActivationTime = System.currentTimeMillis();

		// The stored time only moves forward, so setting the system clock back never moves it
		// backwards.
		if (licenseLastActivationTime < updatedLastActivationTime)
			license.setLastActivationTime(updatedLastActivationTime);
	}
	
	/**
	 * Confirms the license cache is valid and the grace period hasn't been exceeded.
	 * Deletes the license cache otherwise.
	 * 
	 * @param license    the client license
	 * @return a grace period response, or the default no-license response
	 */
	public RKResponse validateLicenseGracePeriod(License license) {
		// Without an initialized ActivationUtils and a CacheManager there is no cache to check, so
		// no license is granted.
		ActivationUtils activationUtils = ActivationUtils.getInstance();	//must be initialized to work
		if (license == null || !activationUtils.isInitialized()) 	//not initialized
			return RKResponse.getDefaultNoLicense();
		
		CacheManager cacheManager = activationUtils.getCacheManager();
		if (cacheManager == null)
			return RKResponse.getDefaultNoLicense();

		long featureID = license.getFeatureID();
		long gracePeriodRemainingTime = getGracePeriodRemainingTime(featureID);

		// Both a valid cache and a positive remaining time are required. A remaining time of zero
		// or less counts as expired.
		if (licenseCacheValidator.isLicenseCacheValid(featureID) && gracePeriodRemainingTime > 0) {
			license.setInGracePeriod(true);
			license.setRemainingGracePeriodTime(gracePeriodRemainingTime);
			// Takes the activation time from the cache, the same value the remaining time was
			// computed from.
			license.setLastActivationTime(cacheManager.getCacheLastActivationTime(featureID));
			return new RKResponse(1, 20);
		}

		// An invalid or expired cache is deleted before no license is reported.
		cacheManager.deleteLicenseCache(featureID);
		return RKResponse.getDefaultNoLicense();
	}
	
	/**
	 * Subtracts the time elapsed since the cached last activation time
	 * from the max grace period duration to obtain the remaining period. For example,
	 * if the max grace period duration is one week and the grace period already passed is two days,
	 * then the remaining grace period time would be 5 days.
	 * 
	 * @param featureID    the feature ID
	 * @return the remaining period to reflect how much time is left of the grace period
	 */
	public long getGracePeriodRemainingTime(long featureID) {
		ActivationUtils activationUtils = ActivationUtils.getInstance();
		// A result of zero means no grace is left, so validateLicenseGracePeriod refuses the
		// license.
		if (!activationUtils.isInitialized())
			return 0;
		
		CacheManager cacheManager = activationUtils.getCacheManager();
		if (cacheManager == null)
			return 0;

		long lastActivationTime = cacheManager.getCacheLastActivationTime(featureID);
		long timeSpentInGracePeriod = System.currentTimeMillis() - lastActivationTime;

		// The result turns negative once more than seven days have passed. For example, 2 days
		// elapsed leaves 5 days (432,000,000 ms), and 9 days elapsed gives minus 2 days.
		return MAX_GRACE_PERIOD_DURATION - timeSpentInGracePeriod;
	}
	
	/**
	 * Notifies the collection of {@link IGracePeriodListener}s about the given license server state. 
	 * 
	 * @param licenseServerState    the license server state
	 */
	public void updateGracePeriodNotification(LicenseServerState licenseServerState) {
		if (licenseServerState == null)
			return;
		
		gracePeriodNotifier.notifyGracePeriodListeners(licenseServerState);
	}
	
	/**
	 * @return {@link GracePeriodNotifier}
	 */
	public GracePeriodNotifier getGracePeriodNotifier() {
		return gracePeriodNotifier;
	}
	
	/**
	 * @return the license cache validator
	 */
	public LicenseCacheValidator getLicenseCacheValidator() {
		return licenseCacheValidator;
	}
	
	/**
	 * Sets the license cache validator.
	 * 
	 * @param licenseCacheValidator    the license cache validator.
	 */
	protected void setLicenseCacheValidator(LicenseCacheValidator licenseCacheValidator) {
		this.licenseCacheValidator = licenseCacheValidator;
	}
}
