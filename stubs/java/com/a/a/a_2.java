// Stand-in for the analytics client (com.a.a.a_2, as the game calls it): keeps what it is given; there is no server to send it to.
package com.a.a;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * a(): the one client. b() and a(Application): session and foreground tracking, with no
 * sessions to track here; a(Context, apiKey, userId): initialize; a(name, JSON): log an event;
 * a(product, quantity, price): log revenue; c(userId): set the user id; a(boolean): opt out;
 * a(JSON, replace): set user properties; a(h): apply an identify.
 * Nothing is kept before initialize or while opted out.
 */
public class a_2 {
    public static final String REVENUE_EVENT = "revenue_amount";

    private static a_2 sInstance;

    private String mApiKey;
    private String mUserId;
    private boolean mOptOut;

    private final List<JSONObject> mEvents = new ArrayList<JSONObject>();
    private JSONObject mUserProperties = new JSONObject();

    public static synchronized a_2 a() {
        if (sInstance == null)
            sInstance = new a_2();
        return sInstance;
    }

    public synchronized a_2 b() {
        return this;
    }

    public synchronized a_2 a(Context context, String apiKey, String userId) {
        if (context == null || apiKey == null || apiKey.isEmpty())
            return this;
        mApiKey = apiKey;
        if (userId != null)
            mUserId = userId;
        return this;
    }

    public synchronized a_2 a(Application application) {
        return this;
    }

    public synchronized void a(String eventType, JSONObject eventProperties) {
        if (!canLog() || eventType == null)
            return;
        try {
            JSONObject event = new JSONObject();
            event.put("event_type", eventType);
            event.put("user_id", mUserId);
            event.put("event_properties", eventProperties != null ? new JSONObject(eventProperties.toString()) : new JSONObject());
            mEvents.add(event);
        } catch (JSONException e) {
            // an event that cannot be copied is dropped
        }
    }

    public synchronized void a(String productId, int quantity, double price) {
        try {
            JSONObject revenue = new JSONObject();
            revenue.put("productId", productId);
            revenue.put("quantity", quantity);
            revenue.put("price", price);
            revenue.put("revenue", quantity * price);
            a(REVENUE_EVENT, revenue);
        } catch (JSONException e) {
            // dropped
        }
    }

    public synchronized void c(String userId) {
        mUserId = userId;
    }

    public synchronized void a(boolean optOut) {
        mOptOut = optOut;
    }

    public synchronized void a(JSONObject userProperties, boolean replace) {
        if (!canLog() || userProperties == null)
            return;
        try {
            if (replace)
                mUserProperties = new JSONObject();
            Iterator<String> keys = userProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mUserProperties.put(key, userProperties.get(key));
            }
        } catch (JSONException e) {
            // properties that cannot be copied are dropped
        }
    }

    public synchronized void a(h identify) {
        if (!canLog() || identify == null)
            return;
        try {
            identify.applyTo(mUserProperties);
        } catch (JSONException e) {
            // dropped
        }
    }

    /** Events kept so far, oldest first: event_type, user_id, event_properties. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<JSONObject>(mEvents);
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized JSONObject getUserProperties() {
        try {
            return new JSONObject(mUserProperties.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private boolean canLog() {
        return mApiKey != null && !mOptOut;
    }
}
