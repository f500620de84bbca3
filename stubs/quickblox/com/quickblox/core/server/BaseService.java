/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.core.server;

import com.quickblox.core.exception.BaseServiceException;

import java.util.Date;

public class BaseService {
    private static final BaseService sBaseService = new BaseService();

    public static BaseService getBaseService() {
        return sBaseService;
    }

    public Date getTokenExpirationDate() throws BaseServiceException {
        synchronized (Backend.get()) {
            if (Backend.get().tokenExpiration == null) {
                throw new BaseServiceException("No session has been created");
            }
            return Backend.get().tokenExpiration;
        }
    }
}
