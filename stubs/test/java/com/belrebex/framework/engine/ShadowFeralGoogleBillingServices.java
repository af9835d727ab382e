/*
 * Engine stand-in: the native method of FeralGoogleBillingServices (see NativeEngine).
 */
package com.belrebex.framework.engine;

import com.android.billingclient.api.Purchase;
import com.belrebex.framework.FeralGoogleBillingServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralGoogleBillingServices.class)
public class ShadowFeralGoogleBillingServices {
	@Implementation
	protected static void nativeProcessPurchaseItems(boolean success, Purchase[] items, boolean recovery) {
		NativeEngine.record("nativeProcessPurchaseItems", success, items, recovery);
	}
}
