package com.ralrovan.nuogameentry;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Bridge for the Facebook SDK: onCreate starts the flow. The two customEvent overloads differ only
 * by an optional JSON object of parameters.
 */
public interface INuoFacebookApi  {
    /**
     * Handle the on create flow for facebook api.
     *
     * @param activity The activity for facebook.
     */
    void onCreate(Activity activity);

    /**
     * Track a purchase event with facebook.
     * @param costPaid The total cost of the event.
     * @param currencyId The currency id to use.
     */
    void trackPurchaseEvent(float costPaid, int currencyId);

    /**
     * Track a custom event with facebook
     * @param eventId The id of the event being tracked
     */
    void customEvent(String eventId);

    /**
     * Track a custom event with facebook
     * @param eventId The id of the event being tracked
     * @param parameters The JSON encoded parameters
     */
    void customEvent(String eventId, JSONObject parameters);
}
