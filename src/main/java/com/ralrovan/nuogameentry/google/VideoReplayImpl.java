package com.ralrovan.nuogameentry.google;

import com.google.android.gms.games.video.Videos;

public class VideoReplayImpl implements Videos.CaptureOverlayStateListener, IVideoReplay {
    public void onCaptureOverlayStateChanged(int overlayState) {
        // State 4: the capture overlay was dismissed
        if (overlayState == 4) {
            onReplayUIDismissed();
        }
    }

    /**
     * Bound in native code; calling it before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    private static native void onReplayUIDismissed();

    @Override
    public Object getCaptureOverlayStateListener() {
        return this;
    }
}
