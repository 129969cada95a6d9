/*
 * Games services for one activity: setup, player sign-in, achievement reporting and display, and
 * the video capture overlay, with onCreate called first.
 */
package com.ralrovan.nuogameentry.google;

import android.app.Activity;

public interface INuoGoogleGamesApi {
    void onCreate(Activity activity);
    void authenticateLocalPlayer();
    void reportAchievement(String identifier, float percentComplete ,boolean showsCompletionBanner);
    void displayAchievements();
    boolean hasVideoCaptureOverlay();
    boolean showVideoCaptureOverlay();
}
