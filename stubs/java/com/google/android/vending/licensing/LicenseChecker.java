// Stand-in for the Google Play licensing library's LicenseChecker and the licence server it asks: the server holds no licence, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
    }
}
