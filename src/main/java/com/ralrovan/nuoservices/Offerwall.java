package com.ralrovan.nuoservices;

import android.app.Activity;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.c.d.b_2;
import com.ironsource.c.f.n;
import com.ironsource.c.r;

import java.util.HashMap;
import java.util.Map;

public class Offerwall {
    /**
     * Call after onCreate, because mActivity is passed to the SDK here and is null before onCreate
     * or after onDestroy.
     */
    public static void startup(String appKey) {
        mOfferwall = new Offerwall();

        r.a(mActivity, appKey, r.a_2.OFFERWALL);
    }

    /**
     * Must follow startup; with mOfferwall still null this throws NullPointerException.
     */
    public static void shutdown() {
        mOfferwall.destroy();

        mOfferwall = null;
    }

    public static void setUserID(String user) {
        r.a(user);
    }

    public static void setRegion(String region) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("region", region);
        SupersonicConfig.getConfigObj().setOfferwallCustomParams(params);
    }

    public static void onCreate(Activity activity) {
        mActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        mActivity = null;
    }

    public static void onPause(Activity activity) {
        r.b(activity);
    }

    public static void onResume(Activity activity) {
        r.a(activity);
    }

    public static void show() {
        if (mOfferwall != null) {
            // Set before showing, so it is already true when the activity pauses for the
            // offerwall.
            Services.sIgnoreSuspendResumeOnce = true;
            mOfferwall.showOfferwall();
        }
    }

    public static void queryCredits() {
        r.c();
    }

    /**
     * Registers the delegate with the SDK. destroy clears mDelegate, after which showOfferwall
     * does nothing.
     */
    private Offerwall() {
        mDelegate = new OfferwallDelegate();

        r.a(mDelegate);
    }

    private void destroy() {
        r.a();

        mDelegate = null;
    }

    private void showOfferwall() {
        if (mDelegate != null) {
            r.b();
        }
    }
	
    public static native void onOfferwallAvailable(boolean available);
    public static native void onOfferwallOpened();
    public static native void onOfferwallShowFailed(int errorCode);
    public static native boolean onOfferwallAdCredited(int credits, int total, boolean totalCreditsFlag);
    public static native void onGetOfferwallCreditsFailed(int errorCode);
    public static native void onOfferwallClosed();

    /**
     * Forwards each SDK callback unchanged to the matching native method.
     */
    private class OfferwallDelegate implements n {
        public void a(boolean available) {
            onOfferwallAvailable(available);
        }

        public void b() {
            onOfferwallOpened();
        }

        public void a(b_2 error) {
            onOfferwallShowFailed(error.a());
        }

        public boolean a(int credits, int total, boolean totalCreditsFlag) {
            // The native result is handed back to the SDK as the callback's answer.
            return onOfferwallAdCredited(credits, total, totalCreditsFlag);
        }

        public void b(b_2 error) {
            onGetOfferwallCreditsFailed(error.a());
        }

        public void c() {
            onOfferwallClosed();

            // Credits are queried again after every close, the same call queryCredits makes.
            r.c();
        }
    }

    private OfferwallDelegate mDelegate = null;
    private static Offerwall mOfferwall = null;
    private static Activity mActivity = null;
}
