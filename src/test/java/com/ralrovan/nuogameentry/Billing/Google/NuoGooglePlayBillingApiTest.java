/*
 * Drives the Google Play billing plugin through NuoBilling against an in-process store binder,
 * then checks what reached the engine. Each test binds a store with start, calls NuoBilling, and
 * reads the recorded native calls with engine, which first waits for the GL thread to run
 * everything queued so far. setUp rebuilds the activity and empties the recorder, so each test
 * sees only its own calls. Activity results are replayed through the shadow activity to reach the
 * plugin's purchase handling.
 */
package com.ralrovan.nuogameentry.Billing.Google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.Billing.NuoBilling.ProductInfo;
import com.ralrovan.nuogameentry.Billing.NuoBilling.PurchaseRequestDeveloperInfo;
import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.ShadowNuoApplicationJNI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNuoApplicationJNI.class, ShadowNuoBilling.class})
public class NuoGooglePlayBillingApiTest {
    // BUY is both the request code the buy screen is launched with and the signal pushed for its
    // outcome; OWNED is the signal pushed for each owned item a purchase query finds.
    private static final int BUY = 65000, OWNED = 65001;
    private ActivityController<NuoActivityGame> controller;
    private NuoActivityGame game;
    private final TestStore store = new TestStore();

    @Before public void setUp() {
        ShadowNuoApplicationJNI.reset();
        // Cleared under the same lock the recorder appends under, as appends can come from the GL
        // thread.
        synchronized (ShadowNuoBilling.calls) { ShadowNuoBilling.calls.clear(); }
        // setup() takes the activity through create, start, resume and visible, so NuoBilling
        // already reports the Google marketplace before any binding, as the first test checks.
        controller = Robolectric.buildActivity(NuoActivityGame.class).setup();
        game = controller.get();
    }

    /** Binds billing to a store: the test store, or any other binder for the stand-in store. */
    private void start(IBinder binder) {
        // The action and package must match the intent the plugin binds with, or the shadow
        // application will not hand back this binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), binder);
        NuoBilling.startService();
        // The connection callback is delivered through the main looper, so billing is not ready
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached the engine, once the GL thread has run what was queued. */
    private List<String> engine() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs queued events in order, so once this countdown runs, every event
        // queued before it has run too; a wait that times out fails the test instead of reading a
        // partial list.
        game.getNuoView().queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // A copy is returned so later appends cannot change what the test asserts on.
        synchronized (ShadowNuoBilling.calls) { return new ArrayList<>(ShadowNuoBilling.calls); }
    }

    private static ProductInfo product(String id) { return new ProductInfo(id, 0.99f, 100); }

    @Test public void googlePluginBindsTheBillingServiceAndAsksIfBillingIsSupported() throws Exception {
        // Before binding, the marketplace already reads as Google, but the true marketplace
        // carries NONE and purchases are refused.
        assertEquals("google_play", NuoBilling.getMarketplace());
        assertEquals("google_play:NONE", NuoBilling.getTrueMarketplace());
        assertFalse(NuoBilling.canMakePurchases());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int bound = app.getBoundServiceConnections().size();
        // Binding adds exactly one service connection.
        start(store);
        assertEquals(bound + 1, app.getBoundServiceConnections().size());
        assertTrue(NuoBilling.canMakePurchases());
        // A nonzero answer from isBillingSupported turns canMakePurchases false without rebinding,
        // so the answer is not fixed at bind time.
        store.billing = 3;
        assertFalse(NuoBilling.canMakePurchases());
    }

    @Test public void productsTheStoreKnowsReachTheEngineAskedTwentyAtATime() throws Exception {
        store.sell("gems_100", "€0.99", 990000, "EUR");
        start(store);
        List<ProductInfo> wanted = new ArrayList<>();
        for (int i = 0; i < 20; i++) wanted.add(product("unknown" + i));
        wanted.add(product("gems_100"));
        // Twenty-one ids go out as a batch of twenty and then a batch of one; only the id the
        // catalogue knows comes back.
        NuoBilling.queryList(wanted);
        assertEquals(2, store.asked.size());
        assertEquals(20, store.asked.get(0).size());
        assertEquals(Arrays.asList("gems_100"), store.asked.get(1));
        // A price of 990000 micros arrives as the amount 0.99, and the currency string as the
        // number 978; the title and description are the ones sell wrote.
        assertEquals(Arrays.asList("addProduct(gems_100,gems_100 title,gems_100 text,€0.99,0.99,978)"), engine());
    }

    @Test public void unpaidStoreEndsTheBuyUnavailableWithoutReceipt() throws Exception {
        // A plain Binder does not implement the billing interface; binding still succeeds and
        // canMakePurchases says yes, while buying fails and no buy screen is launched.
        start(new Binder());
        assertTrue(NuoBilling.canMakePurchases());
        assertFalse(NuoBilling.buyProduct(product("gems_100"), new PurchaseRequestDeveloperInfo("player-1")));
        assertNull(shadowOf(game).getLastIntentSenderRequest());
        NuoBilling.queryList(Arrays.asList(product("gems_100")));
        NuoBilling.queryPurchasedItems();
        assertFalse(NuoBilling.consumeProduct("tok-gems_100"));
        // Of all four calls, only the failed buy reaches the engine, as one BUY signal with code 4
        // and an empty date and receipt; the list and purchase queries push nothing and consume
        // answers false.
        assertEquals(Arrays.asList("pushNativeSignal(" + BUY + ",4,,)"), engine());
    }

