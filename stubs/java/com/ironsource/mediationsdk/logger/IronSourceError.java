// Stand-in for the ironSource offerwall SDK's error object (com.ironsource.mediationsdk.logger.IronSourceError).
package com.ironsource.mediationsdk.logger;

/**
 * An error with its code.
 */
public class IronSourceError {
    private final int mCode;

    public IronSourceError(int code) {
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }
}
