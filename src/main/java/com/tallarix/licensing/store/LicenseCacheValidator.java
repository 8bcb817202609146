package com.tallarix.licensing.store;

import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.activation.CacheManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Decides whether a stored license cache may be used, and deletes those that may not.
 */
public class LicenseCacheValidator {

	/**
	 * The maximum age of a cache, measured from its timestamp.
	 */
	private static final long MAX_CACHE_AGE= TimeUnit.DAYS.toMillis(7);
	
	/**
	 * The amount of time (5 min) between the stored cache time and current time. If the time difference is long, it
	 * may suggest the system time has been tempered with
	 */
	public static final long TEMPERED_TIME_CHECK = 5 * 60 * 1000;
	
	/**
	 * Checks if the current cache for the feature is valid or not.
	 * 
	 * @param featureID
	 * @return
	 */
	public boolean isLicenseCacheValid(long featureID) {
		ActivationUtils activationUtils = ActivationUtils.getInstance();
		// Without initialised activation support, no cache is treated as valid.
		if (!activationUtils.isInitialized()) {
			return false;
		}
		
		CacheManager cacheManager = activationUtils.getCacheManager();
		if (cacheManager == null) {
			return false;
		}

		CachedLicense cachedLicense = cacheManager.getCache(featureID);
		if (cachedLicense == null) {
			return false;
		}

		return isLicenseCacheValid(cachedLicense);
	}

	/**
	 * Validates the given cache based on the following rules:
	 * 1. The cache timestamp is not expired
	 * 2. The cache data itself is valid, including its hardware ID
	 * 3. The last activation time is not more than a few minutes in the future, which would indicate an invalid
	 *    system time
	 * 
	 * @param cachedLicense
	 * @return <code>true</code> if the cache is valid
	 */
	public boolean isLicenseCacheValid(CachedLicense cachedLicense) {
		if (cachedLicense == null) {
			return false;
		}
		
		// The age check runs first, and a cache must pass all three checks.
		if (!validateCacheAge(cachedLicense) || !cachedLicense.isValid() ||
			isCurrentTimeBeforeStoredCacheTime(cachedLicense)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Validates all the caches in the given list. Invalid caches are deleted.
	 * 
	 * @param cacheList
	 */
	public void validateAllCaches(List<CachedLicense> cacheList) {
		// If activation support is not initialised, nothing is checked or deleted.
		ActivationUtils activationUtils = ActivationUtils.getInstance();
		if (!activationUtils.isInitialized()) {
			return;
		}
		
		for (CachedLicense cachedLicense : cacheList) {
			if (cachedLicense == null) {
				continue;
			}
			
			boolean isCacheValid = isLicenseCacheValid(cachedLicense);
			if (!isCacheValid) {
				// Every invalid cache is deleted, including one that has only passed its seven-day
				// age.
				activationUtils.deleteLicenseCache(cachedLicense.getFeatureID());
			}
		}
	}
	
	/**
	 * Gets the time difference between the last time the cache was active, and the current system time to check the
	 * system time is correct and has not been tampered with by system clock.
	 * 
	 * @param cachedLicense
	 * @return
	 */
	private boolean isCurrentTimeBeforeStoredCacheTime(CachedLicense cachedLicense) {
		if (cachedLicense == null) {
			return true;
		}
		
		// Positive when the stored activation time lies ahead of the clock. Activation at now + 6
		// min gives 360,000 ms, above the 300,000 ms limit, so the cache is rejected. Up to 5
		// minutes ahead is tolerated.
		long timeSpentAfterActivation = cachedLicense.getLastActivationTime() - System.currentTimeMillis();
		if (timeSpentAfterActivation > TEMPERED_TIME_CHECK) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Validates the cache age. The cache age is the difference between the current time and the cache timestamp.
	 * 
	 * @param cache
	 * @return
	 */
	private boolean validateCacheAge(CachedLicense cache) {

		if (cache == null) {
			return false;
		}

		long currentTime = System.currentTimeMillis();
		long timestamp = cache.getTimestamp();
		long age = currentTime - timestamp;
		// The age must be strictly under 7 days (604,800,000 ms), so a cache exactly 7 days old is
		// rejected.
		if (age < MAX_CACHE_AGE) {
			return true;
		}

		return false;
	}

}
