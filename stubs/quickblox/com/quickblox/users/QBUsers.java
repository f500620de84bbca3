/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.users;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.Backend;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class QBUsers {

    /** Registers the user under a new id; a login already taken is an error. */
    public static void signUp(QBUser user, QBEntityCallback<QBUser> callback) {
        QBUser created = null;
        synchronized (Backend.get()) {
            if (Backend.get().findUser(user.getLogin()) == null) {
                created = new QBUser(user.getLogin(), user.getPassword());
                created.setFullName(user.getFullName());
                created.setEmail(user.getEmail());
                created.setId(Backend.get().users.size() + 1);
                Backend.get().users.add(created);
            }
        }
        Backend.answer(created, "login has already been taken", callback);
    }

    /** Makes the user the session's current one; a wrong login or password is an error. */
    public static void signIn(QBUser user, QBEntityCallback<QBUser> callback) {
        QBUser known;
        synchronized (Backend.get()) {
            known = Backend.get().authenticate(user);
            if (known != null) {
                Backend.get().currentUser = known;
            }
        }
        Backend.answer(known, "Unauthorized", callback);
    }

    public static void getUser(int id, QBEntityCallback<QBUser> callback) {
        QBUser found = null;
        synchronized (Backend.get()) {
            for (QBUser user : Backend.get().users) {
                if (user.getId() == id) {
                    found = user;
                }
            }
        }
        Backend.answer(found, "Entity you are looking for was not found", callback);
    }

    /** Blocking: the users whose ids are given, each once. */
    public static ArrayList<QBUser> getUsersByIDs(Collection<Integer> ids,
            QBPagedRequestBuilder requestBuilder, Bundle params) throws QBResponseException {
        ArrayList<QBUser> found = new ArrayList<QBUser>();
        synchronized (Backend.get()) {
            if (!Backend.get().hasSession()) {
                throw new QBResponseException("Token is required");
            }
            for (QBUser user : Backend.get().users) {
                if (ids.contains(user.getId())) {
                    found.add(user);
                }
            }
        }
        return found;
    }
}
