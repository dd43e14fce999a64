/*
 * Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException, which no registry serves.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
