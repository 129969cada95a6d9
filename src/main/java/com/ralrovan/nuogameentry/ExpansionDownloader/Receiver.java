package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * Receives the downloader's alarms and restarts the download service if the file is still missing.
 */
public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, Service.class);
        } catch (Exception e) {
            NuoLog.reportError("Unable to restart the expansion download service.", e);
        }
    }
}
