package com.ralrovan.nuogameentry.Services;

import android.app.Activity;

import com.ralrovan.nuogameentry.NuoAnalytics;
import com.ralrovan.nuogameentry.NuoFacebookApi;
import com.ralrovan.nuogameentry.NuoHelpers;
import com.ralrovan.nuogameentry.NuoLocalNotification;
import com.ralrovan.nuogameentry.NuoShare;
import com.ralrovan.nuogameentry.NuoVoIPClientAgora;
import com.ralrovan.nuogameentry.VideoPlayer;

/**
 * This class exists as a configuration point for game-specific service
 * dependencies, forwarding the activity lifecycle to them.
 */
public class NuoServices {
    public static void onCreate(Activity activity){
        // initialize() runs before NuoFacebookApi.onCreate and the other services. The common
        // services are created last.
        NuoFacebookApi.initialize();

        NuoFacebookApi.onCreate(activity);
        NuoAnalytics.onCreate(activity);
        NuoVoIPClientAgora.onCreate(activity);
        NuoLocalNotification.onCreate(activity);
        VideoPlayer.onCreate(activity);
        NuoShare.onCreate(activity);

        // Inits the common services
        com.ralrovan.nuoservices.Services.onCreate(activity);
    }

    /**
     * Only the common services are torn down here. The game-specific services receive no destroy
     * call.
     */
    public static void onDestroy(Activity activity){
        // Resets the common services
        com.ralrovan.nuoservices.Services.onDestroy(activity);
    }

    /**
     * Game-specific services pause before the common services, and onResume keeps the same order.
     */
    public static void onPause(Activity activity){
        NuoAnalytics.onPause();
        VideoPlayer.suspend();

        // Suspends the common services
        com.ralrovan.nuoservices.Services.onPause(activity);
    }

    public static void onResume(Activity activity){
        VideoPlayer.onResume(activity);
        NuoAnalytics.onResume();

        // Resumes the common services
        com.ralrovan.nuoservices.Services.onResume(activity);
    }

    // intentionally empty
    public static void doNothing() {}

    // presents the current bitmap for sharing, then clears it
    public static void shareScreenshot() {
        if (NuoHelpers.getCurrentBitmap() != null) {
            NuoShare.presentScreenshot(NuoHelpers.getCurrentBitmap());
        }

        // The bitmap is cleared even when none was present, so each call consumes at most one
        // screenshot.
        NuoHelpers.clearCurrentBitmap();
    }
}
