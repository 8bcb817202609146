/*
 * Checked exception for a failed feature activation, naming both the feature ID and the server URL
 * in its message.
 */
package com.tallarix.licensing.exceptions;

public class ActivationFailureException extends Exception {
	private static final long serialVersionUID = 3084349011339012314L;
	
	public ActivationFailureException(String featureID, String serverURL) {
		super(String.format("Failed to activate feature with id %s on server %s", featureID, serverURL));
	}
}
