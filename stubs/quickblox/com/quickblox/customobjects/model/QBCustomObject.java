/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.customobjects.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class QBCustomObject {
    private String mClassName;
    private String mParentId;
    private HashMap<String, Object> mFields = new HashMap<String, Object>();
    private String mCustomObjectId;
    private Integer mUserId;
    private Date mCreatedAt;

    public String getClassName() {
        return mClassName;
    }

    public void setClassName(String className) {
        mClassName = className;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public HashMap<String, Object> getFields() {
        return mFields;
    }

    public void setFields(HashMap<String, Object> fields) {
        mFields = fields;
    }

    public String getCustomObjectId() {
        return mCustomObjectId;
    }

    public void setCustomObjectId(String customObjectId) {
        mCustomObjectId = customObjectId;
    }

    public Integer getUserId() {
        return mUserId;
    }

    public void setUserId(Integer userId) {
        mUserId = userId;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    /** The creation time as text. */
    public String getFCreatedAt() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(mCreatedAt);
    }
}
