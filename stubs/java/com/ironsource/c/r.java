// Stand-in for the ironSource offerwall SDK's entry point (com.ironsource.c.r, as the game calls it): no offer server is reachable.
package com.ironsource.c;

import android.app.Activity;

import com.ironsource.c.d.b_2;
import com.ironsource.c.f.n;

/**
 * a(Activity, String, a_2...): initialize; a(String): user id; a(Activity)/b(Activity): the
 * activity resumed/paused; a(n): set the listener; a(): remove it; b(): show the offerwall;
 * c(): ask for the credits.
 * The offerwall never has offers here: initializing reports it unavailable, showing fails and the
 * credits query fails, each with a code telling why.
 */
public class r {
    public enum a_2 {
        OFFERWALL
    }

    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_NO_ACTIVITY = 2;
    public static final int ERROR_NOT_AVAILABLE = 3;
    public static final int ERROR_NO_CONNECTION = 4;

    private static Activity sActivity;
    private static boolean sOfferwallInitialized;
    private static boolean sAvailable;
    private static n sListener;

    private r() {
    }

    public static synchronized void a(Activity activity, String appKey, a_2... adUnits) {
        sActivity = activity;
        sOfferwallInitialized = false;
        if (activity != null && appKey != null && !appKey.isEmpty() && adUnits != null) {
            for (a_2 unit : adUnits) {
                if (unit == a_2.OFFERWALL)
                    sOfferwallInitialized = true;
            }
        }
        // No offer server answers, so the offerwall is not available.
        sAvailable = false;
        if (sListener != null)
            sListener.a(sAvailable);
    }

    public static synchronized void a(String userId) {
    }

    public static synchronized void a(Activity activity) {
        sActivity = activity;
    }

    public static synchronized void b(Activity activity) {
        if (sActivity == activity)
            sActivity = null;
    }

    public static synchronized void a(n listener) {
        sListener = listener;
    }

    public static synchronized void a() {
        sListener = null;
    }

    public static synchronized void b() {
        if (sListener == null)
            return;
        if (!sOfferwallInitialized)
            sListener.a(new b_2(ERROR_NOT_INITIALIZED));
        else if (sActivity == null)
            sListener.a(new b_2(ERROR_NO_ACTIVITY));
        else if (!sAvailable)
            sListener.a(new b_2(ERROR_NOT_AVAILABLE));
    }

    public static synchronized void c() {
        if (sListener == null)
            return;
        if (!sOfferwallInitialized)
            sListener.b(new b_2(ERROR_NOT_INITIALIZED));
        else
            sListener.b(new b_2(ERROR_NO_CONNECTION));
    }
}
