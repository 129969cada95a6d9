package com.ralrovan.nuogameentry;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.PlayerMetaData;

/**
 * Forwards Unity Ads listener callbacks to native code; the single listener instance is held in
 * smInstance.
 */
public class IncentivizedAdsUnity implements IUnityAdsListener
{

    /** Singleton instance */
    private static IncentivizedAdsUnity smInstance;

    /**
     * Start up the Unity Ads service.
     *
     * @preconditions dependent on UnityAds Library
     * @postconditions Unity Ads Service is up, and JNI callbacks will be executed.
     * */
    public static void startup(String nGameId, boolean bTestMode, boolean bDebugMode) {
        // The instance must exist before initialize(), which registers it as the listener.
        // bDebugMode is not passed on.
        smInstance = new IncentivizedAdsUnity();
        UnityAds.initialize(NuoHelpers.getGameActivity(), nGameId, smInstance, bTestMode);
    }

    public static void shutdown() {
        // Only drops the static reference.
        smInstance = null;
    }

    /**
     * Determine if the Unity Ad service is available
     */
    public static boolean isServiceAvailable() {
        return UnityAds.isSupported() && UnityAds.isInitialized();
    }

    /**
     * Given a placement id (unity), determine if ads are available for that id.
     *
     * @param placementId The id for the placement
     * @return true if the placement state is READY
     */
    public static boolean areAdsAvailable(String placementId) {
        boolean hasAds = false;
        if (isServiceAvailable() == false) {
            return hasAds;
        }

        final UnityAds.PlacementState state = UnityAds.getPlacementState(placementId);

        // Only READY counts as available, because displayAd requires isReady. A WAITING placement
        // is still loading; onUnityAdsReady reports when it becomes ready.
        switch (state) {
            case READY:
                hasAds = true;
                break;
            case WAITING:
            case NOT_AVAILABLE:
            case DISABLED:
            case NO_FILL:
            default:
                hasAds = false;
                break;
        }

        return hasAds;
    }

    /**
     * Given a placement id, display an ad for that placementId.
     *
     * @param placementId The identifier for the ad placement on unity
     * @param callbackId The callbackId to send back with onFinish()
     */
    public static void displayAd(String placementId, String callbackId) {
        if(UnityAds.isReady(placementId))
        {
            ((NuoActivityGame) NuoHelpers.getGameActivity()).getNuoView().setIgnoreSuspendOnce();
            PlayerMetaData playerMetaData = new PlayerMetaData(NuoHelpers.getApplicationContext());
            // callbackId is committed as the server id before show(), so it is attached to this ad
            // view.
            playerMetaData.setServerId(callbackId);
            playerMetaData.commit();

            UnityAds.show(NuoHelpers.getGameActivity(), placementId);
            NuoLog.trace_debug("Showing ad for %s", placementId);
        }
        else {
            NuoLog.trace_warning("No ads to display for %s", placementId);
        }
    }

    public IncentivizedAdsUnity() {
    }

    /******************************
     * IUnityAdsListener Methods
     ******************************/
    @Override
    public void onUnityAdsReady(String placementId) {
        jniReady(placementId);
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        jniStart(placementId);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        // Native code receives the enum ordinal, so it depends on FinishState's declaration order.
        jniFinish(placementId, result.ordinal());
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String placementId) {
        // Note the argument order: jniError takes the error ordinal first, then the placement id.
        jniError(error.ordinal(), placementId);
    }

    /******************************
     * JNI Methods
     ******************************/
    public static native void jniReady (String placementId);
    public static native void jniStart (String placementId);
    public static native void jniFinish(String placementId, int clickResult);
    public static native void jniError (int error,    String placementId);
}
