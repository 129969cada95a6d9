/*
 * Chooses a store-specific billing class from the build's storefront and calls its static
 * onCreate(Activity, NuoView) by reflection. The static facade methods then forward to
 * mSingleton's internal hooks, returning a neutral value (no-op, false, or a placeholder
 * marketplace string) while it is null. Subclasses implement the abstract hooks, and
 * internalOnPause alone has an empty default. The native methods hand product details and numbered
 * signals to native code, and the nested classes carry product, buyer and purchase-result data.
 */
package com.ralrovan.nuogameentry.Billing;

import android.app.Activity;
import android.content.Intent;

import com.ralrovan.nuogameentry.NuoBuildConfiguration;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;

import java.lang.reflect.Method;
import java.util.List;

public abstract class NuoBilling {
	protected static final boolean LOG_ENABLED = true;

	protected static final String TRANSACTION_SIGNATURE		= "transaction_signature";	
	protected static final String TRANSACTION_RECEIPT_RAW	= "transaction_receipt_raw";
	protected static final String REDIS_TRANSACTION_ID		= "transaction_id";
	protected static final String REDIS_PRODUCT_ID			= "product_id";
	protected static final String REDIS_TRANSACTION_TOKEN	= "transaction_token";
	protected static final String REDIS_USER_ID				= "user_id";	
	
	/**
	 * The first signal value equals this range constant, and the signals below count upward from
	 * it: 65000, then 65001.
	 */
	protected static final int SIGNAL_VALUE_RANGE			= 65000;
	protected static final int SIGNAL_BUY_INTENT_FINISHED	= 65000;
	protected static final int SIGNAL_NATIVE_PURCHASED_ITEM	= 65001;
	
	/**
	 * Not assigned in this class, so the facade stays inert until something else sets it;
	 * onDestroy clears it again.
	 */
	protected static NuoBilling mSingleton;	
	protected Activity mActivity = null;
	protected NuoView mNuoView = null;
	
	protected NuoBilling(Activity popActivity, NuoView popView) { mActivity = popActivity; mNuoView = popView; }
	
	public static void onCreate(Activity popActivity, NuoView popView)
	{
		String className = "";
		// GOOGLE and SAMSUNG share one class; any storefront not listed leaves the name empty, so
		// Class.forName throws and only a log line results.
		switch (NuoBuildConfiguration.STOREFRONT)
		{
			case GOOGLE:
			case SAMSUNG:	className = "com.ralrovan.nuogameentry.Billing.Google.NuoGooglePlayBillingApi";	break;
			case AMAZON:	className = "com.ralrovan.nuogameentry.Billing.Amazon.NuoAmazonBillingApi";		break;
			case GIANT:		className = "com.ralrovan.nuogameentry.Billing.Giant.NuoGiantBillingApi";			break;
			case NETEASE:	className = "com.ralrovan.nuogameentry.Billing.Netease.NuoNeteaseBillingApi";		break;
			case NEUNION:   className = "com.ralrovan.nuogameentry.Billing.NEUnion.NuoNeunionBillingApi";      break;
			default:
				break;
		}
		
		try {
			Class<?> serviceClass = Class.forName(className);
			// The loaded class must declare a public static onCreate(Activity, NuoView); invoke
			// gets null as receiver because the method is static, and any reflective failure,
			// including an exception thrown inside that onCreate, lands in the catch.
			Method method = serviceClass.getMethod("onCreate", Activity.class, NuoView.class);
			method.invoke(null, popActivity, popView);
		} catch(Exception e) {
			NuoLog.log("Failed to load IAP Service!");
		}		
	}
	
	public static void onResume()									{ if (mSingleton == null) { return; } mSingleton.internalOnResume(); }
	public static void onPause()									{ if (mSingleton == null) { return; } mSingleton.internalOnPause(); }
	
