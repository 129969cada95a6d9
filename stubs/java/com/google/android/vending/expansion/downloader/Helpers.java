// Stand-in for the expansion downloader library's Helpers: expansion file names, their folder and the state texts.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
    // e.g. main.147219.net.vgna.client.obb
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    // Expansion files live in the app's OBB folder.
    public static String generateSaveFileName(Context c, String fileName) {
        return c.getObbDir().getPath() + File.separator + fileName;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED:
                return R.string.state_failed;
            default:
                return R.string.state_unknown;
        }
    }
}
