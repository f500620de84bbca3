/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

/** Empty bodies, so that a caller overrides only what it needs. */
public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {
    @Override
    public void onSuccess(T result, Bundle params) {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(List<String> errors) {
    }
}
