/*
 * initialize loads NuoGoogleGamesApiImpl by name once. onCreate calls initialize itself before
 * passing the activity on, so callers need not call it first. The other methods forward to the
 * loaded instance. When loading fails the instance stays null, so the void calls do nothing and
 * the two video capture queries answer false.
 */
package com.ralrovan.nuogameentry.google;

import android.app.Activity;

/**
 * Static front that loads the implementation by name. When the class is absent, every call does
 * nothing and returns false.
 */
public class NuoGoogleGamesApi {
    /**
     * Null until a load succeeds; while it stays null, every initialize call tries the load again.
     */
    private static INuoGoogleGamesApi smInstance;

    public static void initialize() {
        if(smInstance != null)
            return;
        try {
            smInstance = (INuoGoogleGamesApi) Class.forName("com.ralrovan.nuogameentry.google.NuoGoogleGamesApiImpl").newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {

        }
    }

    public static void onCreate(Activity activity) {
        initialize();
        if(smInstance != null)
            smInstance.onCreate(activity);
    }

    public static void authenticateLocalPlayer() {
        if(smInstance != null)
            smInstance.authenticateLocalPlayer();
    }

    public static void reportAchievement(String identifier, float percentComplete, boolean showsCompletionBanner) {
        if(smInstance != null)
            smInstance.reportAchievement(identifier, percentComplete, showsCompletionBanner);
    }

    public static void displayAchievements() {
        if(smInstance != null)
            smInstance.displayAchievements();
    }

    public static boolean hasVideoCaptureOverlay() {
        // Short-circuits, so the implementation is asked only when it has loaded.
        return smInstance != null && smInstance.hasVideoCaptureOverlay();
    }

    public static boolean showVideoCaptureOverlay() {
        return smInstance != null && smInstance.showVideoCaptureOverlay();
    }
}
