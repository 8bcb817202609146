package com.tallarix.licensing.store;

import com.tallarix.licensing.model.LicenseServer;
import com.tallarix.licensing.model.ProductKey;

import java.util.List;

/**
 * Persistence for license caches, product keys and server configuration. Caches are written and
 * deleted per feature ID, so writing a cache for an ID already stored replaces the earlier one.
 */
public interface ILicenseStore {

	/**
	 * Reads the specified cache from the underlying store.
	 * 
	 * @param featureId
	 * @return
	 */
	public CachedLicense readLicenseCache(long featureId);

	/**
	 * Writes the given cache to the underlying store. If an existing cache is present, it is replaced
	 * 
	 * @param cache
	 */
	public void writeLicenseCache(CachedLicense cache);

	/**
	 * Deletes the specified cache from the underlying store.
	 * 
	 * @param featureId
	 */
	public void deleteLicenseCache(long featureId);

	/**
	 * Writes the given product keys to the store.
	 * 
	 * @param productKeys
	 */
	public void storeProductKeys(List<ProductKey> productKeys);

	/**
	 * Reads the product keys from the store
	 * 
	 * @return
	 */
	public List<ProductKey> readProductKeys();

	/**
	 * Writes the given server configuration to the store.
	 * 
	 * @param serverConfiguration
	 */
	public void storeServerConfiguration(LicenseServer serverConfiguration);

	/**
	 * Reads the server configuration from the store
	 * 
	 * @return
	 */
	public LicenseServer readServerConfiguration();

}
