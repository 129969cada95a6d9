/*
 * Static wrapper over the IronSource offerwall that forwards SDK events to native callbacks.
 * startup passes IronSource.init the activity stored by onCreate, so onCreate must run first.
 * startup also creates the single instance, whose constructor registers a delegate as the
 * offerwall listener. shutdown removes that listener and drops the instance, and show does nothing
 * until startup has run again.
 */
package com.ralrovan.nuoservices;

import android.app.Activity;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import java.util.HashMap;
import java.util.Map;

public class Offerwall {
    public static void startup(String appKey) {
        mOfferwall = new Offerwall();

        // If onCreate has not run yet, or onDestroy has already cleared it, init receives null
        // here.
        IronSource.init(mActivity, appKey, IronSource.AD_UNIT.OFFERWALL);
    }

    public static void shutdown() {
        mOfferwall.destroy();

        mOfferwall = null;
    }

    public static void setUserID(String user) {
        IronSource.setUserId(user);
    }

    public static void setRegion(String region) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("region", region);
        // The region goes into a new single-entry map set as the offerwall custom parameters.
        SupersonicConfig.getConfigObj().setOfferwallCustomParams(params);
    }

    public static void onCreate(Activity activity) {
        mActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        mActivity = null;
    }

    public static void onPause(Activity activity) {
        IronSource.onPause(activity);
    }

    public static void onResume(Activity activity) {
        IronSource.onResume(activity);
    }

    public static void show() {
        if (mOfferwall != null) {
            // Sets the flag shared through Services just before opening the offerwall.
            Services.sIgnoreSuspendResumeOnce = true;
            mOfferwall.showOfferwall();
        }
    }

    public static void queryCredits() {
        IronSource.getOfferwallCredits();
    }

    private Offerwall() {
        mDelegate = new OfferwallDelegate();

        IronSource.setOfferwallListener(mDelegate);
    }

    private void destroy() {
        IronSource.removeOfferwallListener();

        mDelegate = null;
    }

    private void showOfferwall() {
        if (mDelegate != null) {
            IronSource.showOfferwall();
        }
    }
	
    /**
     * These are implemented in native code; the delegate calls each one with the SDK event values
     * and passes only the error code of an IronSourceError.
     */
    public static native void onOfferwallAvailable(boolean available);
    public static native void onOfferwallOpened();
    public static native void onOfferwallShowFailed(int errorCode);
    /**
     * The delegate returns this native result to IronSource as its answer to the credit event.
     */
    public static native boolean onOfferwallAdCredited(int credits, int total, boolean totalCreditsFlag);
    public static native void onGetOfferwallCreditsFailed(int errorCode);
    public static native void onOfferwallClosed();

    private class OfferwallDelegate implements OfferwallListener {
        public void onOfferwallAvailable(boolean available) {
            Offerwall.onOfferwallAvailable(available);
        }

        public void onOfferwallOpened() {
            Offerwall.onOfferwallOpened();
        }

        public void onOfferwallShowFailed(IronSourceError error) {
            Offerwall.onOfferwallShowFailed(error.getErrorCode());
        }

        public boolean onOfferwallAdCredited(int credits, int total, boolean totalCreditsFlag) {
            return Offerwall.onOfferwallAdCredited(credits, total, totalCreditsFlag);
        }

        public void onGetOfferwallCreditsFailed(IronSourceError error) {
            Offerwall.onGetOfferwallCreditsFailed(error.getErrorCode());
        }

        public void onOfferwallClosed() {
            Offerwall.onOfferwallClosed();

            // Asks for credits as soon as the wall closes, so the updated total comes back through
            // the credit callbacks.
            IronSource.getOfferwallCredits();
        }
    }

    private OfferwallDelegate mDelegate = null;
    private static Offerwall mOfferwall = null;
    private static Activity mActivity = null;
}
