/*
 * Implements the billing service stub in process, keeping all its state in plain fields the tests
 * read directly. sell fills the catalogue with SKU detail JSON, which getSkuDetails returns for
 * known ids while recording each batch asked for. getBuyIntent records the payload, adds the
 * bought item to owned and prepares in result the purchase intent the test replays as the activity
 * result. getPurchases pages through owned one item per call, and consumePurchase removes an owned
 * item by its token.
 */
package com.ralrovan.nuogameentry.Billing.Google;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A paid Play Store for tests only: sells its catalogue, owns what was bought, pages owned items one a page. */
class TestStore extends IInAppBillingService.Stub {
    /**
     * Returned as is by isBillingSupported; 0 lets purchases through, and a test sets another
     * value to refuse them.
     */
    int billing = 0;
    final Map<String, String> catalogue = new LinkedHashMap<>();
    /**
     * One entry per getSkuDetails call, holding the ids asked for in that batch.
     */
    final List<List<String>> asked = new ArrayList<>();
    final List<String> owned = new ArrayList<>();
    String payload;
    /**
     * Set by getBuyIntent to the result a completed purchase would return.
     */
    Intent result;

    void sell(String id, String price, long micros, String currency) throws Exception {
        catalogue.put(id, new JSONObject().put("productId", id).put("title", id + " title").put("description", id + " text")
                .put("price", price).put("price_amount_micros", micros).put("price_currency_code", currency).toString());
    }

    /**
     * Builds the purchase JSON with an orderId of GPA. plus the token and a fixed purchaseTime,
     * appends it to owned and returns it.
     */
    String own(String id, String token, String player) throws Exception {
        String data = new JSONObject().put("orderId", "GPA." + token).put("productId", id).put("purchaseToken", token)
                .put("developerPayload", player).put("purchaseTime", 1700000000000L).toString();
        owned.add(data);
        return data;
    }

    @Override public int isBillingSupported(int v, String pkg, String type) { return billing; }

    @Override public Bundle getSkuDetails(int v, String pkg, String type, Bundle skus) {
        List<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
        asked.add(ids);
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) if (catalogue.containsKey(id)) details.add(catalogue.get(id));
        Bundle b = new Bundle();
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override public Bundle getBuyIntent(int v, String pkg, String sku, String type, String developerPayload) {
        payload = developerPayload;
        Bundle b = new Bundle();
        try {
            result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", own(sku, "tok-" + sku, developerPayload))
                    .putExtra("INAPP_DATA_SIGNATURE", "sig-" + sku);
        } catch (Exception e) { throw new RuntimeException(e); }
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override public Bundle getPurchases(int v, String pkg, String type, String token) {
        // A null token asks for the first page; each page holds owned item i and hands back i + 1
        // as the next token while items remain. With two items, null gives item 0 and token 1,
        // then token 1 gives item 1 and no token.
        int i = token == null ? 0 : Integer.parseInt(token);
        Bundle b = new Bundle();
        ArrayList<String> data = new ArrayList<>(), sigs = new ArrayList<>();
        if (i < owned.size()) { data.add(owned.get(i)); sigs.add("sig" + i); }
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        b.putString("INAPP_CONTINUATION_TOKEN", i + 1 < owned.size() ? String.valueOf(i + 1) : null);
        return b;
    }

    @Override public int consumePurchase(int v, String pkg, String token) {
        // Matches the token inside the stored JSON text and removes the first match, so a second
        // consume of the same token finds nothing and gets 8.
        for (String data : owned) if (data.contains("\"purchaseToken\":\"" + token + "\"")) { owned.remove(data); return 0; }
        return 8;
    }
}
