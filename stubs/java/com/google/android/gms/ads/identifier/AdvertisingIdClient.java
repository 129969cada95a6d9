// Stand-in for Google Play services' advertising id client (com.google.android.gms.ads.identifier.AdvertisingIdClient).
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * The advertising id comes from Play services: without it on the device the lookup fails.
 */
public class AdvertisingIdClient {
    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS)
            throw new GooglePlayServicesNotAvailableException(status);

        // Play services is installed, but this stand-in has no advertising id service to ask.
        throw new IOException("No advertising id service to connect to");
    }
}
