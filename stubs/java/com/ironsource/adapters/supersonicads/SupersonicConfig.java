// Stand-in for the ironSource offerwall SDK's configuration (com.ironsource.adapters.supersonicads.SupersonicConfig).
package com.ironsource.adapters.supersonicads;

import java.util.HashMap;
import java.util.Map;

/**
 * One configuration object; it keeps the custom parameters sent with each offerwall request.
 */
public class SupersonicConfig {
    private static SupersonicConfig sConfig;

    private final Map<String, String> mOfferwallCustomParams = new HashMap<String, String>();

    private SupersonicConfig() {
    }

    public static synchronized SupersonicConfig getConfigObj() {
        if (sConfig == null)
            sConfig = new SupersonicConfig();
        return sConfig;
    }

    public synchronized void setOfferwallCustomParams(Map<String, String> params) {
        mOfferwallCustomParams.clear();
        if (params != null)
            mOfferwallCustomParams.putAll(params);
    }

    /** The parameters kept for the next offerwall request. */
    public synchronized Map<String, String> getOfferwallCustomParams() {
        return new HashMap<String, String>(mOfferwallCustomParams);
    }
}
