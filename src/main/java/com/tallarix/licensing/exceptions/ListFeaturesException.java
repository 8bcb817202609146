/*
 * Checked exception for a failed feature listing, naming the product key in its message.
 */
package com.tallarix.licensing.exceptions;

public class ListFeaturesException extends Exception {
	private static final long serialVersionUID = 3984659278625658780L;
	
	public ListFeaturesException(String productKey) {
		super("Failed to list features with product key: " + productKey);
	}
}
