package com.ralrovan.nuogameentry.ExpansionDownloader;

/**
 * Receives the states of an expansion file download.
 */
public interface DownloaderCallback {

    public enum State {
        STATE_FILE_ALREADY_EXISTS,
        STATE_FETCHING_URL,
        STATE_PROGRESS_UPDATE,
        STATE_DONE,
        STATE_FAILED,
        STATE_INVALID_URL
    }

    /**
     * data is a ProgressInfo for STATE_PROGRESS_UPDATE, an error text or null for a failure.
     */
    public void StateCallback(State newState, Object data);

    public static class ProgressInfo {
        public long mBytesDownloaded;
        public long mBytesPackageSize;

        public ProgressInfo(long downloaded, long packageSize) {
            mBytesDownloaded = downloaded;
            mBytesPackageSize = packageSize;
        }
    }
}
