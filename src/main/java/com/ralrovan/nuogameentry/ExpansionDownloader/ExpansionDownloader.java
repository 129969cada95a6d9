package com.ralrovan.nuogameentry.ExpansionDownloader;

/**
 * A downloader whose goal is to download the additional file package of the game
 */
public interface ExpansionDownloader {

    /**
     * Begin the downloading.
     */
    public void BeginDownload();

    // region LIFECYCLE
    public void onResume();

    /**
     * Lifecycle calls are forwarded from the hosting activity, and implementations may leave them
     * empty.
     */
    public void onPause();

    public void onStop();

    // endregion
}
