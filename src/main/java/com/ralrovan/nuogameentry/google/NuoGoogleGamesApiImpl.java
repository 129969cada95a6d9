/*
 * Drives Google Play Games features over the client owned by NuoGooglePlayApiImpl, obtained
 * through the static NuoGooglePlayApi. onCreate picks up that client only if Play services are
 * available. authenticateLocalPlayer then enables the features, registers this class for
 * connection callbacks and starts a connection, and onConnected records whether video capture is
 * supported, which the overlay methods depend on. While the client is not connected, overlay and
 * achievement display requests start a sign-in through forceRequestLogin instead of showing
 * anything.
 */
package com.ralrovan.nuogameentry.google;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.video.VideoCaptureState;
import com.google.android.gms.games.video.Videos;
import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.NuoLog;

public class NuoGoogleGamesApiImpl implements GoogleApiClient.ConnectionCallbacks, INuoGoogleGamesApi {

    /**
     * Request code for the achievements screen; it equals GAMES_API_REQUEST in
     * NuoGooglePlayApiImpl, whose result handling disconnects the client when the user signs out
     * there.
     */
    private static final int GAMES_API_REQUEST = 5001;
    private static boolean LOG_ENABLED = true;

    private VideoReplay mVideoReplay = new VideoReplay();

    private GoogleApiClient mGoogleApiClient = null;
    private Activity mActivity = null;

    /**
     * Set by authenticateLocalPlayer; together with a non-null client it makes isEnabled true,
     * which gates every feature call.
     */
    private boolean mEnabled = false;
    /**
     * Filled in by onConnected, so it stays false until a connection has completed.
     */
    private boolean mHasCaptureCapabilities = false;

    @Override
    public void onCreate(Activity activity) {
        if (LOG_ENABLED) {
            NuoLog.log("NuoGoogleGamesApiImpl: onCreate");
        }

        // NuoGooglePlayApi hands out a client only after the services check has passed, so when
        // this is false mGoogleApiClient stays null and authenticateLocalPlayer returns at once.
        if (NuoGooglePlayApi.isGooglePlayServicesAvailable()) {

            mActivity = activity;

            mGoogleApiClient = (GoogleApiClient) NuoGooglePlayApi.getGoogleApiClient();

            VideoReplay.initialize();

            if(LOG_ENABLED) {
                NuoLog.log("NuoGoogleGamesApiImpl: Google Play Games Services available...");
            }
        } else {
            if(LOG_ENABLED) {
                NuoLog.log("NuoGoogleGamesApiImpl: Google Play Services NOT available. Games Services will also be unavailable...");
            }
        }
    }

    @Override
    public void authenticateLocalPlayer() {
        if (mGoogleApiClient == null)
            return;

        if (LOG_ENABLED) {
            NuoLog.log("NuoGoogleGamesApiImpl: authenticateLocalPlayer");
        }

        mEnabled = true;

        mGoogleApiClient.registerConnectionCallbacks(this);

        if(isEnabled()) {
            if(!mGoogleApiClient.isConnected()) {
                // Connecting through the wrapper lets NuoGooglePlayApiImpl apply its login
                // preference and retry limit.
                NuoGooglePlayApi.connect();
            }
        }
    }

    @Override
    public boolean hasVideoCaptureOverlay() {
        // Reflects only the last onConnected result, so it reads false before the first
        // connection.
        return mHasCaptureCapabilities;
    }

