// Stand-in for the Play Store's in-app billing service interface (AIDL, billing API v3); this store answers unpaid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() { attachInterface(this, DESCRIPTOR); }

		/** A local billing service is handed back as it is; any other binder reaches the store. */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
			// A remote binder gets a Store that answers by fixed rules and never transacts. The
			// AIDL-generated Stub instead returns a proxy that forwards each call over the binder
			// to the Play Store's billing service.
			return new Store(obj);
		}

		@Override public IBinder asBinder() { return this; }
	}

	/** The store behind a remote binder: nothing is paid here, so it sells and owns nothing. */
	final class Store implements IInAppBillingService {
		private static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_NOT_OWNED = 8;
		private final IBinder mRemote;

		Store(IBinder remote) { mRemote = remote; }

		@Override public IBinder asBinder() { return mRemote; }

		@Override public int isBillingSupported(int apiVersion, String packageName, String type) {
			return (apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
			result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());	// nothing is on sale here
			return result;
		}

		@Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			int code = isBillingSupported(apiVersion, packageName, type);
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", code == RESULT_OK ? RESULT_ITEM_UNAVAILABLE : code);	// nothing is on sale here
			return result;
		}

		@Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}

		@Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			int code = isBillingSupported(apiVersion, packageName, "inapp");
			return code == RESULT_OK ? RESULT_ITEM_NOT_OWNED : code;
		}
	}
}
