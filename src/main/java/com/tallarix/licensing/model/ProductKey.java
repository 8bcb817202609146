/*
 * Groups the features unlocked by one product key string, holding at most one Feature per feature
 * ID, with a flag marking the key as being removed.
 */
package com.tallarix.licensing.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductKey {
	
	/**
	 * Keyed by Feature.getFeatureID(), so adding a feature whose ID is already present replaces
	 * the earlier one.
	 */
	private final Map<Long, Feature> features;
	private String key;
	private boolean isBeingRemoved;
	
	public ProductKey(String key) {
		this.features = new HashMap<>();
		this.key = key;
		isBeingRemoved = false;
	}
	
	public String getKey() {
		return key;
	}
	
	public boolean isFeatureIDPresent(long featureID) {
		return features.containsKey(featureID);
	}
	
	public void addFeature(Feature feature) {
		if (feature == null) return;
		
		features.put(feature.getFeatureID(), feature);
	}
	
	public Feature getFeature(long featureID) {
		return features.get(featureID);
	}
	
	public List<Feature> getFeatures() {
		// Returns a new list in the map's unspecified order, so changes to the list leave this
		// key's features untouched.
		return new ArrayList<Feature>(features.values());
	}
	
	/**
	 * Two product keys are equal when their key strings match, whatever features they hold.
	 */
	@Override
	public boolean equals(Object productKey) {
		if (productKey instanceof ProductKey) {
			return key.equals(((ProductKey)productKey).getKey());
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return key.hashCode();
	}
	
	public synchronized boolean isBeingRemoved() {
		return isBeingRemoved;
	}
	
	public synchronized void setBeingRemoved(boolean isBeingRemoved) {
		this.isBeingRemoved = isBeingRemoved;
	}
	
	public synchronized void removeFeature(long featureID) {
		features.remove(featureID);
	}

}
