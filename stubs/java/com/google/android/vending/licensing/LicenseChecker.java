// Stand-in for the Google Play licensing library's LicenseChecker and the licence server it asks: the server holds no licence, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private final String mPackageName;
    private final ServerManagedPolicy mPolicy;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        mPackageName = context.getPackageName();
        mPolicy = policy;
    }

    /**
     * Asks the licence server, lets the policy keep its answer, and answers from the policy.
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        mPolicy.processServerResponse(askServer(mPackageName));
        if (mPolicy.allowAccess()) {
            callback.allow(ServerManagedPolicy.LICENSED);
        } else {
            callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
        }
    }

    // The licence server: it has no licence for any package.
    private static int askServer(String packageName) {
        return ServerManagedPolicy.NOT_LICENSED;
    }
}
