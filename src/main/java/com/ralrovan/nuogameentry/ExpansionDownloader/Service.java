package com.ralrovan.nuogameentry.ExpansionDownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.ralrovan.nuogameentry.NuoActivityResources;
import com.ralrovan.nuogameentry.google.GoogleConfig;

/**
 * This service is responsible for downloading the expansion files
 * (if they do not already exist) from the Google Play server. This
 * happens asynchronously.
 */
public class Service extends DownloaderService {
    @Override
    public String getPublicKey() {
        // The licensing public key is read from the app's resources under the name PUBLIC_KEY.
        return NuoActivityResources.getString("PUBLIC_KEY");
    }

    @Override
    public byte[] getSALT() {
        return GoogleConfig.SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The library's alarms are delivered to this receiver class.
        return Receiver.class.getName();
    }
}
