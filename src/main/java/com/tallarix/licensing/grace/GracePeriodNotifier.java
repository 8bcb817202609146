package com.tallarix.licensing.grace;

import com.tallarix.licensing.model.LicenseServerState;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a collection of {@link IGracePeriodListener}s.
 * Notifies each listener with updates to the client's grace period,
 * and allows listeners to be added and removed from the collection.
 *
 */
public class GracePeriodNotifier {
	
	/** List holding collection of listeners */
	private final List<IGracePeriodListener> gracePeriodListeners;
	
	/**
	 * Creates an empty collection of listeners.
	 */
	public GracePeriodNotifier() {
		// Listeners must not be added or removed from inside update(). The notify loop iterates
		// this ArrayList directly and would throw ConcurrentModificationException.
		gracePeriodListeners = new ArrayList<>();
	}
	
	/**
	 * Adds the specified grace period listener to the collection.
	 * 
	 * @param gracePeriodListener    the grace period listener to add to the collection
	 */
	public void addGracePeriodListener(IGracePeriodListener gracePeriodListener) {
		// Duplicates are not rejected, so a listener added twice is notified twice.
		gracePeriodListeners.add(gracePeriodListener);
	}

	
	/**
	 * Notifies the collection of listeners about the given license server state.
	 * 
	 * @param licenseServerState    the license server state
	 */
	public void notifyGracePeriodListeners(LicenseServerState licenseServerState) {
		if (licenseServerState == null)
			return;
		
		// Listeners are called in insertion order on the caller's thread. An exception from one
		// listener stops the rest.
		for (IGracePeriodListener gracePeriodListener : gracePeriodListeners)
			gracePeriodListener.update(licenseServerState);
	}
	
	/**
	 * Removes all grace period listeners in collection.
	 */
	public void removeGracePeriodListeners() {
		gracePeriodListeners.clear();
	}
}
