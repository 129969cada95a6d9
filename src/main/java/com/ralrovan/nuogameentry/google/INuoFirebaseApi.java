/*
 * Declares the analytics calls the game makes: configuring collection, logging named events and
 * purchases, and setting, set-once and incrementing user properties in string, int and float
 * forms. In NuoFirebaseApiImpl, firebaseConfigure has to come first, because it creates the
 * analytics instance and stores the activity that the event and property methods use.
 */
package com.ralrovan.nuogameentry.google;

import android.app.Activity;

import org.json.JSONObject;

public interface INuoFirebaseApi {
    void firebaseConfigure(Activity activity);
    void firebaseDisable();
    void customEvent(final String eventName, final JSONObject args);

    void trackPurchaseEvent(final String productID, final float unitPrice, final int quantity);
    void setUserID(final String userId);
    void setUserProperties(final JSONObject propertiesJSON, final boolean shouldSetOnce);
    void setUserProperty(final String propertyName, final String value);
    void setUserProperty(final String propertyName, final int value);
    void setUserProperty(final String propertyName, final float value);
    void setOnceUserProperty(final String propertyName, final String value);
    void setOnceUserProperty(final String propertyName, final int value);
    void setOnceUserProperty(final String propertyName, final float value);
    void incrementUserProperty(final String propertyName, final int delta);
    void incrementUserProperty(final String propertyName, final float delta);
}
