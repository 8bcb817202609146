package com.tallarix.licensing.model;

import com.tallarix.common.util.MapUtils;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyExpiryDate;
import com.tallarix.licensing.common.LicensingConstants;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one licensed feature. Its identity is the featureID fixed at construction, and its setters
 * are package-private, so updates come through setFeatureDetails or same-package code.
 */
public class Feature {
	
	private static final Logger LOG = LoggerFactory.getLogger(Feature.class);
	
	private int number;
	private Date purchaseDate;
	private String description;
	private boolean purchased;
	private int currentActivations;
	private String licensedToDepartment;
	private String customerID;
	private long featureID;
	private String licensedTo;
	private String name;
	private String licenseKey;
	private HardwareID hardwareID;
	
	public Feature(long featureID) {
		this.featureID = featureID;
	}

	/**
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * @param number the number to set
	 */
	void setNumber(int number) {
		this.number = number;
	}

	/**
	 * @return the purchaseDate
	 */
	public Date getPurchaseDate() {
		return purchaseDate;
	}

	/**
	 * @param purchaseDate the purchaseDate to set
	 */
	void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the purchased
	 */
	public boolean isPurchased() {
		return purchased;
	}

	/**
	 * @param purchased the purchased to set
	 */
	void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	/**
	 * @return the currentActivations
	 */
	public int getCurrentActivations() {
		return currentActivations;
	}

	/**
	 * @param currentActivations the currentActivations to set
	 */
	void setCurrentActivations(int currentActivations) {
		this.currentActivations = currentActivations;
	}

	/**
	 * @return the licensedToDepartment
	 */
	public String getLicensedToDepartment() {
		return licensedToDepartment;
	}

	/**
	 * @param licensedToDepartment the licensedToDepartment to set
	 */
	void setLicensedToDepartment(String licensedToDepartment) {
		this.licensedToDepartment = licensedToDepartment;
	}

	/**
	 * @return the customerID
	 */
	public String getCustomerID() {
		return customerID;
	}

	/**
	 * @param customerID the customerID to set
	 */
	void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	/**
	 * @return the featureID
	 */
	public long getFeatureID() {
		return featureID;
	}

	/**
	 * @return the licensedTo
	 */
	public String getLicensedTo() {
		return licensedTo;
	}

	/**
	 * @param licensedTo the licensedTo to set
	 */
	void setLicensedTo(String licensedTo) {
		this.licensedTo = licensedTo;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the licenseKey
	 */
	public String getLicenseKey() {
		return licenseKey;
	}
	
	/**
	 * @param licenseKey the licenseKey to set
	 */
	void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
	
	/**
	 * @return the hardwareID
	 */
	private HardwareID getHardwareID() {
		return hardwareID;
	}
	
	/**
	 * @param hardwareID the hardwareID to set
	 */
	public void setHardwareID(HardwareID hardwareID) {
		this.hardwareID = hardwareID;
	}

	/**
	 * Sets the fields from the map. Only updates the feature if the map describes the same feature id.
	 * 
	 * @param detailsMap
	 */
	public synchronized void setFeatureDetails(Map<String, Object> detailsMap) {
		setFeatureDetails(detailsMap, false);
	}
	
	/**
	 * Sets the fields from the map. Most fields not present in the map keep their current value. Only updates the
	 * feature if the map describes the same feature id.
	 * 
	 * @param detailsMap
	 * @param overrideLicenseFeature
	 */
	public synchronized void setFeatureDetails(Map<String, Object> detailsMap, boolean overrideLicenseFeature) {

		// A map without "featureId" yields 0, so it only updates a feature whose ID is 0. Any
		// mismatch leaves every field untouched.
		long featureId = MapUtils.longFromMap(detailsMap, "featureId", 0L);
		if (featureId != featureID) {
			return;
		}
		// Absent keys fall back to the current getter value, so a partial map updates only the
		// fields it names.
		setNumber(MapUtils.intFromMap(detailsMap, "number", getNumber()));
		setPurchased(MapUtils.booleanFromMap(detailsMap, "purchased",
				isPurchased()));
		setDescription(MapUtils.stringFromMap(detailsMap, "Description",
				getDescription()));
		setCustomerID(MapUtils.stringFromMap(detailsMap, "customerId",
				getCustomerID()));
		// Unlike the neighbouring fields, a missing "currentActivations" resets the count to 0
		// instead of keeping it.
		setCurrentActivations(
				MapUtils.intFromMap(detailsMap, "currentActivations", 0));
		setName(MapUtils.stringFromMap(detailsMap, "Name", getName()));
		setLicensedToDepartment(MapUtils.stringFromMap(detailsMap,
				"licensedToDepartment", getLicensedToDepartment()));
		setLicensedTo(MapUtils.stringFromMap(detailsMap, "licensedTo",
				getLicensedTo()));
		setLicenseKey(MapUtils.stringFromMap(detailsMap, "licenseKey", getLicenseKey()));
		
		// The purchase date is always reconverted, and a missing key passes 0 rather than keeping
		// the old date. If conversion throws, the previous date stays and only an error is logged.
		try {
			setPurchaseDate(KeyExpiryDate.convertToDate(
					MapUtils.intFromMap(detailsMap, "purchaseDate", 0)));
		} catch (RKException e) {
			LOG.error("Error parsing feature purchase date.");
		}
	}
	
	public Map<String, Object> getFeatureDetails(String[] keys) {
		// LinkedHashMap keeps entries in the order of the requested keys.
		Map<String, Object> detailsMap = new LinkedHashMap<String, Object>();
		// Unknown keys are skipped without error, and a repeated key just rewrites the same entry.
		for (String key : keys) {
			populateFeatureField(detailsMap, key);
		}
		
		return detailsMap;
	}
	
	public Map<String, Object> getFeatureDetails() {
		return getFeatureDetails(LicensingConstants.ACTIVATION_FEATURE_DETAILS_KEYS);
	}
	
	/**
	 * Writes one field under its own key name. Key names are case-sensitive and match those read
	 * by setFeatureDetails, so "Description" and "Name" stay capitalised.
	 */
	private void populateFeatureField(Map<String, Object> detailsMap, String key) {
		switch(key) {
			case "number":
				detailsMap.put("number", getNumber());
				break;
			case "purchased":
				detailsMap.put("purchased", isPurchased());
				break;
			case "Description":
				detailsMap.put("Description", getDescription());
				break;
			case "customerId":
				detailsMap.put("customerId", getCustomerID());
				break;
			case "currentActivations":
				// Emitted as a String, whereas "number" stays an Integer, so consumers must expect
				// both types.
				detailsMap.put("currentActivations",
						Integer.toString(getCurrentActivations()));
				break;
			case "Name":
				detailsMap.put("Name", getName());
				break;
			case "licensedToDepartment":
				detailsMap.put("licensedToDepartment", getLicensedToDepartment());
				break;
			case "licensedTo":
				detailsMap.put("licensedTo", getLicensedTo());
				break;
			case "purchaseDate":
				detailsMap.put("purchaseDate", getPurchaseDate());
				break;
			case "featureId":
				// Boxed as a Long; setFeatureDetails reads the same key back as a long.
				detailsMap.put("featureId", getFeatureID());
				break;
			case "licenseKey":
				detailsMap.put("licenseKey", getLicenseKey());
				break;
			// Omitted entirely, not mapped to null, when no hardware ID has been set.
			case "hardwareId":
				HardwareID featureHardwareID = getHardwareID();
				if (featureHardwareID != null) {
					detailsMap.put("hardwareId", featureHardwareID.getIDString());
				}
				break;
		}
	}
}
