/*
 * Checked exception naming the server URL that could not be reached; a null URL appears as null.
 */
package com.tallarix.licensing.exceptions;

public class UnreachableServerException extends Exception {
	private static final long serialVersionUID = -8431217339533577311L;
	
	public UnreachableServerException(String serverURL) {
		super("Failed to reach server at " + serverURL);
	}
}
