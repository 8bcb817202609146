// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core;

/**
 * The keys library's checked exception.
 */
public class RKException extends Exception {
    private static final long serialVersionUID = 1L;

    public RKException(String message) {
        super(message);
    }
}
