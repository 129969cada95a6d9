// Stand-in for the expansion downloader library's DownloaderService: it asks the licence server where the expansion files are; the server refuses, so the download ends unlicensed.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public abstract class DownloaderService extends Service {
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                sendState();
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mState == IDownloaderClient.STATE_IDLE) {
            setState(IDownloaderClient.STATE_FETCHING_URL);
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            ServerManagedPolicy policy = new ServerManagedPolicy(this, new AESObfuscator(getSALT(), getPackageName(), deviceId));
            // LicenseChecker in this stub refuses at once, so the state goes straight from
            // fetching URL to failed unlicensed, and no download ever starts.
            new LicenseChecker(this, policy, getPublicKey()).checkAccess(new LicenseCheckerCallback() {
                // The licence server's answer would carry the file's location; this one carries none.
                @Override
                public void allow(int reason) {
                    // Unlike the library's service, which then downloads from the location in the
                    // licence answer, this stub ends with a URL failure.
                    finishWith(IDownloaderClient.STATE_FAILED_FETCHING_URL);
                }

                @Override
                public void dontAllow(int reason) {
                    finishWith(IDownloaderClient.STATE_FAILED_UNLICENSED);
                }

                @Override
                public void applicationError(int errorCode) {
                    finishWith(IDownloaderClient.STATE_FAILED);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void finishWith(int state) {
        setState(state);
        stopSelf();
    }

    private void setState(int state) {
        mState = state;
        sendState();
    }

    private void sendState() {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            mClient = null;
        }
    }
}