    @Override
    public boolean showVideoCaptureOverlay() {
        if (LOG_ENABLED)
            NuoLog.log("NuoGoogleGamesApiImpl: showVideoCaptureOverlay");

        if(!isEnabled())
            return false;
        try {
            // When not connected, a sign-in attempt starts instead, and the method still returns
            // true. A connected client without video capture support starts nothing and returns
            // false.
            if(!mGoogleApiClient.isConnected()) {
                NuoGooglePlayApi.forceRequestLogin();
            } else {
                if (mHasCaptureCapabilities) {
                    // The listener is registered again on each request, before the capture state
                    // is queried.
                    Videos.CaptureOverlayStateListener listener = (Videos.CaptureOverlayStateListener) mVideoReplay.getCaptureOverlayStateListener();
                    Games.Videos.registerCaptureOverlayStateChangedListener(mGoogleApiClient, listener);
                    // The capture state arrives asynchronously; the overlay activity is launched
                    // from the callback, after this method has already returned true.
                    PendingResult<Videos.CaptureStateResult> result = Games.Videos.getCaptureState(mGoogleApiClient);
                    result.setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            showOverlayIfHidden((Videos.CaptureStateResult) result);
                        }
                        public void showOverlayIfHidden(Videos.CaptureStateResult result) {
                            final VideoCaptureState captureState = result.getCaptureState();
                            // If the overlay is already visible, nothing is launched.
                            if (!captureState.isOverlayVisible()) {
                                ((NuoActivityGame)mActivity).getNuoView().setIgnoreSuspendOnce();
                                mActivity.startActivityForResult(Games.Videos.getCaptureOverlayIntent(mGoogleApiClient), 777);
                            }
                        }
                    });
                } else {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            // An exception thrown while registering the listener or querying the state ends here,
            // and the method returns false.
            NuoLog.log("Exception starting video capture overlay for reason:" + e.getMessage());
        }

        return false;
    }

    @Override
    public void reportAchievement(String identifier, float percentComplete, boolean showsCompletionBanner) {
        try {
            // Only a complete report (percentComplete of 100) unlocks the achievement; partial
            // progress is not sent. showsCompletionBanner is only logged.
            if(isEnabled() && mGoogleApiClient.isConnected()) {
                if (LOG_ENABLED) {
                    NuoLog.log("NuoGoogleGamesApiImpl: reportAchievement for " + identifier + " with completion " + percentComplete + " with notify "  + showsCompletionBanner);
                }
                if (percentComplete >= 100.0f)
                    Games.Achievements.unlock(mGoogleApiClient, identifier);
            } else {
                if(LOG_ENABLED) {
                    NuoLog.log("NuoGoogleGamesApiImpl: Cannot award for " + identifier + " because Google Play Services are not enabled!");
                }
            }
        } catch (Exception e) {
            NuoLog.log("Exception unlocking achievement:" + identifier + " for reason: " + e.getMessage());
        }
    }

    @Override
    public void displayAchievements() {

        if (LOG_ENABLED) {
            NuoLog.log("NuoGoogleGamesApiImpl: displayAchievements");
        }

        // Before authenticateLocalPlayer has run, the request is dropped without starting a
        // sign-in.
        if(!isEnabled())
            return;

        try {
            if (!mGoogleApiClient.isConnected()) {
                // Only a sign-in is started here; the caller has to request the achievements again
                // once connected.
                NuoGooglePlayApi.forceRequestLogin();
            } else {
                ((NuoActivityGame)mActivity).getNuoView().setIgnoreSuspendOnce();
                // If the host activity forwards results through NuoGooglePlayApi, this screen's
                // result reaches NuoGooglePlayApiImpl under GAMES_API_REQUEST.
                mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), GAMES_API_REQUEST);
            }
        } catch (Exception e) {
            NuoLog.log("Exception starting achievement display activity for reason:" + e.getMessage());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("NuoGoogleGamesApiImpl");
        }

        // Queried on each connection, so a reconnect refreshes the capture support flag.
        mHasCaptureCapabilities = Games.Videos.isCaptureSupported(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("NuoGoogleGamesApiImpl");
        }
    }

    /**
     * Needs both the client picked up in onCreate and the flag set by authenticateLocalPlayer.
     */
    private boolean isEnabled() {
        return mGoogleApiClient != null && mEnabled;
    }
}
