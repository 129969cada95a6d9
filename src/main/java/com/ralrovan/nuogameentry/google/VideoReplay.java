package com.ralrovan.nuogameentry.google;

public class VideoReplay {
    public static void initialize() {
        // Already initialized?
        if (smInstance != null) {
            return;
        }

        // Not initialized, create sub-instance
        try {
            // Loaded by name so this class still links when the implementation is absent. Any
            // caught failure leaves smInstance null, so a later initialize call tries again.
            smInstance = (IVideoReplay) Class.forName("com.ralrovan.nuogameentry.google.VideoReplayImpl").newInstance();
        } catch (ClassNotFoundException e) {
            // The implementation is not present
        } catch (InstantiationException e) {
            // The implementation is present but could not be initialized
        } catch (IllegalAccessException e) {
            // The implementation is present but not public accessible
        }
    }

    public static Object getCaptureOverlayStateListener() {
        if (smInstance != null) {
            return smInstance.getCaptureOverlayStateListener();
        }
        // Returned whenever the implementation never loaded.
        return null;
    }

    private static IVideoReplay smInstance = null;

}
