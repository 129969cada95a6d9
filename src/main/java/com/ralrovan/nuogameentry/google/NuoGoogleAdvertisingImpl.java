/*
 * Fetches the device's advertising identifier on a background thread and passes it to native code
 * through callbackGoogleAdvertisementID. startup stores the context and starts the fetch, and
 * shutdown clears the stored context. The fetch thread reads mContext when it runs, not when it is
 * created.
 */
package com.ralrovan.nuogameentry.google;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ralrovan.nuogameentry.NuoLog;

import java.io.IOException;

public class NuoGoogleAdvertisingImpl implements INuoGoogleAdvertising {

    private Context mContext = null;

    @Override
    public void startup(Context context) {
        mContext = context;
        forwardGoogleAdvertisingID();
    }

    @Override
    public void shutdown() {
        mContext = null;
    }    

    private void forwardGoogleAdvertisingID() {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and may not be called on the main
        // thread, so each startup runs it on a new thread of its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    // Native code receives the identifier only when the lookup succeeds; each
                    // caught failure is reported through NuoLog.reportError and the callback is
                    // not made.
                    callbackGoogleAdvertisementID(adInfo.getId());
                } catch (NullPointerException nullptr) {
                    NuoLog.reportError("Unable to fetch ADD-ID", nullptr);
                } catch (IllegalStateException illegalState) {
                    NuoLog.reportError("Unable to fetch ADD-ID", illegalState);
                } catch (GooglePlayServicesRepairableException repair) {
                    NuoLog.reportError("Unable to fetch ADD-ID", repair);
                } catch (IOException io) {
                    NuoLog.reportError("Unable to fetch ADD-ID", io);
                } catch (GooglePlayServicesNotAvailableException notAvailable) {
                    NuoLog.reportError("Unable to fetch ADD-ID", notAvailable);
                } catch (SecurityException securityException) {
                    NuoLog.reportError("Unable to fetch ADD-ID", securityException);
                }
            }
        }).start();
    }

    /**
     * Implemented in the native library and called from the background fetch thread, not the main
     * thread.
     */
    private static native void callbackGoogleAdvertisementID(String googleAdvertisingID);
}
