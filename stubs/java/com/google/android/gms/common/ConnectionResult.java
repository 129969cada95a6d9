// Stand-in for Google Play services' connection result (com.google.android.gms.common.ConnectionResult).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * A status code, with an optional intent that resolves it.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    // Play services is not installed on the device
    public static final int SERVICE_MISSING = 1;
    // the API asked for is not offered by the device
    public static final int API_UNAVAILABLE = 2;

    private final int mStatusCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        mStatusCode = statusCode;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mStatusCode;
    }

    public boolean hasResolution() {
        return mStatusCode != SUCCESS && mResolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution())
            activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
