/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.core.request;

import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Equality filters and one sort order for custom object queries. "_parent_id" filters on the
 * parent id, "created_at" orders by creation; any other name is a field of the object.
 */
public class QBRequestGetBuilder {
    private final List<String[]> mEquals = new ArrayList<String[]>();
    private String mSortField;
    private boolean mAscending;

    public QBRequestGetBuilder eq(String field, Object value) {
        mEquals.add(new String[]{field, String.valueOf(value)});
        return this;
    }

    public QBRequestGetBuilder sortAsc(String field) {
        mSortField = field;
        mAscending = true;
        return this;
    }

    public QBRequestGetBuilder sortDesc(String field) {
        mSortField = field;
        mAscending = false;
        return this;
    }

    public boolean matches(QBCustomObject object) {
        for (String[] condition : mEquals) {
            Object value = condition[0].equals("_parent_id") ? object.getParentId()
                    : object.getFields().get(condition[0]);
            if (value == null || !String.valueOf(value).equals(condition[1])) {
                return false;
            }
        }
        return true;
    }

    /** Objects are kept in creation order, so created_at orders them as they are or reversed. */
    public void order(List<QBCustomObject> objects) {
        if ("created_at".equals(mSortField) && !mAscending) {
            Collections.reverse(objects);
        }
    }
}
