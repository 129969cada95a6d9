/*
 * Keeps one instance, built by onCreate, that holds the activity and two implementations loaded by
 * class name; each implementation stays null when its class fails to load. Every Firebase forward
 * goes through firebase(), which answers null before onCreate or after a failed load, so the call
 * then does nothing. onPause and onResume always reach the Adjust front, but reach the Amplitude
 * front only once onCreate has stored the activity it needs.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.ralrovan.nuogameentry.google.INuoFirebaseApi;
import com.ralrovan.nuogameentry.google.INuoGoogleAdvertising;

import org.json.JSONObject;

/**
 * Static front for the analytics services. onCreate loads the Firebase and advertising id
 * implementations by name; the engine reaches Firebase through the static forwards below, which do
 * nothing when the implementation did not load.
 */
public class NuoAnalytics {
    /**
     * Null until the first onCreate, and replaced by each later one; firebase() and the pause and
     * resume forwards check it before use.
     */
    private static NuoAnalytics mSingleton;

    private final Activity mActivity;
    private INuoFirebaseApi mFirebase = null;
    private INuoGoogleAdvertising mAdvertising = null;

    private NuoAnalytics(Activity activity) {
        mActivity = activity;
    }

    /**
     * A second call builds a new instance and loads and starts both implementations again.
     */
    public static void onCreate(Activity activity) {
        mSingleton = new NuoAnalytics(activity);

        // firebaseConfigure runs first, as INuoFirebaseApi requires.
        mSingleton.mFirebase = (INuoFirebaseApi) load("com.ralrovan.nuogameentry.google.NuoFirebaseApiImpl");
        if (mSingleton.mFirebase != null)
            mSingleton.mFirebase.firebaseConfigure(activity);

        // Loaded and started whether or not the Firebase load succeeded; each result is checked on
        // its own.
        mSingleton.mAdvertising = (INuoGoogleAdvertising) load("com.ralrovan.nuogameentry.google.NuoGoogleAdvertisingImpl");
        if (mSingleton.mAdvertising != null)
            mSingleton.mAdvertising.startup(activity.getApplicationContext());
    }

    public static void onPause() {
        NuoAdjustApi.onPause();
        if (mSingleton != null)
            NuoAmplitudeApi.onPause(mSingleton.mActivity);
    }

    public static void onResume() {
        NuoAdjustApi.onResume();
        if (mSingleton != null)
            NuoAmplitudeApi.onResume(mSingleton.mActivity);
    }

    public static void firebaseDisable() {
        if (firebase() != null)
            firebase().firebaseDisable();
    }

    public static void customEvent(String eventName, JSONObject args) {
        if (firebase() != null)
            firebase().customEvent(eventName, args);
    }

    public static void trackPurchaseEvent(String productID, float unitPrice, int quantity) {
        if (firebase() != null)
            firebase().trackPurchaseEvent(productID, unitPrice, quantity);
    }

    public static void setUserID(String userId) {
        if (firebase() != null)
            firebase().setUserID(userId);
    }

    public static void setUserProperties(JSONObject propertiesJSON, boolean shouldSetOnce) {
        if (firebase() != null)
            firebase().setUserProperties(propertiesJSON, shouldSetOnce);
    }

    public static void setUserProperty(String propertyName, String value) {
        if (firebase() != null)
            firebase().setUserProperty(propertyName, value);
    }

    public static void setUserProperty(String propertyName, int value) {
        if (firebase() != null)
            firebase().setUserProperty(propertyName, value);
    }

    public static void setUserProperty(String propertyName, float value) {
        if (firebase() != null)
            firebase().setUserProperty(propertyName, value);
    }

    public static void setOnceUserProperty(String propertyName, String value) {
        if (firebase() != null)
            firebase().setOnceUserProperty(propertyName, value);
    }

    public static void setOnceUserProperty(String propertyName, int value) {
        if (firebase() != null)
            firebase().setOnceUserProperty(propertyName, value);
    }

    public static void setOnceUserProperty(String propertyName, float value) {
        if (firebase() != null)
            firebase().setOnceUserProperty(propertyName, value);
    }

    public static void incrementUserProperty(String propertyName, int delta) {
        if (firebase() != null)
            firebase().incrementUserProperty(propertyName, delta);
    }

    public static void incrementUserProperty(String propertyName, float delta) {
        if (firebase() != null)
            firebase().incrementUserProperty(propertyName, delta);
    }

    /**
     * Gives null in two cases: onCreate has not run, or the Firebase class did not load.
     */
    private static INuoFirebaseApi firebase() {
        return mSingleton != null ? mSingleton.mFirebase : null;
    }

    /**
     * Class.newInstance calls the public no-argument constructor. A missing class, an abstract
     * class or a hidden constructor is reported and gives null, which the caller's cast lets
     * through.
     */
    private static Object load(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            NuoLog.reportError("Unable to load " + className, e);
            return null;
        }
    }
}
