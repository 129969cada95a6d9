// Stand-in for the ironSource offerwall SDK's entry point (com.ironsource.mediationsdk.IronSource): no offer server is reachable.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

/**
 * The offerwall never has offers here: initializing reports it unavailable, showing fails and the
 * credits query fails, each with a code telling why.
 */
public class IronSource {
    public enum AD_UNIT {
        OFFERWALL
    }

    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_NO_ACTIVITY = 2;
    public static final int ERROR_NOT_AVAILABLE = 3;
    public static final int ERROR_NO_CONNECTION = 4;

    private static Activity sActivity;
    private static boolean sOfferwallInitialized;
    private static boolean sAvailable;
    private static OfferwallListener sListener;

    private IronSource() {
    }

    public static synchronized void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        sActivity = activity;
        sOfferwallInitialized = false;
        if (activity != null && appKey != null && !appKey.isEmpty() && adUnits != null) {
            for (AD_UNIT unit : adUnits) {
                if (unit == AD_UNIT.OFFERWALL)
                    sOfferwallInitialized = true;
            }
        }
        // No offer server answers, so the offerwall is not available.
        sAvailable = false;
        // Availability is always false in this stub because no server answers; the SDK reports
        // true once it has offers.
        if (sListener != null)
            sListener.onOfferwallAvailable(sAvailable);
    }

    /**
     * The user id is ignored in this stub; the ironSource SDK keeps it to identify the user for
     * credits.
     */
    public static synchronized void setUserId(String userId) {
    }

    public static synchronized void onResume(Activity activity) {
        sActivity = activity;
    }

    public static synchronized void onPause(Activity activity) {
        if (sActivity == activity)
            sActivity = null;
    }

    public static synchronized void setOfferwallListener(OfferwallListener listener) {
        sListener = listener;
    }

    public static synchronized void removeOfferwallListener() {
        sListener = null;
    }

    public static synchronized void showOfferwall() {
        if (sListener == null)
            return;
        if (!sOfferwallInitialized)
            sListener.onOfferwallShowFailed(new IronSourceError(ERROR_NOT_INITIALIZED));
        else if (sActivity == null)
            sListener.onOfferwallShowFailed(new IronSourceError(ERROR_NO_ACTIVITY));
        else if (!sAvailable)
            sListener.onOfferwallShowFailed(new IronSourceError(ERROR_NOT_AVAILABLE));
    }

    public static synchronized void getOfferwallCredits() {
        if (sListener == null)
            return;
        if (!sOfferwallInitialized)
            sListener.onGetOfferwallCreditsFailed(new IronSourceError(ERROR_NOT_INITIALIZED));
        else
            sListener.onGetOfferwallCreditsFailed(new IronSourceError(ERROR_NO_CONNECTION));
    }
}
