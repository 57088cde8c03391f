package com.android.vending.billing;

import android.os.*;

/** Stand-in for the Play Store's billing service interface (AIDL on a phone), v3 calls made here. */
public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder obj) {
			// Only casts, where generated AIDL code wraps a binder from another process in a
			// proxy.
			return (IInAppBillingService) obj;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
