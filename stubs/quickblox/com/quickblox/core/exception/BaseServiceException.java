/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.core.exception;

public class BaseServiceException extends Exception {
    public BaseServiceException(String message) {
        super(message);
    }
}
