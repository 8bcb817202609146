/*
 * Checked exception for a refused activation, carrying the server's reason in its message when one
 * is given.
 */
package com.tallarix.licensing.exceptions;

public class UnlicensedFeatureException extends Exception {
	private static final long serialVersionUID = -2731510147099038710L;
	
	public UnlicensedFeatureException(String message) {
		super(String.format("Licensing Server could not activate feature%s",
				message != null ? ": " + message : "."));
	}
	
	/**
	 * Uses only the first element, so a null or empty array yields the message that ends in a
	 * period.
	 */
	public UnlicensedFeatureException(String[] message) {
		this(message != null && message.length > 0 ? message[0] : null);
	}
}
