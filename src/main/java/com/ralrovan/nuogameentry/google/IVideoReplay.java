package com.ralrovan.nuogameentry.google;

/*
 * Hands out the capture overlay state listener as a plain Object; callers cast it to
 * com.google.android.gms.games.video.Videos.CaptureOverlayStateListener.
 */
public interface IVideoReplay {
    /**
     * The caller casts this without a check, so it must return that listener type.
     */
    Object getCaptureOverlayStateListener();
}
