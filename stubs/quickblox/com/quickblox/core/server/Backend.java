/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.core.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The backend's state: its users, the session (its expiry and signed-in user) and the custom
 * objects of each class, in creation order. Not part of the SDK.
 */
public final class Backend {
    public static final long SESSION_LENGTH_MILLIS = 2 * 60 * 60 * 1000L;

    private static Backend sInstance = new Backend();

    public final List<QBUser> users = new ArrayList<QBUser>();
    public final List<QBCustomObject> objects = new ArrayList<QBCustomObject>();
    public Date tokenExpiration;
    public QBUser currentUser;

    public static Backend get() {
        return sInstance;
    }

    public QBUser findUser(String login) {
        for (QBUser user : users) {
            if (user.getLogin().equals(login)) {
                return user;
            }
        }
        return null;
    }

    /** The stored user with that login and password, or null. */
    public QBUser authenticate(QBUser credentials) {
        QBUser user = findUser(credentials.getLogin());
        return user != null && user.getPassword().equals(credentials.getPassword()) ? user : null;
    }

    public boolean hasSession() {
        return tokenExpiration != null && !new Date().after(tokenExpiration);
    }

    /**
     * Answers the result, or the error where there is none, later: through the calling thread's
     * Looper (the main one if it has none).
     */
    public static <T> void answer(final T result, final String error, final QBEntityCallback<T> callback) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onSuccess(result, new Bundle());
                } else {
                    callback.onError(Collections.singletonList(error));
                }
            }
        });
    }
}
