/*
 * Declares a single callback, onInitializationComplete, for signalling that initialization has
 * finished.
 */
package com.tallarix.licensing.activation;

public interface IActivationUtilsListener {

    void onInitializationComplete();
}
