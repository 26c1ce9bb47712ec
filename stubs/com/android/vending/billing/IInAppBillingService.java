// Stand-in for the Google Play in-app billing v3 AIDL interface com.android.vending.billing.IInAppBillingService
// (not served by any registry here). It answers that nothing is bought: getPurchases gives empty lists,
// getBuyIntent gives BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE. Only a test may add an owned item
// (Stub.addTestPurchase).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int BILLING_RESPONSE_RESULT_OK = 0;
		static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
		static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

		static final ArrayList<String> testPurchases = new ArrayList<String>();
		static final ArrayList<String> testSignatures = new ArrayList<String>();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** For tests only: makes getPurchases report this item as owned. */
		public static synchronized void addTestPurchase(String purchaseData, String signature) {
			testPurchases.add(purchaseData);
			testSignatures.add(signature);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService)
				return (IInAppBillingService) local;
			// A remote binder is not wrapped in a proxy that calls it, as generated AIDL code
			// does; the caller gets a fresh local Stub that answers from the test lists.
			return new Stub() {
			};
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (Stub.class) {
				for (int i = 0; i < testPurchases.size(); i++) {
					try {
						if (purchaseToken != null && purchaseToken.equals(
								new JSONObject(testPurchases.get(i)).optString("purchaseToken", null))) {
							testPurchases.remove(i);
							testSignatures.remove(i);
							return BILLING_RESPONSE_RESULT_OK;
						}
					} catch (JSONException e) {
						// not a purchase this token can name
					}
				}
			}
			return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = new Bundle();
			// Type and continuation token are ignored and INAPP_PURCHASE_ITEM_LIST is not filled,
			// unlike Play, which pages with INAPP_CONTINUATION_TOKEN and lists the SKUs.
			b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			synchronized (Stub.class) {
				b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(testPurchases));
				b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(testSignatures));
			}
			return b;
		}
	}
}
