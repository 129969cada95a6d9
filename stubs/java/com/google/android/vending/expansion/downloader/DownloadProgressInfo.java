// Stand-in for the expansion downloader library's DownloadProgressInfo.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    // total bytes of the download
    public long mOverallTotal;
    // bytes downloaded so far
    public long mOverallProgress;
}
