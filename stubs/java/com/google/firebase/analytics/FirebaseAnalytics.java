// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): keeps what it is given; there is no server to send it to.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per process. Events and user properties are kept only while collection is
 * enabled (the default).
 */
public final class FirebaseAnalytics {
    public static class Event {
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String VALUE = "value";
        public static final String QUANTITY = "quantity";
        public static final String CURRENCY = "currency";
    }

    private static FirebaseAnalytics sInstance;

    private boolean mCollectionEnabled = true;
    private String mUserId;
    private final List<Pair<String, Bundle>> mEvents = new ArrayList<Pair<String, Bundle>>();
    private final Map<String, String> mUserProperties = new HashMap<String, String>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null)
            throw new NullPointerException("context");
        if (sInstance == null)
            sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Only null or empty names are refused here; Firebase also drops names over 40 characters
        // or not made of letters, digits and underscores.
        if (!mCollectionEnabled || name == null || name.isEmpty())
            return;
        mEvents.add(new Pair<String, Bundle>(name, params != null ? new Bundle(params) : new Bundle()));
    }

    public synchronized void setUserId(String id) {
        if (mCollectionEnabled)
            mUserId = id;
    }

    public synchronized void setUserProperty(String name, String value) {
        // Firebase also limits property names to 24 characters and values to 36; no length is
        // checked here.
        if (!mCollectionEnabled || name == null)
            return;
        // a null value clears the property
        if (value == null)
            mUserProperties.remove(name);
        else
            mUserProperties.put(name, value);
    }

    /** Read by tests: the state this stand-in keeps. */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<Pair<String, Bundle>>(mEvents);
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized Map<String, String> getUserProperties() {
        return new HashMap<String, String>(mUserProperties);
    }
}
