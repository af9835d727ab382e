/*
 * Robolectric tests of the billing path that check the nativeProcessPurchaseItems calls recorded
 * by NativeEngine. Each test sets which SKUs the billing client reports as owned, launches the
 * game, and then makes purchases, resumes, or drops the connection. It inspects the arguments of
 * each call: a success flag, the purchases and a third flag. A purchase passes the third flag as
 * false, and a refresh on resume passes it as true.
 */
package com.belrebex.framework;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belrebex.framework.engine.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Purchases through the billing client (GOOGLE_BILLING is on in the manifest). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@Before
	public void clearEngine() throws Exception {
		// Clearing the calls first keeps each test's counts and last calls its own.
		NativeEngine.calls.clear();
		GameTestSupport.installCoreData();
	}

	/** Only test code switches the billing stand-in to paid; it answers unpaid again after each test. */
	@After
	public void unpaid() {
		// Resets the owned SKUs, so a paid state set by one test does not carry into the next.
		BillingClient.ownedSkus = Collections.emptyList();
	}

	private static String skus(Object[] call) {
		// Joins the SKUs of the call's purchase array with spaces, for example "gems coins".
		StringBuilder skus = new StringBuilder();
		for (Purchase purchase : (Purchase[]) call[1]) {
			skus.append(purchase.getSku()).append(' ');
		}
		return skus.toString().trim();
	}

	@Test
	public void unpaidPurchaseFlowGrantsNothing() {
		ActivityController<ExampleGameActivity> controller = GameTestSupport.launch();
		GameTestSupport.passLicence(controller.get());
		controller.get().getBilling().requestPurchase("gems");
		GameTestSupport.idle();

		List<Object[]> results = NativeEngine.calls("nativeProcessPurchaseItems");
		assertEquals(1, results.size());
		// An unpaid purchase reports false, no purchases and false.
		assertEquals(Arrays.asList(false, null, false), Arrays.asList(results.get(0)));

		controller.pause().resume();
		GameTestSupport.idle();
		// When nothing is owned, a resume adds no further call.
		assertEquals(1, NativeEngine.calls("nativeProcessPurchaseItems").size());
	}

	@Test
	public void paidPurchaseAndResumeRefreshPassItemsToNative() {
		BillingClient.ownedSkus = Collections.singletonList("gems");
		ActivityController<ExampleGameActivity> controller = GameTestSupport.launch();
		GameTestSupport.passLicence(controller.get());
		// The refresh at the first resume already passed the owned item on, as a recovery.
		Object[] refreshed = NativeEngine.last("nativeProcessPurchaseItems");
		assertEquals("gems", skus(refreshed));
		assertEquals(Arrays.asList(true, true), Arrays.asList(refreshed[0], refreshed[2]));

		controller.get().getBilling().requestPurchase("gems");
		GameTestSupport.idle();
		Object[] bought = NativeEngine.last("nativeProcessPurchaseItems");
		assertEquals("gems", skus(bought));
		// A purchase passes false as the third flag, while the refresh at launch passed true.
		assertEquals(Arrays.asList(true, false), Arrays.asList(bought[0], bought[2]));

		controller.pause().resume();
		GameTestSupport.idle();
		// The three calls are the refresh at launch, the purchase, and the refresh at the later
		// resume.
		assertEquals(3, NativeEngine.calls("nativeProcessPurchaseItems").size());
		assertEquals(true, NativeEngine.last("nativeProcessPurchaseItems")[2]);
	}

	@Test
	public void requestsWhileDisconnectedWaitForTheConnectionOncePerProduct() {
		BillingClient.ownedSkus = Arrays.asList("gems", "coins");
		FeralGoogleBillingServices billing = GameTestSupport.launch().get().getBilling();
		// Clearing after launch leaves only the calls made by the requests below.
		NativeEngine.calls.clear();
		// The billing service drops the connection; requests now wait for a new one.
		billing.onBillingServiceDisconnected();
		billing.requestPurchase("gems");
		billing.requestPurchase("gems");
		billing.requestPurchase("coins");
		// Nothing is reported until the looper runs the reconnection.
		assertNull(NativeEngine.last("nativeProcessPurchaseItems"));

		GameTestSupport.idle();
		List<Object[]> results = NativeEngine.calls("nativeProcessPurchaseItems");
		// The repeated gems request produces one result, so two products give two calls in either
		// order, which is why the SKUs are compared as sets.
		assertEquals(2, results.size());
		assertEquals(new TreeSet<>(Arrays.asList("coins", "gems")), new TreeSet<>(Arrays.asList(skus(results.get(0)), skus(results.get(1)))));
	}
}
