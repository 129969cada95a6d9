/*
 * Robolectric tests that drive the game's analytics wrappers and check what reaches each SDK.
 * setUp clears the wrappers' static running flags and the SDK singletons by reflection, so every
 * test configures its services from the start. The Adjust test swaps in a proxy activity handler
 * that records each call as text. The Amplitude test idles the client's worker looper and then
 * reads the rows it stored in its SQLite database. The Firebase tests read logged events and user
 * properties back from the instance, and the advertising-id lookup is seen through the handled
 * exceptions that Crittercism records.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.Pair;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Constants;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.crittercism.app.Crittercism;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrovan.nuogameentry.google.NuoFirebaseApiImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NuoAnalyticsTest {
    /**
     * Built fresh in setUp, with INTERNET granted on its application, before any service is
     * configured against it.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The services are process-wide singletons: start each test from none.
        reset(NuoAdjustApi.class, "sAdjustIsRunning", false);
        // With the flags false, the first configure call in each test is handled as the first one
        // in the process, even though earlier tests already ran one.
        reset(NuoAmplitudeApi.class, "sAmplitudeIsRunning", false);
        // Dropping the singletons makes the SDKs build new instances against this test's activity.
        reset(Adjust.class, "defaultInstance", null);
        reset(FirebaseAnalytics.class, "sInstance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the recording proxy from the factory and drops the instance that holds it, so
        // later tests don't write into an old list.
        AdjustFactory.setActivityHandler(null);
        reset(Adjust.class, "defaultInstance", null);
    }

    @Test
    public void adjustIsConfiguredOnceInSandboxAndGetsEventsAndLifecycle() {
        // Holds one text entry per recorded SDK call, in call order, for the single assertEquals
        // at the end.
        List<String> sdk = new ArrayList<>();
        // AdjustFactory hands this proxy to Adjust in place of a real activity handler, so every
        // call Adjust makes on it passes through the lambda.
        AdjustFactory.setActivityHandler((IActivityHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IActivityHandler.class}, (proxy, method, args) -> {
                    // Configuration calls carry an AdjustConfig and are recorded as method, token
                    // and environment, for example "init abcdefghijkl" followed by the sandbox
                    // constant.
                    if (args != null && args[0] instanceof AdjustConfig)
                        sdk.add(method.getName() + " " + ((AdjustConfig) args[0]).appToken + " " + ((AdjustConfig) args[0]).environment);
                    else if (args != null && args[0] instanceof AdjustEvent) {
                        AdjustEvent e = (AdjustEvent) args[0];
                        // Revenue is added only when the event has one;
                        // trackPurchaseEvent("tok222", 0.99f, 3) is expected to give "tok222 2.97
                        // USD", which is price times quantity.
                        sdk.add(e.eventToken + (e.revenue == null ? "" : " " + e.revenue.floatValue() + " " + e.currency));
                    } else if (method.getName().matches("onPause|onResume"))
                        sdk.add(method.getName());
                    // A proxy that returns null for a method with a primitive return type throws
                    // NullPointerException, so boolean methods get false and every other method
                    // gets null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // Sent before any configure, this event is expected not to reach the handler: "early1" is
        // absent from the expected list.
        NuoAdjustApi.trackCustomEvent("early1");
        NuoAdjustApi.adjustConfigure(activity, "abcdefghijkl");
        // A second configure with another token is expected to cause no second init.
        NuoAdjustApi.adjustConfigure(activity, "mnopqrstuvwx");
        NuoAdjustApi.trackCustomEvent("tok111");
        NuoAdjustApi.trackPurchaseEvent("tok222", 0.99f, 3);
        NuoAnalytics.onPause();
        NuoAnalytics.onResume();
        // The proxy records each call it can identify from its arguments or name, so the two
        // wrapper calls must be the only ones matching these patterns.
        assertEquals(Arrays.asList("init abcdefghijkl " + AdjustConfig.ENVIRONMENT_SANDBOX, "tok111", "tok222 2.97 USD",
                "onPause", "onResume"), sdk);
    }

    @Test
    public void amplitudeStoresEventsUserAndPropertyOperationsAndDropsEventsWhileOptedOut() throws Exception {
        NuoAmplitudeApi.amplitudeConfigure(activity, "amp-key", "user-1");
        // Expected to be ignored: the stored events carry user-1, not user-2.
        NuoAmplitudeApi.amplitudeConfigure(activity, "other-key", "user-2");
        NuoAmplitudeApi.customEvent("match_start", new JSONObject("{\"mode\":\"5v5\"}"));
        // The event logged between opt-out on and off is not stored, which leaves two events in
        // total.
        NuoAmplitudeApi.setOptOut(true);
        NuoAmplitudeApi.customEvent("hidden", new JSONObject());
        NuoAmplitudeApi.setOptOut(false);
        // Amplitude stores the unit price 0.99 together with quantity 3, while Adjust above
        // received the total 2.97.
        NuoAmplitudeApi.purchaseEvent("gems_100", 0.99f, 3);
        // Only the client's current user id changes; the events already stored keep user-1.
        NuoAmplitudeApi.setUserID("user-3");
        NuoAmplitudeApi.setUserProperty("rank", "gold");
        NuoAmplitudeApi.setOnceUserProperty("first_hero", "PlaceholderAlpha");
        // Both set-once calls are stored as separate operations; the client does not drop the
        // second one.
        NuoAmplitudeApi.setOnceUserProperty("first_hero", "PlaceholderBravo");
        NuoAmplitudeApi.incrementUserProperty("matches", 2);
        // Increments are stored one per call (2, then 3) and are not summed on the client.
        NuoAmplitudeApi.incrementUserProperty("matches", 3);
        NuoAmplitudeApi.setUserProperty("temp", 1);
        NuoAmplitudeApi.unsetUserProperty("temp");

        // The client stores on its own thread; wait for it, then read its store.
        Field logThread = Amplitude.getInstance().getClass().getDeclaredField("logThread");
        logThread.setAccessible(true);
        // Runs every task queued on that thread's looper, so all writes are in the database before
        // it is read.
        shadowOf(((HandlerThread) logThread.get(Amplitude.getInstance())).getLooper()).idle();
        List<JSONObject> events = stored("events");
        assertEquals(2, events.size());
        assertEquals("match_start", events.get(0).getString("event_type"));
        assertEquals("user-1", events.get(0).getString("user_id"));
        assertEquals("5v5", events.get(0).getJSONObject("event_properties").getString("mode"));
        // Revenue details sit under api_properties rather than event_properties.
        JSONObject revenue = events.get(1).getJSONObject("api_properties");
        assertEquals(Constants.AMP_REVENUE_EVENT, events.get(1).getString("event_type"));
        assertEquals("gems_100", revenue.getString("productId"));
        assertEquals(3, revenue.getInt("quantity"));
        assertEquals(0.99, revenue.getDouble("price"), 1e-5);
        assertEquals("user-3", Amplitude.getInstance().getUserId());
        List<String> operations = new ArrayList<>();
        // Each identify row is one operation, read in id order, so the list keeps the call order.
        for (JSONObject identify : stored("identifys"))
            operations.add(identify.getJSONObject("user_properties").toString());
        assertEquals(Arrays.asList("{\"$set\":{\"rank\":\"gold\"}}", "{\"$setOnce\":{\"first_hero\":\"PlaceholderAlpha\"}}",
                "{\"$setOnce\":{\"first_hero\":\"PlaceholderBravo\"}}", "{\"$add\":{\"matches\":2}}", "{\"$add\":{\"matches\":3}}",
                "{\"$set\":{\"temp\":1}}", "{\"$unset\":{\"temp\":\"-\"}}"), operations);
    }

    @Test
    public void onCreateConfiguresFirebaseAndStartsTheAdvertisingIdLookup() throws Exception {
        // Handled exceptions gather across tests, so the count taken before is the baseline for
        // the check at the end.
        int reports = adIdReports();
        NuoAnalytics.onCreate(activity);
        // The int slot 2 reaches the Firebase bundle as the string "2".
        NuoAnalytics.customEvent("hero_pick", new JSONObject("{\"hero\":\"PlaceholderAlpha\",\"slot\":2}"));
        // One purchase is expected to produce three Firebase events; the last one carries USD and
        // an amount of 0.99 × 3 = 2.97.
        NuoAnalytics.trackPurchaseEvent("gems_100", 0.99f, 3);
        NuoAnalytics.setUserID("u9");
        // User property values are stored as strings, so 12 is read back as "12".
        NuoAnalytics.setUserProperty("level", 12);
        NuoAnalytics.setOnceUserProperty("region", "eu");

        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(activity);
        List<Pair<String, Bundle>> events = firebase.getLoggedEvents();
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> e : events) names.add(e.first);
        assertEquals(Arrays.asList("hero_pick", "inapp_purchase", FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, "iap_purchase"), names);
        assertEquals("PlaceholderAlpha", events.get(0).second.getString("hero"));
        assertEquals("2", events.get(0).second.getString("slot"));
        assertEquals("USD", events.get(3).second.getString(FirebaseAnalytics.Param.CURRENCY));
        assertEquals(2.97, events.get(3).second.getDouble("amount"), 1e-5);
        assertEquals("u9", firebase.getUserId());
        Map<String, String> properties = firebase.getUserProperties();
        assertEquals("12", properties.get("level"));
        assertEquals("eu", properties.get("region"));

        // Without Play services on the device the lookup fails and is reported.
        for (int i = 0; i < 100 && adIdReports() == reports; i++) Thread.sleep(20);
        // Exactly one new report is expected from this onCreate.
        assertEquals(reports + 1, adIdReports());
    }

    @Test
    public void firebaseIncrementAddsToTheStoredValue() {
        // Used directly, without NuoAnalytics, to test increments on their own.
        NuoFirebaseApiImpl firebase = new NuoFirebaseApiImpl();
        firebase.firebaseConfigure(activity);
        firebase.setUserProperty("matches", 10);
        // The increment adds to the stored value: 10 + 1 gives "11", and 1.5 + 0.25 gives "1.75"
        // below.
        firebase.incrementUserProperty("matches", 1);
        firebase.setUserProperty("kda", 1.5f);
        firebase.incrementUserProperty("kda", 0.25f);
        Map<String, String> properties = FirebaseAnalytics.getInstance(activity).getUserProperties();
        assertEquals("11", properties.get("matches"));
        assertEquals("1.75", properties.get("kda"));
    }

    /**
     * Counts the recorded handled exceptions whose message starts with the advertising-id failure
     * text.
     */
    private static int adIdReports() {
        int count = 0;
        for (Throwable t : Crittercism.getHandledExceptions())
            if (t.getMessage().startsWith("Unable to fetch ADD-ID")) count++;
        return count;
    }

    /**
     * Opens Amplitude's database read-only at the activity's database path and parses the event
     * column of each row as JSON, ordered by id, which is the insert order; table is concatenated
     * into the SQL and is only called here with "events" and "identifys".
     */
    private List<JSONObject> stored(String table) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath(Constants.DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("SELECT event FROM " + table + " ORDER BY id", null)) {
            while (c.moveToNext()) rows.add(new JSONObject(c.getString(0)));
        }
        return rows;
    }

    /**
     * Sets a static field, passing null as the receiver, which works only because every field
     * reset here is static.
     */
    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
