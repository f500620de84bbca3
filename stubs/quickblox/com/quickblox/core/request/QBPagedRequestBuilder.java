/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.core.request;

/** Paging of user look-ups; the stand-in returns every match on one page. */
public class QBPagedRequestBuilder {
}
