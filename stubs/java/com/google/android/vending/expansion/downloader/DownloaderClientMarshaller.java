// Stand-in for the expansion downloader library's DownloaderClientMarshaller: starts the download service and carries its messages to a client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static final int LVL_CHECK_REQUIRED = 1;

    // The service has no notification here, so the notification's intent is not passed on.
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
        return startIfRequired(context, serviceClass);
    }

    // From an alarm.
    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass) {
        return startIfRequired(context, serviceClass);
    }

    // No finished download is on record here (the licence server refuses every check), so the
    // service always starts and asks the licence server where the file is.
    private static int startIfRequired(Context context, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                if (!mBound) {
                    mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
