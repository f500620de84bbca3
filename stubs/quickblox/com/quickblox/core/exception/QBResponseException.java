/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.core.exception;

public class QBResponseException extends Exception {
    public QBResponseException(String message) {
        super(message);
    }
}
