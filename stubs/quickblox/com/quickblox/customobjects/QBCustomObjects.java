/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.customobjects;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Backend;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class QBCustomObjects {

    /**
     * Stores a copy with a new id, its creation time and the signed-in user's id. With no
     * signed-in user it is refused.
     */
    public static void createObject(QBCustomObject object, final QBEntityCallback<QBCustomObject> callback) {
        final QBCustomObject created;
        synchronized (Backend.get()) {
            Backend backend = Backend.get();
            if (!backend.hasSession() || backend.currentUser == null) {
                created = null;
            } else {
                created = new QBCustomObject();
                created.setClassName(object.getClassName());
                created.setParentId(object.getParentId());
                created.setFields(new HashMap<String, Object>(object.getFields()));
                created.setCustomObjectId(String.format("%024x", backend.objects.size() + 1));
                created.setUserId(backend.currentUser.getId());
                created.setCreatedAt(new Date());
                backend.objects.add(created);
            }
        }
        Backend.deliver(new Runnable() {
            @Override
            public void run() {
                if (created != null) {
                    callback.onSuccess(created, new Bundle());
                } else {
                    callback.onError(Collections.singletonList("Forbidden. Need user."));
                }
            }
        });
    }

    public static void getObjects(String className, QBRequestGetBuilder builder,
            final QBEntityCallback<ArrayList<QBCustomObject>> callback) {
        final ArrayList<QBCustomObject> found = find(className, builder);
        Backend.deliver(new Runnable() {
            @Override
            public void run() {
                if (found != null) {
                    callback.onSuccess(found, new Bundle());
                } else {
                    callback.onError(Collections.singletonList("Token is required"));
                }
            }
        });
    }

    public static void countObjects(String className, QBRequestGetBuilder builder,
            final QBEntityCallback<Integer> callback) {
        final ArrayList<QBCustomObject> found = find(className, builder);
        Backend.deliver(new Runnable() {
            @Override
            public void run() {
                if (found != null) {
                    callback.onSuccess(found.size(), new Bundle());
                } else {
                    callback.onError(Collections.singletonList("Token is required"));
                }
            }
        });
    }

    /** The matching objects of the class in the builder's order, or null without a session. */
    private static ArrayList<QBCustomObject> find(String className, QBRequestGetBuilder builder) {
        ArrayList<QBCustomObject> found = new ArrayList<QBCustomObject>();
        synchronized (Backend.get()) {
            if (!Backend.get().hasSession()) {
                return null;
            }
            for (QBCustomObject object : Backend.get().objects) {
                if (object.getClassName().equals(className) && builder.matches(object)) {
                    found.add(object);
                }
            }
        }
        builder.order(found);
        return found;
    }
}
