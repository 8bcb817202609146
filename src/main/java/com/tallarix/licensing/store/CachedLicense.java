/*
 * Wraps the decrypted map of one license cache. It reads the hardware ID, feature ID, timestamps
 * and product key string once, at construction, and isValid judges whether the map is complete and
 * matches this machine. The map reference is kept as given, so later changes to the map are not
 * reflected in the extracted fields.
 */
package com.tallarix.licensing.store;

import com.tallarix.common.util.MapUtils;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.licensing.common.LicensingUtils;

import java.util.Map;

public class CachedLicense {
	
	private Map<String, Object> cacheData;
	private String hardwareID;
	private long featureID;
	private String productKeyString;
	private long timestamp;
	private long lastActivationTime;
	
	private static final String[] cacheKeys = { 
			"hardwareId",
			"featureId",
			"timestamp",
			"lastActivationTime",
			"productKey" };
	
	public CachedLicense(Map<String, Object> cacheData) {
		this.cacheData = cacheData;
		initializeCacheData();
	}
	
	private void initializeCacheData() {
		// With a null map every field keeps its default (null strings and zero times), and isValid
		// later fails on the key check.
		if (cacheData == null) return;
		
		hardwareID = MapUtils.stringFromMap(cacheData, "hardwareId");
		featureID = MapUtils.longFromMap(cacheData, "featureId", 0L);
		timestamp = MapUtils.longFromMap(cacheData, "timestamp", 0L);
		lastActivationTime = MapUtils.longFromMap(cacheData, "lastActivationTime", 0L);
		productKeyString = MapUtils.stringFromMap(cacheData, "productKey",
				null);
	}
	
	public Map<String, Object> getCacheData() {
		return cacheData;
	}
	
	public String getHardwareID() {
		return hardwareID;
	}
	
	public long getFeatureID() {
		return featureID;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public long getLastActivationTime() {
		return lastActivationTime;
	}
	
	public String getProductKeyString() {
		return productKeyString;
	}
	
	/**
	 * Runs through validation on cache objects
	 * 1. Validate the cache data
	 * 2. Validate the Product Key
	 * 3. Validate the timestamps
	 * 4. Validate the Hardware ID
	 * 
	 * @return
	 */
	public boolean isValid() {
		// The checks run in order and stop at the first failure; an RKException from building or
		// checking the hardware ID counts as invalid.
		try {
			if (!validateCacheKeys() ||
				!validateProductKey() ||
				!validateTimeStamps() ||
				!LicensingUtils.isHardwareIDValid(new HardwareID(hardwareID))) {
				return false;
			}
		} catch (RKException e) {
			return false;
		}
		
		return true;
	}
	
	private boolean validateCacheKeys() {
		if (cacheData == null || cacheData.isEmpty()) {
			return false;
		}
		
		boolean isValid = false;
		// Every one of the five cacheKeys must be present; for example, a map lacking only
		// "productKey" fails.
		for (String key : cacheKeys) {
			isValid = cacheData.containsKey(key);
			if (!isValid) {
				return false;
			}
		}
		
		return isValid;
	}
	
	private boolean validateProductKey() {
		if (productKeyString == null) {
			return false;
		}
		
		// Only a string of exactly 17 characters passes, so lengths of 16 or 18 fail.
		if (productKeyString.length() == 17) {
			return true;
		}
		
		return false;
	}
	
	private boolean validateTimeStamps() {
		// Zero passes, and any negative value fails.
		if (lastActivationTime < 0 || timestamp < 0) {
			return false;
		}
		
		return true;
	}

}
