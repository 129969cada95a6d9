// Stand-in for the expansion downloader library's DownloaderServiceMarshaller: messages from a client to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    public static IDownloaderService CreateProxy(final Messenger service) {
        // Only sends the client update; the library's proxy also pauses, continues and aborts
        // downloads.
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.replyTo = clientMessenger;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
