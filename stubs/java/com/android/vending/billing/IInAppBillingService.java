// Stand-in for the Play in-app billing service interface (IInAppBillingService, API 3): there is no Play
// store here, so the service answers unpaid: no purchases, no buy intent.
// A test may bind its own Stub subclass (e.g. with Robolectric's setComponentNameAndServiceForBindService).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3;

		/** The service bound through binder: a test's own Stub as it is, else the unpaid answers. */
		public static IInAppBillingService asInterface(IBinder binder) {
			// A binder that is not the interface, null included, gives a Stub with these fixed
			// answers here, while the AIDL-generated asInterface returns null for null and
			// otherwise a proxy forwarding calls.
			return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : new Stub() {
			};
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
				throws RemoteException {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", RESULT_OK);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
				throws RemoteException {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return b;
		}
	}
}
