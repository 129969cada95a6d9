/*
 * Receives capture overlay state changes from the Play Games video API and forwards only the
 * dismissed state to a native callback; it also serves as its own listener object.
 */
package com.ralrovan.nuogameentry.google;

import com.google.android.gms.games.video.Videos;

public class VideoReplayImpl implements Videos.CaptureOverlayStateListener, IVideoReplay {
    public void onCaptureOverlayStateChanged(int overlayState) {
        if (overlayState == Videos.CAPTURE_OVERLAY_STATE_DISMISSED) {
            onReplayUIDismissed();
        }
    }

    private static native void onReplayUIDismissed();

    @Override
    public Object getCaptureOverlayStateListener() {
        return this;
    }
}
