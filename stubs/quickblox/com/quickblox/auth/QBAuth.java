/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.server.Backend;
import com.quickblox.users.model.QBUser;

import java.util.Date;

public class QBAuth {

    /** A session with no user: it can read, not create. */
    public static void createSession(QBEntityCallback<QBSession> callback) {
        open(null, callback);
    }

    /** A session signed in as that user; a wrong login or password is an error. */
    public static void createSession(QBUser user, QBEntityCallback<QBSession> callback) {
        QBUser known;
        synchronized (Backend.get()) {
            known = Backend.get().authenticate(user);
        }
        if (known == null) {
            Backend.answer(null, "Unauthorized", callback);
        } else {
            open(known, callback);
        }
    }

    private static void open(QBUser user, QBEntityCallback<QBSession> callback) {
        QBSession session;
        synchronized (Backend.get()) {
            Backend.get().currentUser = user;
            Backend.get().tokenExpiration = new Date(System.currentTimeMillis() + Backend.SESSION_LENGTH_MILLIS);
            session = new QBSession();
        }
        Backend.answer(session, null, callback);
    }
}
