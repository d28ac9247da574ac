// Stand-in for the Play Store's in-app billing AIDL interface com.android.vending.billing.IInAppBillingService
// (Play billing, not served). asInterface gives a service that answers unpaid: no purchases, and no buy intent.
// Only a test may make it report a purchase, through Stub.testPurchasedSkus.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		/** Set by tests only: the SKUs getPurchases reports as bought. Empty (unpaid) unless a test adds one. */
		public static final ArrayList<String> testPurchasedSkus = new ArrayList<String>();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
			// The library's generated Stub would wrap a remote binder in a proxy that transacts
			// with the service; here the remote is never called, and Unpaid answers every call
			// itself.
			return new Unpaid(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static final class Unpaid implements IInAppBillingService {
			private final IBinder remote;

			Unpaid(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", 3);
				return result;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", 0);
				ArrayList<String> data = new ArrayList<String>();
				// apiVersion, type and continuationToken are ignored: every SKU in
				// testPurchasedSkus is reported, and no continuation token is set.
				for (String sku : testPurchasedSkus) data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}");
				result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(testPurchasedSkus));
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				return result;
			}
		}
	}
}
