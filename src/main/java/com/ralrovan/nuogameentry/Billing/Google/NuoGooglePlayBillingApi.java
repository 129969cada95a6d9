/*
 * Connects the engine's NuoBilling layer to the Play Store's in-app billing service through its
 * AIDL interface, version 3, for one-off in-app items. internalStartService binds the service, and
 * the connection callback fills mService later. Product queries, owned-item queries and buy
 * results are all turned into engine signals. sendPurchaseResponse packs a paid purchase into a
 * JSON receipt and queues pushNativeSignal on the NuoView. internalOnDestroy unbinds and clears
 * the service, after which internalStartService can bind again.
 */
package com.ralrovan.nuogameentry.Billing.Google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Billing of the GOOGLE storefront: in-app billing API v3 against the Play Store's billing
 * service. Until internalStartService has bound the service, every query answers its default.
 */
public class NuoGooglePlayBillingApi extends NuoBilling {
	private static final int API_VERSION					= 3;
	private static final String ITEM_TYPE_INAPP				= "inapp";
	private static final int MAX_SKUS_PER_QUERY				= 20;

	/**
	 * These are response codes of the billing API. RESULT_ERROR is also used here for a buy that
	 * returns no intent, and for an OK that comes without purchase data.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK				= 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED	= 1;
	private static final int BILLING_RESPONSE_RESULT_ERROR			= 6;

	private static final String RESPONSE_CODE				= "RESPONSE_CODE";
	private static final String BUY_INTENT					= "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA			= "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE		= "INAPP_DATA_SIGNATURE";

	/**
	 * mService is set and cleared by mConnection's callbacks on the main thread, and cleared on
	 * destroy. mBound tracks bindService separately, because a bind can succeed before the
	 * connection arrives.
	 */
	private IInAppBillingService mService = null;
	private boolean mBound = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service)	{ mService = IInAppBillingService.Stub.asInterface(service); }
		@Override public void onServiceDisconnected(ComponentName name)					{ mService = null; }
	};

	protected NuoGooglePlayBillingApi(Activity popActivity, NuoView popView) { super(popActivity, popView); }

	public static void onCreate(Activity popActivity, NuoView popView)
	{
		// Installs this store as NuoBilling's singleton, replacing any earlier instance.
		mSingleton = new NuoGooglePlayBillingApi(popActivity, popView);
	}

	@Override protected String internalGetMarketplace()			{ return "google_play"; }
	@Override protected void internalOnResume()					{ }

	@Override
	protected void internalStartService()
	{
		// Starting again while bound does nothing, so the connection is never bound twice.
		if (mBound) { return; }
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package means only the Play Store app can answer the bind.
		intent.setPackage("com.android.vending");
		try {
			// bindService returns false when there is no such service. mBound then stays false and
			// mService null, so the billing calls keep giving their defaults.
			mBound = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			NuoLog.reportError("NuoGooglePlayBillingApi: binding the billing service failed: ", e);
		}
	}

	@Override
	protected void internalOnDestroy()
	{
		// Unbinding a connection that was never bound would throw, hence the mBound check.
		if (mBound) { mActivity.unbindService(mConnection); mBound = false; }
		mService = null;
	}

	@Override
	protected boolean internalCanMakePurchases()
	{
		if (mService == null) { return false; }
		try {
			// Any code other than OK, such as billing being unavailable, means no purchases can be
			// made.
			return mService.isBillingSupported(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
		} catch (Exception e) {
			NuoLog.reportError("NuoGooglePlayBillingApi: isBillingSupported failed: ", e);
			return false;
		}
	}

	/**
	 * Each product the store knows reaches the engine with its price as the store shows it, the
	 * amount in the currency's units and the currency's ISO 4217 numeric code as amountUnit.
	 */
	@Override
	protected void internalQueryProductList(List<ProductInfo> products)
	{
		if (mService == null) { return; }
		ArrayList<String> ids = new ArrayList<String>();
		for (ProductInfo product : products) { ids.add(product.id); }
		try {
			// The store takes at most 20 ids a query.
			for (int first = 0; first < ids.size(); first += MAX_SKUS_PER_QUERY) {
				Bundle query = new Bundle();
				// For example, 45 ids go out as three queries: ids 0–19, 20–39 and 40–44.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(ids.subList(first, Math.min(first + MAX_SKUS_PER_QUERY, ids.size()))));
				Bundle details = mService.getSkuDetails(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, query);
				ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
				// A failed batch stops the whole query. Products from earlier batches have already
				// been added.
				if (responseCode(details) != BILLING_RESPONSE_RESULT_OK || list == null) {
					NuoLog.log_warning("NuoGooglePlayBillingApi: getSkuDetails answered %d", responseCode(details));
					return;
				}
				for (String json : list) {
					JSONObject sku = new JSONObject(json);
					// For example, 1990000 micros gives an amount of 1.99.
					addProduct(sku.getString("productId"), sku.optString("title"), sku.optString("description"), sku.optString("price"),
							sku.optLong("price_amount_micros") / 1000000.0f, currencyNumber(sku.optString("price_currency_code")));
				}
			}
		} catch (Exception e) {
			NuoLog.reportError("NuoGooglePlayBillingApi: product query failed: ", e);
		}
	}

	@Override
	protected void internalQueryPurchasedItems()
	{
		if (mService == null) { return; }
		try {
			String continuationToken = null;
			// Pages through owned items. Each answer may carry a continuation token for the next
			// call, and the loop ends at a page that has none.
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				int code = responseCode(owned);
				if (code != BILLING_RESPONSE_RESULT_OK) {
					NuoLog.log_warning("NuoGooglePlayBillingApi: getPurchases answered %d", code);
					return;
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; data != null && i < data.size(); ++i) {
					// Each owned item reaches the engine as SIGNAL_NATIVE_PURCHASED_ITEM with code
					// OK, so its receipt is built as for a fresh purchase.
					sendPurchaseResponse(new PurchaseResponse(SIGNAL_NATIVE_PURCHASED_ITEM, code, data.get(i), signatures.get(i)));
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null);
		} catch (Exception e) {
			NuoLog.reportError("NuoGooglePlayBillingApi: purchase query failed: ", e);
		}
	}

	/**
	 * Returns whether the store's buy screen was started; its result comes back through
	 * internalOnActivityResult. A store that answers at once sends that answer to the engine.
	 */
	@Override
	protected boolean internalBuyProduct(ProductInfo productID, PurchaseRequestDeveloperInfo developerInfo)
	{
		if (mService == null) { return false; }
		try {
			// The player UUID goes out as the developer payload. sendPurchaseResponse later reads
			// it back as REDIS_USER_ID in the receipt.
			Bundle buy = mService.getBuyIntent(API_VERSION, mActivity.getPackageName(), productID.id, ITEM_TYPE_INAPP, developerInfo.playerUUID);
			int code = responseCode(buy);
			PendingIntent buyIntent = buy.getParcelable(BUY_INTENT);
			if (code != BILLING_RESPONSE_RESULT_OK || buyIntent == null) {
				// An OK code without an intent is reported as RESULT_ERROR, so the engine never
				// sees OK when there is nothing to buy.
				sendPurchaseResponse(new PurchaseResponse(SIGNAL_BUY_INTENT_FINISHED, (code != BILLING_RESPONSE_RESULT_OK) ? code : BILLING_RESPONSE_RESULT_ERROR, null, null));
				return false;
			}
			// The request code SIGNAL_BUY_INTENT_FINISHED is what internalOnActivityResult checks
			// to claim the result.
			mActivity.startIntentSenderForResult(buyIntent.getIntentSender(), SIGNAL_BUY_INTENT_FINISHED, new Intent(), 0, 0, 0);
			return true;
		} catch (Exception e) {
			NuoLog.reportError("NuoGooglePlayBillingApi: buying " + productID.id + " failed: ", e);
			return false;
		}
	}

	@Override
	protected boolean internalOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != SIGNAL_BUY_INTENT_FINISHED) { return false; }
		// A buy screen the player left is cancelled, whatever it holds; an OK without a signed purchase is no purchase.
		String purchase = (data != null) ? data.getStringExtra(INAPP_PURCHASE_DATA) : null;
		String signature = (data != null) ? data.getStringExtra(INAPP_DATA_SIGNATURE) : null;
		// Without data, responseCode sees a null bundle and gives OK. The next check then turns
		// that into an error, because there is no purchase.
		int code = (resultCode == Activity.RESULT_CANCELED) ? BILLING_RESPONSE_RESULT_USER_CANCELED : responseCode((data != null) ? data.getExtras() : null);
		if (code == BILLING_RESPONSE_RESULT_OK && (purchase == null || signature == null)) { code = BILLING_RESPONSE_RESULT_ERROR; }
		sendPurchaseResponse(new PurchaseResponse(requestCode, code, purchase, signature));
		// Returning true tells the caller that this result was handled here.
		return true;
	}

	@Override
	protected boolean internalConsumeProduct(String popToken)
	{
		if (mService == null) { return false; }
		try {
			// Returns true only for OK; any other code, or a remote failure, gives false.
			return mService.consumePurchase(API_VERSION, mActivity.getPackageName(), popToken) == BILLING_RESPONSE_RESULT_OK;
		} catch (Exception e) {
			NuoLog.reportError("NuoGooglePlayBillingApi: consuming a purchase failed: ", e);
			return false;
		}
	}

	/**
	 * Sends a store answer to the engine on the GL thread. A paid purchase carries its receipt
	 * (JSON under NuoBilling's keys) and its purchase time; any other answer carries neither.
	 */
	private void sendPurchaseResponse(PurchaseResponse response)
	{
		int code = response.mResponseCode;
		String date = "";
		String receipt = "";
		// Only an OK answer with data gets a receipt. Unreadable data downgrades the answer to an
		// error with an empty date and receipt.
		if (code == BILLING_RESPONSE_RESULT_OK && response.mData != null) {
			try {
				JSONObject purchase = new JSONObject(response.mData);
				JSONObject json = new JSONObject();
				json.put(TRANSACTION_SIGNATURE, response.mSignature);
				json.put(TRANSACTION_RECEIPT_RAW, response.mData);
				json.put(REDIS_TRANSACTION_ID, purchase.optString("orderId"));
				json.put(REDIS_PRODUCT_ID, purchase.optString("productId"));
				json.put(REDIS_TRANSACTION_TOKEN, purchase.optString("purchaseToken"));
				json.put(REDIS_USER_ID, purchase.optString("developerPayload"));
				// purchaseTime is in milliseconds since the epoch and is passed on as decimal
				// text. If it is missing, the date is "0".
				date = String.valueOf(purchase.optLong("purchaseTime"));
				receipt = json.toString();
			} catch (JSONException e) {
				NuoLog.reportError("NuoGooglePlayBillingApi: unreadable purchase data: ", e);
				code = BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		// These are copied into finals for the Runnable. The signal is the request code that
		// produced the answer, for example SIGNAL_BUY_INTENT_FINISHED or
		// SIGNAL_NATIVE_PURCHASED_ITEM.
		final int signal = response.mRequestCode;
		final int signalCode = code;
		final String signalDate = date;
		final String signalReceipt = receipt;
		mNuoView.queueEvent(new Runnable() {
			@Override
			public void run() {
				pushNativeSignal(signal, signalCode, signalDate, signalReceipt);
			}
		});
	}

	/** The store leaves the code out when all went well, and may give it as an int or a long. */
	private static int responseCode(Bundle bundle)
	{
		Object code = (bundle != null) ? bundle.get(RESPONSE_CODE) : null;
		// For example, a bundle with no RESPONSE_CODE gives 0 (OK), and a Long 7 gives 7.
		return (code instanceof Number) ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private static int currencyNumber(String currencyCode)
	{
		// Currency.getNumericCode exists only from API 24 (N) on. Older devices and an empty code
		// give 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || currencyCode.isEmpty()) { return 0; }
		return Currency.getInstance(currencyCode).getNumericCode();
	}
}
