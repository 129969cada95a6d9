// Stand-in for the Unity Ads SDK (com.unity3d.ads.UnityAds): an ad network that never has an ad to fill a placement.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * initialize keeps the listener and asks for fill: placements wait until the answer comes on the
 * main thread. No placement ever fills, so none is ready and show reports a show error to the
 * listener.
 */
public final class UnityAds {
    public enum PlacementState {
        READY,
        NOT_AVAILABLE,
        DISABLED,
        WAITING,
        NO_FILL
    }

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        INVALID_ARGUMENT,
        SHOW_ERROR
    }

    private static boolean sInitialized = false;
    private static boolean sLoading = false;
    private static IUnityAdsListener sListener;

    private UnityAds() {
    }

    public static synchronized void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        sListener = listener;
        if (activity == null || gameId == null || gameId.isEmpty()) {
            sInitialized = false;
            if (sListener != null)
                sListener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, null);
            return;
        }
        sInitialized = true;
        sLoading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (UnityAds.class) {
                    sLoading = false;
                }
            }
        });
    }

    public static boolean isSupported() {
        return true;
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized PlacementState getPlacementState(String placementId) {
        if (!sInitialized || placementId == null)
            return PlacementState.NOT_AVAILABLE;
        return sLoading ? PlacementState.WAITING : PlacementState.NO_FILL;
    }

    public static synchronized boolean isReady(String placementId) {
        return getPlacementState(placementId) == PlacementState.READY;
    }

    public static synchronized void show(Activity activity, String placementId) {
        if (sListener == null)
            return;
        if (!sInitialized)
            sListener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, placementId);
        else if (!isReady(placementId))
            sListener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId);
    }
}