    @Test public void onlyAPaidBuyScreenCarriesTheReceiptUnderNuoBillingKeys() throws Exception {
        start(store);
        assertTrue(NuoBilling.buyProduct(product("gems_100"), new PurchaseRequestDeveloperInfo("player-1")));
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        assertEquals(BUY, request.requestCode);
        // The developer payload given to buyProduct reaches getBuyIntent unchanged.
        assertEquals("player-1", store.payload);
        // Three results in order: a cancel gives code 1 even though it carries a full receipt, an
        // OK result with code 0 but no purchase data gives 6, and only the complete result gives 0
        // with a receipt.
        shadowOf(game).callOnActivityResult(BUY, Activity.RESULT_CANCELED, new Intent(store.result));
        shadowOf(game).callOnActivityResult(BUY, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        shadowOf(game).callOnActivityResult(BUY, Activity.RESULT_OK, store.result);
        List<String> calls = engine();
        assertEquals(Arrays.asList("pushNativeSignal(" + BUY + ",1,,)", "pushNativeSignal(" + BUY + ",6,,)"), calls.subList(0, 2));
        calls = calls.subList(2, calls.size());
        assertEquals(1, calls.size());
        // The date field is the purchaseTime the store wrote, printed as a number.
        String prefix = "pushNativeSignal(" + BUY + ",0,1700000000000,";
        assertTrue(calls.get(0), calls.get(0).startsWith(prefix));
        // The receipt JSON is whatever lies between the prefix and the closing parenthesis the
        // recorder adds.
        JSONObject receipt = new JSONObject(calls.get(0).substring(prefix.length(), calls.get(0).length() - 1));
        assertEquals("sig-gems_100", receipt.getString("transaction_signature"));
        assertEquals(store.result.getStringExtra("INAPP_PURCHASE_DATA"), receipt.getString("transaction_receipt_raw"));
        assertEquals("GPA.tok-gems_100", receipt.getString("transaction_id"));
        assertEquals("gems_100", receipt.getString("product_id"));
        assertEquals("tok-gems_100", receipt.getString("transaction_token"));
        assertEquals("player-1", receipt.getString("user_id"));
    }

    @Test public void gameGivesBillingOnlyItsOwnRequestCode() throws Exception {
        start(store);
        // A result under another request code is not passed on to billing, and billing itself
        // declines that code, so it pushes nothing.
        shadowOf(game).callOnActivityResult(BUY + 7, Activity.RESULT_OK, new Intent());
        assertFalse(NuoBilling.onActivityResult(BUY + 7, Activity.RESULT_OK, null));
        // A RESPONSE_CODE extra stored as a long is still read, so this result surfaces as code 7.
        shadowOf(game).callOnActivityResult(BUY, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7L));
        assertEquals(Arrays.asList("pushNativeSignal(" + BUY + ",7,,)"), engine());
    }

    @Test public void ownedItemsReachTheEngineAcrossPagesAndConsumeOnce() throws Exception {
        // The test store pages one item per call, so these two owned items take two getPurchases
        // calls.
        store.own("gems_100", "tok-a", "player-1");
        store.own("gems_500", "tok-b", "player-1");
        start(store);
        NuoBilling.queryPurchasedItems();
        List<String> calls = engine();
        assertEquals(2, calls.size());
        // Each item arrives as its own OWNED signal, in the order it was owned, with the
        // purchaseTime as the date.
        assertTrue(calls.get(0).startsWith("pushNativeSignal(" + OWNED + ",0,1700000000000,") && calls.get(0).contains("tok-a"));
        assertTrue(calls.get(1).startsWith("pushNativeSignal(" + OWNED + ",0,1700000000000,") && calls.get(1).contains("tok-b"));
        assertTrue(NuoBilling.consumeProduct("tok-a"));
        // The first consume removes tok-a from the store; a repeat or an unknown token gets the
        // store's 8 and answers false.
        assertFalse(NuoBilling.consumeProduct("tok-a"));
        assertFalse(NuoBilling.consumeProduct("tok-unknown"));
    }

    @Test public void destroyingTheGameUnbindsBillingAndCallsAnswerDefaults() throws Exception {
        store.sell("gems_100", "€0.99", 990000, "EUR");
        start(store);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int unbound = app.getUnboundServiceConnections().size();
        // Destroying the game unbinds exactly one connection and leaves NuoBilling answering its
        // defaults.
        controller.pause().stop().destroy();
        assertEquals(unbound + 1, app.getUnboundServiceConnections().size());
        assertEquals("unhandled-platform", NuoBilling.getMarketplace());
        assertFalse(NuoBilling.canMakePurchases());
        assertFalse(NuoBilling.buyProduct(product("gems_100"), new PurchaseRequestDeveloperInfo("player-1")));
        // With billing gone, the query never reaches the store.
        NuoBilling.queryList(Arrays.asList(product("gems_100")));
        assertTrue(store.asked.isEmpty());
    }
}
