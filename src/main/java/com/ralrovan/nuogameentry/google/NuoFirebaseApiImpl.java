/*
 * Sends game analytics to Firebase Analytics and keeps a local copy of user properties so they can
 * be incremented. firebaseConfigure creates the analytics instance and records the activity, and
 * the event and property methods use one or both, so it has to run before them. Events given as
 * JSON are flattened by jsonToBundle into a Bundle of string values, and each purchase is logged
 * as three separate events. Every user property write goes through putUserProperty, which saves to
 * a preferences file and to Firebase; the increment methods read the saved value back, add the
 * delta and write the sum.
 */
package com.ralrovan.nuogameentry.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrovan.nuogameentry.NuoLog;

import java.util.Currency;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NuoFirebaseApiImpl implements INuoFirebaseApi {
    private static final boolean LOG_ENABLED = false;
    /**
     * Name of the private preferences file that holds the last value written for each user
     * property.
     */
    private static final String USER_PROPERTIES = "NuoFirebaseUserProperties";

    /**
     * Static, so all instances share it; it is set only by firebaseConfigure and is used to reach
     * the preferences file.
     */
    private static Activity sActivity;

    /**
     * Set by the first firebaseConfigure; later calls return at once and keep the first activity
     * and analytics instance.
     */
    private boolean mFirebaseIsRunning = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void firebaseConfigure(final Activity activity) {
        if (mFirebaseIsRunning) {
            return;
        }

        mFirebaseIsRunning = true;
        sActivity = activity;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    @Override
    public void firebaseDisable() {
        if (!mFirebaseIsRunning) {
            return;
        }
    }

    @Override
    public void customEvent(final String eventName, final JSONObject args) {
        // The whole argument object is converted before logging, so one bad value drops the entire
        // event: on JSONException nothing is logged and only a warning is written.
        try {
            mFirebaseAnalytics.logEvent(eventName, jsonToBundle(args));
        } catch (JSONException e) {
            NuoLog.log_warning("NuoFirebase", "JSONException: Cannot convert JSON to bundle.");
        }
    }

    @Override
    public void trackPurchaseEvent(final String productID, final float unitPrice, final int quantity) {
        Bundle bundle;

        // The same purchase is logged three times, under different event names and parameter sets,
        // each in a fresh Bundle.
        bundle = new Bundle();
        bundle.putString("skuName", productID);
        bundle.putFloat("price", unitPrice);
        bundle.putInt("quantity", quantity);
        mFirebaseAnalytics.logEvent("inapp_purchase", bundle);

        bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productID);
        // value is the line total, computed in float and widened to double: quantity 2 at
        // unitPrice 1.5 gives 3.0.
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, (quantity * unitPrice));
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

        // Every iap_purchase event reports the currency as USD, and amount repeats the same
        // quantity times unitPrice total.
        Currency currency = Currency.getInstance("USD");
        bundle = new Bundle();
        bundle.putString("platform", "android");
        bundle.putString("iap_bundle_id", productID);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency.getCurrencyCode());
        bundle.putDouble("amount", (quantity * unitPrice));
        mFirebaseAnalytics.logEvent("iap_purchase", bundle);
    }

    @Override
    public void setUserID(final String userId) {
        mFirebaseAnalytics.setUserId(userId);
    }

    @Override
    public void setUserProperties(final JSONObject propertiesJSON, final boolean shouldSetOnce) {
        // Each key is written on its own through putUserProperty using the value's toString text,
        // so {"level":3} stores "3" under level; a key that fails is logged and the loop goes on
        // with the rest.
        Iterator<String> keys = propertiesJSON.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                putUserProperty(key, propertiesJSON.get(key).toString());
            } catch (JSONException e) {
                NuoLog.log_warning("NuoFirebase", "Cannot convert map of arguments to JSON object.");
            }
        }
    }

    @Override
    public void setUserProperty(final String propertyName, final String value) {
        putUserProperty(propertyName, value);
    }

    @Override
    public void setUserProperty(final String propertyName, final int value) {
        putUserProperty(propertyName, Integer.toString(value));
    }

    @Override
    public void setUserProperty(final String propertyName, final float value) {
        putUserProperty(propertyName, Float.toString(value));
    }

    @Override
    public void setOnceUserProperty(final String propertyName, final String value) {
        // Sent as a plain update.
        putUserProperty(propertyName, value);
    }

    @Override
    public void setOnceUserProperty(final String propertyName, final int value) {
        // Sent as a plain update.
        putUserProperty(propertyName, Integer.toString(value));
    }

    @Override
    public void setOnceUserProperty(final String propertyName, final float value) {
        // Sent as a plain update.
        putUserProperty(propertyName, Float.toString(value));
    }


    @Override
    public void incrementUserProperty(final String propertyName, final int delta) {
        // Reads the saved value, adds delta as a double and truncates back to int: saved "5" plus
        // 2 writes "7", and saved "2.5" plus 1 writes "3". A missing or non-numeric saved value
        // counts as 0.
        putUserProperty(propertyName, Integer.toString((int) (storedUserProperty(propertyName) + delta)));
    }

    @Override
    public void incrementUserProperty(final String propertyName, final float delta) {
        // Float form of the same read, add and write: saved "1.5" plus 0.25 writes "1.75".
        putUserProperty(propertyName, Float.toString((float) (storedUserProperty(propertyName) + delta)));
    }

    /**
     * Firebase gives no way to read a user property back, so each value set is also kept in the
     * app's private preferences, where incrementUserProperty finds it.
     */
    private void putUserProperty(final String propertyName, final String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a storedUserProperty call right after already sees this value.
        sActivity.getSharedPreferences(USER_PROPERTIES, Context.MODE_PRIVATE).edit().putString(propertyName, value).apply();
        mFirebaseAnalytics.setUserProperty(propertyName, value);
    }

    /** The value last set for the property as a number, or 0 if it holds none or no number. */
    private double storedUserProperty(final String propertyName) {
        try {
            // The default of "0" makes a never-set property parse to 0; values are always stored
            // as strings, as putUserProperty writes them.
            return Double.parseDouble(sActivity.getSharedPreferences(USER_PROPERTIES, Context.MODE_PRIVATE).getString(propertyName, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Copies each top-level key into the Bundle as a string through getString, so numbers and
     * booleans reach Firebase as text, e.g. {"score":10} gives score = "10". It is static and
     * needs no configured instance.
     */
    public static Bundle jsonToBundle(JSONObject obj) throws JSONException {
        Bundle ret = new Bundle();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            ret.putString(key, obj.getString(key));
        }
        return ret;
    }
}
