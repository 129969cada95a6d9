package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * This is a cross platform preference access wrapper of functions
 *
 * - exposes static functions backed by a hidden singleton
 *
 * - uses a preference fragment for showing / hiding
 *
 * - onCreate must be called with the activity reference before use
 */
public class NuoUserDefaults {

    private static final boolean LOG_ENABLED = false;

    // hidden singleton facilitator
    private static NuoUserDefaults mSingleton;

    // access to the activity referecne
    private Activity mActivity = null;

    // preference manager and reference pointer
    private FragmentManager mPreferenceManager = null;
    private NuoPreferenceFragment mPreferences = null;


    // called from the app activity when it allocs
    public static void onCreate(Activity activity) {
        mSingleton = new NuoUserDefaults(activity);
    }

    // returns a boolean from the prefs
    public static boolean getBoolean(String key, boolean defaultValue) {
        // Each public accessor catches the NullPointerException raised when onCreate was never
        // called. It prints the trace and returns the caller's default instead.
        try {
            return mSingleton.internalGetBoolean(key, defaultValue);
        }
        catch(NullPointerException ex) {
            ex.printStackTrace();
        }
        return defaultValue;
    }

    // returns an int from the prefs
    public static int getInt(String key, int defaultValue) {
        try {
            return mSingleton.internalGetInt(key, defaultValue);
        }
        catch(NullPointerException ex) {
            ex.printStackTrace();
        }
        return defaultValue;
    }

    // returns a float from the prefs
    // ALERT : floats may be stored as ints ( value multiplied by 100 )
    public static float getFloat(String key, float defaultValue) {
        try {
            return mSingleton.internalGetFloat(key, defaultValue);
        }
        catch(NullPointerException ex) {
            ex.printStackTrace();
        }
        return defaultValue;
    }

    // returns a string from the prefs
    public static String getString(String key, String defaultValue) {
        try {
            return mSingleton.internalGetString(key, defaultValue);
        }
        catch(NullPointerException ex) {
            ex.printStackTrace();
        }
        return defaultValue;
    }

    // shows the preferences view
    public static boolean show() {
        try {
            mSingleton.internalShow();
        }
        catch(NullPointerException ex) {
            ex.printStackTrace();
        }
        // Always true, even without a singleton, because the fragment is committed later on the UI
        // thread.
        return true;
    }

    // hides the preferences view
    public static void hide() {
        try {
            mSingleton.internalHide();
        }
        catch(NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    // returns TRUE if there's a visible preferences fragment
    public static boolean isPreferenceShown() {
        try {
            return mSingleton.internalIsPreferenceShown();
        }
        catch(NullPointerException ex) {
            ex.printStackTrace();
        }
        return false;
    }


    // constructur facilitated by singleton and called from onCreate
    private NuoUserDefaults(Activity activity) {
        this.mActivity = activity;
    }

    // gets the shared preference as boolean
    private boolean internalGetBoolean(String key, boolean defaultValue) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return preferences.getBoolean(key, defaultValue);
    }

    // gets the shared preference as int
    private int internalGetInt(String key, int defaultValue) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return preferences.getInt(key, defaultValue);
    }

    // gets the shared preference as float
    // ALERT : floats may be stored as ints ( value multiplied by 100 )
    private float internalGetFloat(String key, float defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // try getting it as an int first, if works, divide by hundred
        int value = -1;
        try {
            value = preferences.getInt(key, -1);
        }
        catch(ClassCastException ex) {
            // stored as a float: read below
        }
        // -1 doubles as "not stored as int". A stored int of -1 falls through to getFloat.
        // Example: stored int 75 returns 0.75f.
        if(value != -1) {
            return (value / 100.0f);
        }

        // try getting it as a float then
        return preferences.getFloat(key, defaultValue);
    }

    // gets the shared preference as a string
    private String internalGetString(String key, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return preferences.getString(key, defaultValue);
    }

    // shows the preferences view
    private void internalShow() {
        Log.v("NUO", "Showing settings");
        // The fragment transaction must run on the UI thread, so the work is posted there. show
        // therefore returns before mPreferences is set.
        new Thread() {
            public void run() {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPreferences = new NuoPreferenceFragment();
                            mPreferenceManager = mActivity.getFragmentManager();
                            FragmentTransaction fragmentTransaction = mPreferenceManager.beginTransaction();
                            fragmentTransaction.replace(android.R.id.content, mPreferences);
                            // This name must match the one popped in internalHide.
                            // POP_BACK_STACK_INCLUSIVE removes this entry too, restoring the
                            // content that was replaced.
                            fragmentTransaction.addToBackStack("preferences");
                            fragmentTransaction.commit();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    // hides the preferences view
    private void internalHide() {

        // pop the preferences entry off the back stack
        mPreferenceManager.popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // returns TRUE if there's a visible preferences fragment
    private boolean internalIsPreferenceShown() {

        // Null until the first show's UI-thread task has run. After hide the reference remains,
        // but isVisible reports false.
        if(mPreferences == null) {
            return false;
        }
        else if(mPreferences.isVisible()) {
            return true;
        }
        else {
            return false;
        }
    }
}
