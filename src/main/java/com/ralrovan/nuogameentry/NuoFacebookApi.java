/*
 * initialize loads NuoFacebookApiImpl by name once; later calls keep the first instance. The other
 * methods forward to that instance, so initialize must run before onCreate, and onCreate must run
 * before the implementation will log events. A failed load is reported through NuoLog and leaves
 * the instance null.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Static front that loads the implementation by name. When the class is absent, every call does
 * nothing.
 */
public class NuoFacebookApi {
    /**
     * Set only by initialize. It stays null after a failed load, and a later initialize then tries
     * the load again.
     */
    private static INuoFacebookApi smInstance;

    public static void initialize() {
        if(smInstance != null)
            return;
        try {
            smInstance = (INuoFacebookApi) Class.forName("com.ralrovan.nuogameentry.NuoFacebookApiImpl").newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            NuoLog.reportError("Unable to load the Facebook implementation", e);
        }
    }

    public static void onCreate(Activity activity) {
        if(smInstance != null)
            smInstance.onCreate(activity);
    }

    public static void trackPurchaseEvent(float costPaid, int currencyId) {
        if(smInstance != null)
            smInstance.trackPurchaseEvent(costPaid, currencyId);
    }

    public static void customEvent(String eventId) {
        if(smInstance != null)
            smInstance.customEvent(eventId);
    }

    public static void customEvent(String eventId, JSONObject parameters) {
        if(smInstance != null)
            smInstance.customEvent(eventId, parameters);
    }
}