	public static String getMarketplace()							{ if (mSingleton == null) { return "unhandled-platform";	} return mSingleton.internalGetMarketplace();	}
	/**
	 * Appends the build's true storefront after a colon, so with no billing loaded the result is
	 * unhandled-platform, a colon, then that storefront.
	 */
	public static String getTrueMarketplace()						{ return getMarketplace() + ":" + NuoBuildConfiguration.TRUE_STOREFRONT; }
	public static void startService()								{ if (mSingleton == null) { return; } mSingleton.internalStartService(); }
	public static void queryList(List<ProductInfo> products)		{ if (mSingleton == null) { return; } mSingleton.internalQueryProductList(products); }
	/**
	 * Returns false when no backend is loaded, otherwise whatever the backend reports for starting
	 * the purchase.
	 */
	public static boolean buyProduct(ProductInfo pid, PurchaseRequestDeveloperInfo developerInfo) { if (mSingleton == null) { return false; } return mSingleton.internalBuyProduct(pid, developerInfo);	}
	/**
	 * Returns false when no backend exists, telling the caller the activity result was not handled
	 * here.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) { if (mSingleton == null) { return false; } return mSingleton.internalOnActivityResult(requestCode, resultCode, data); }	
	/**
	 * Runs the backend's teardown first, then drops the reference so every later facade call
	 * becomes a no-op.
	 */
	public static void onDestroy()									{ if (mSingleton == null) { return; }	mSingleton.internalOnDestroy();	mSingleton = null; }
	public static boolean canMakePurchases()						{ if (mSingleton == null) { return false; }	return mSingleton.internalCanMakePurchases(); }
	public static void queryPurchasedItems()						{ if (mSingleton == null) { return; }	mSingleton.internalQueryPurchasedItems(); }
	public static boolean consumeProduct(String popToken)			{ if (mSingleton == null) { return false; }	return mSingleton.internalConsumeProduct(popToken); }

	public static native void addProduct(String productID, String title, String description, String price, float amount, int amountUnit);
	public static native boolean pushNativeSignal(int signal, int code, String date, String receipt);

	protected abstract String internalGetMarketplace();
	protected abstract void internalOnResume();
	protected void internalOnPause()								{ }
	protected abstract void internalStartService();
	protected abstract boolean internalCanMakePurchases();
	protected abstract void internalQueryProductList(List<ProductInfo> products);
	protected abstract void internalQueryPurchasedItems();
	protected abstract boolean internalBuyProduct(ProductInfo productID, PurchaseRequestDeveloperInfo developerInfo);
	protected abstract boolean internalOnActivityResult(int requestCode, int resultCode, Intent data);
	protected abstract void internalOnDestroy();
	protected abstract boolean internalConsumeProduct(String popToken);
	
	// -----------------------
	// --- Product Details ---
	// -----------------------
	public static class ProductInfo {
		/**
		 * Store product id, paired with the price and amount given to the constructor; queryList
		 * takes a list of these and buyProduct a single one.
		 */
		public String			id;
		public float			price;
		public int				amount;
		
		public ProductInfo(String i, float p, int a) { id = i; price = p; amount = a; }
	}
	
	public static class PurchaseRequestDeveloperInfo {
		/**
		 * Player identifier handed to the store backend alongside a purchase request.
		 */
		public String			playerUUID;
		
		public PurchaseRequestDeveloperInfo(String uuid) { playerUUID = uuid; }
	}
	
	// -------------------------
	// --- Purchase Response ---
	// -------------------------
	public class PurchaseResponse {
		/**
		 * Keeps the request and response codes with the raw purchase data and its signature
		 * exactly as given to the constructor, without parsing or checking them.
		 */
		public int					mRequestCode;
		public int					mResponseCode;
		public String 				mData;
		public String 				mSignature;

		public PurchaseResponse(int requestCode, int responseCode, String rawData, String rawSig) {
			mRequestCode = requestCode;
			mResponseCode = responseCode;
			mData = rawData;
			mSignature = rawSig;
		}
	}
}
