/*
 * Forwards activity lifecycle calls to Offerwall and holds sIgnoreSuspendResumeOnce, a shared flag
 * that Offerwall.show sets before opening the offerwall.
 */
package com.ralrovan.nuoservices;

import android.app.Activity;

public class Services {
    public static void onCreate(Activity activity) {
        Offerwall.onCreate(activity);
    }

    public static void onPause(Activity activity) {
        Offerwall.onPause(activity);
    }

    public static void onResume(Activity activity) {
        Offerwall.onResume(activity);
    }

    public static void onDestroy(Activity activity) {
        Offerwall.onDestroy(activity);
    }

    public static boolean sIgnoreSuspendResumeOnce = false;
}
