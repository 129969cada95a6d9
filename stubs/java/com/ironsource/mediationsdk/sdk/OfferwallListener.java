// Stand-in for the ironSource offerwall SDK's listener (com.ironsource.mediationsdk.sdk.OfferwallListener).
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * onOfferwallAdCredited answers whether the credits were taken.
 */
public interface OfferwallListener {
    void onOfferwallAvailable(boolean available);
    void onOfferwallOpened();
    void onOfferwallShowFailed(IronSourceError error);
    boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
    void onGetOfferwallCreditsFailed(IronSourceError error);
    void onOfferwallClosed();
}
