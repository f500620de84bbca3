/*
 * Stand-in for the QuickBlox Android SDK, which no registry here serves: only the members that
 * the app calls, doing the backend's work in this process's memory (see README.md).
 */
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public interface QBEntityCallback<T> {
    void onSuccess(T result, Bundle params);

    void onSuccess();

    void onError(List<String> errors);
}
