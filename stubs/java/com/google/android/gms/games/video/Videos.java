// Stand-in for Google Play Games' video capture API (com.google.android.gms.games.video.Videos).
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Video capture through a connected client (Games.Videos).
 */
public interface Videos {
    int CAPTURE_OVERLAY_STATE_DISMISSED = 4;

    interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    interface CaptureStateResult extends Result {
        VideoCaptureState getCaptureState();
    }

    boolean isCaptureSupported(GoogleApiClient client);

    void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener);

    PendingResult<CaptureStateResult> getCaptureState(GoogleApiClient client);

    Intent getCaptureOverlayIntent(GoogleApiClient client);
}
