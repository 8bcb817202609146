/*
 * Checked exception for a failed deactivation, carrying the server's reason in its message when
 * one is given.
 */
package com.tallarix.licensing.exceptions;

public class DeactivationFailureException extends Exception {
	private static final long serialVersionUID = 3084349011339012314L;
	
	public DeactivationFailureException(String message) {
		super(String.format("Licensing Server could not deactivate feature%s",
				message != null ? ": " + message : "."));
	}
	
	public DeactivationFailureException(String[] message) {
		// Uses only the first element, so a null or empty array yields the message that ends in a
		// period.
		this(message != null && message.length > 0 ? message[0] : null);
	}
}
