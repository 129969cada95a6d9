// Stand-in for the expansion downloader library's IDownloaderClient: what a download client is told.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED_FETCHING_URL = 16;
    int STATE_FAILED = 19;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
