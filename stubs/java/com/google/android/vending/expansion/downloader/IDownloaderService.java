// Stand-in for the expansion downloader library's IDownloaderService: the client's handle on the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    // Registers the client's messenger; the service answers with its current state.
    void onClientUpdated(Messenger clientMessenger);
}
