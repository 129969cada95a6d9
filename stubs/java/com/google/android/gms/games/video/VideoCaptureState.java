// Stand-in for Google Play Games' capture state (com.google.android.gms.games.video.VideoCaptureState).
package com.google.android.gms.games.video;

public final class VideoCaptureState {
    private final boolean mOverlayVisible;

    public VideoCaptureState(boolean overlayVisible) {
        mOverlayVisible = overlayVisible;
    }

    public boolean isOverlayVisible() {
        return mOverlayVisible;
    }
}
