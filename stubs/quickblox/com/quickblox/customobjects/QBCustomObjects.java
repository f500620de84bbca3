/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.customobjects;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Backend;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class QBCustomObjects {

    /**
     * Stores a copy with a new id, its creation time and the signed-in user's id. With no
     * signed-in user it is refused.
     */
    public static void createObject(QBCustomObject object, QBEntityCallback<QBCustomObject> callback) {
        QBCustomObject created;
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
        Backend.answer(created, "Forbidden. Need user.", callback);
    }

    public static void getObjects(String className, QBRequestGetBuilder builder,
            QBEntityCallback<ArrayList<QBCustomObject>> callback) {
        Backend.answer(find(className, builder), "Token is required", callback);
    }

    public static void countObjects(String className, QBRequestGetBuilder builder,
            QBEntityCallback<Integer> callback) {
        ArrayList<QBCustomObject> found = find(className, builder);
        Backend.answer(found == null ? null : found.size(), "Token is required", callback);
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
