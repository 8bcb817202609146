/*
 * Encrypts and decrypts per-feature license caches, and leaves the storage of the encrypted
 * strings and product-key cleanup to subclasses. A cache is serialized to JSON, encrypted with a
 * key derived from a hardware ID string and handed to writeCacheBytes; reading reverses this
 * through readCacheBytes. Reads derive the key from the hardware ID that LicensingUtils reports
 * now, while writes use the one recorded in the cache, so the two must be the same string for the
 * keys to match.
 */
package com.tallarix.licensing.store;

import com.tallarix.common.util.EncryptionUtils;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.licensing.common.LicensingUtils;
import com.tallarix.licensing.model.ProductKey;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for license store
 */
public abstract class AbstractLicenseStore implements ILicenseStore {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractLicenseStore.class);

	private static final byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	public CachedLicense readLicenseCache(long featureId) {

		try {
			String encryptedCache = readCacheBytes(featureId);
			HardwareID hardwareID = LicensingUtils.getHardwareID();
			// A missing cache or an unavailable hardware ID yields null, the same result as a
			// failed decryption.
			if (encryptedCache == null || hardwareID == null) {
				return null;
			}
			String cache = EncryptionUtils.getDecryptedString(encryptedCache,
					getCacheSecretKey(hardwareID.getIDString().toCharArray()));
			return new CachedLicense(JsonParserUtils.getDefault().jsonToMap(cache));

		} catch (GeneralSecurityException | IllegalArgumentException | RKException e) {

			// Decryption, JSON parsing and hardware ID errors are all reported as null, just like
			// an absent cache.
			LOG.error("Failed to read license cache for feature with id {}.", featureId);
			return null;
		}
	}

	@Override
	public void writeLicenseCache(CachedLicense cache) {
		if (cache == null) return;
		
		String cacheHardwareID = cache.getHardwareID();
		// Caches without a hardware ID or data are skipped silently, since neither a key nor a
		// payload can be built.
		if (cacheHardwareID == null || cache.getCacheData() == null) return; 
		
		String cacheData = JsonParserUtils.getDefault().serializeJSON(cache.getCacheData());
		long featureID = cache.getFeatureID();
		try {
			String encryptedCache = EncryptionUtils.encrypt(cacheData, getCacheSecretKey(cacheHardwareID.toCharArray()));
			writeCacheBytes(encryptedCache, featureID);
		} catch (GeneralSecurityException e) {
			// Encryption failed before writeCacheBytes ran, so any earlier cache for this feature
			// stays as it was.
			LOG.error("Failed to write license cache for feature with id {}", featureID);
		}		
	}

	public abstract void validateCaches();
	
	public abstract void loadCachedFeatures();
	
	/**
	 * Reads the license cache for the specified feature id
	 * 
	 * @param featureId
	 * @return
	 */
	protected abstract String readCacheBytes(long featureId);

	/**
	 * Writes the license cache bytes to the store
	 * 
	 * @param cacheBytes
	 * @param featureId
	 */
	protected abstract void writeCacheBytes(String cacheBytes, long featureId);
	
	public abstract void deleteProductKeyLicenseCache(ProductKey productKey);

	/**
	 * Generates a secret key from the given password (the hardware ID).
	 * 
	 * @param password
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	private SecretKeySpec getCacheSecretKey(char[] password) throws NoSuchAlgorithmException, InvalidKeySpecException {

		// Changing the iteration count or the key length derives a different key, so caches
		// written before the change could no longer be decrypted.
		final int iterationCount = 40000;
		final int keyLength = 256;
		return EncryptionUtils.createSecretKey(password, salt, iterationCount, keyLength);
	}

}
