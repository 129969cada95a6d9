/*
 * One Robolectric test that starts the Facebook SDK through NuoServices.onCreate and checks it
 * against the app id in resources. It then turns on debug and app-event logging so the SDK writes
 * a "Created app event" line for each event, collects those lines from ShadowLog, and checks the
 * value, currency, event names and parameters that the wrapper calls produced.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.ralrovan.nuogameentry.Services.NuoServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NuoFacebookApiTest {
    @Test
    public void servicesStartTheSdkThatLogsPurchasesAndCustomEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NuoServices.onCreate(activity);
        assertTrue(FacebookSdk.isInitialized());
        assertEquals(activity.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId());

        // The SDK writes each event it creates to the log once asked to.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Clearing the log leaves only the lines from the calls below.
        ShadowLog.clear();
        // The test expects currency code 978 to show up as EUR next to a value of 4.99.
        NuoFacebookApi.trackPurchaseEvent(4.99f, 978);
        // Expected to create no event: only three events are counted, and the second of them is
        // tutorial_done.
        NuoFacebookApi.trackPurchaseEvent(1f, 1000);
        NuoFacebookApi.customEvent("tutorial_done");
        NuoFacebookApi.customEvent("level_up", new JSONObject("{\"level\":5}"));

        List<String> created = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.startsWith("Created app event")) created.add(item.msg);
        // Debug is turned off before the assertions so it stays off even if one of them fails.
        FacebookSdk.setIsDebugEnabled(false);
        assertEquals(3, created.size());
        assertTrue(created.get(0), created.get(0).contains("\"_valueToSum\":4.99") && created.get(0).contains("EUR"));
        assertTrue(created.get(1), created.get(1).contains("\"_eventName\":\"tutorial_done\""));
        // The int 5 from the JSON is logged as the string "5".
        assertTrue(created.get(2), created.get(2).contains("\"_eventName\":\"level_up\"") && created.get(2).contains("\"level\":\"5\""));
    }
}
