/*
 * Wraps a Play Billing client that connects lazily and queues work until it is ready.
 * refreshPurchases and requestPurchase pass a keyed task to executeWhenReady. That method runs the
 * task at once on a ready client, or stores it and starts a connection; a successful setup then
 * runs and clears the queue. Purchase lists from the live callback and from a refresh both reach
 * native code through processPurchases, flagged as recovery only for the refresh.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.support.annotation.Keep;
import android.util.ArrayMap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class FeralGoogleBillingServices implements BillingClientStateListener, PurchasesUpdatedListener
{
	private Activity m_Activity;
	/**
	 * Keyed by task id, so a second request with the same id made before connecting replaces the
	 * first; every refresh uses the key _REFRESH_.
	 */
	private ArrayMap<CharSequence, Runnable> m_PendingRequests;
	private boolean m_bIsConnecting;
	private BillingClient m_BillingClient;

	FeralGoogleBillingServices(Activity _Activity)
	{
		m_Activity = _Activity;

		m_bIsConnecting = false;
		m_PendingRequests = new ArrayMap<>();
	}

	private static void processPurchases(int responseCode, List<Purchase> itemList, boolean recovery)
	{
		Purchase[] items = (itemList != null) ? itemList.toArray(new Purchase[0]) : null;

		// ITEM_ALREADY_OWNED counts as success; a null list reaches native code as a null array.
		boolean success = (responseCode == BillingClient.BillingResponse.OK) || (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED);
		String msg = "[BILLING_SERVICES] Processing purchases list: result=" + Integer.toString(responseCode) + ", " + (((itemList != null) ? itemList.size() : 0)) + " items listed";
		nativeProcessPurchaseItems(success, items, recovery);
	}

	private void executeWhenReady(String taskId, Runnable taskRunnable)
	{
		if (m_BillingClient != null && m_BillingClient.isReady())
		{
			taskRunnable.run();
		}
		else
		{
			m_PendingRequests.put(taskId, taskRunnable);
			startConnection();
		}
	}

	private static native void nativeProcessPurchaseItems(boolean success, Purchase[] items, boolean recovery);

    /********** BillingClientStateListener methods **********/

	@Override
	public final void onBillingServiceDisconnected()
	{
		// Dropping the client and the flag lets the next executeWhenReady build a new client;
		// queued tasks stay until a later setup succeeds.
		m_BillingClient = null;
		m_bIsConnecting = false;
	}

	@Override
	public final void onBillingSetupFinished(final int result)
	{
		String msg = "[BILLING_SERVICES] Billing service connection finished with result " + Integer.toString(result);

		m_bIsConnecting = false;

		// On any other result the queue is kept, and since m_bIsConnecting is already false, the
		// next request retries the connection.
		if (result == BillingClient.BillingResponse.OK)
		{
			runPendingRequests();
		}
	}

	/********** PurchasesUpdatedListener methods **********/

	@Override
	public final void onPurchasesUpdated(final int responseCode, final List<Purchase> items)
	{
		String msg = "[BILLING_SERVICES] Purchase callback received with result " + Integer.toString(responseCode);

		processPurchases(responseCode, items, false);
	}

	private void startConnection()
	{
		// Prevents building a second client while one is still connecting.
		if (!m_bIsConnecting)
		{
			m_BillingClient = BillingClient.newBuilder(m_Activity).setListener(this).build();

			m_bIsConnecting = true;
			m_BillingClient.startConnection(this);
		}
	}

	private void runPendingRequests()
	{
		if (m_BillingClient != null && m_BillingClient.isReady())
		{
			int queueSize = m_PendingRequests.size();
			// ArrayMap keeps entries in key-hash order, so tasks run in that order rather than the
			// order they were queued.
			for (int idx = 0; idx < queueSize; ++idx)
			{
				Runnable taskRunnable = m_PendingRequests.valueAt(idx);
				if (taskRunnable != null)
				{
					taskRunnable.run();
				}
			}

			m_PendingRequests.clear();
		}
	}

	public final void refreshPurchases()
	{
		executeWhenReady("_REFRESH_", new Runnable()
		{
			@Override
			public void run()
			{
				Purchase.PurchasesResult productList = m_BillingClient.queryPurchases(BillingClient.SkuType.INAPP);
				List<Purchase> purchases = productList.getPurchasesList();
				if (productList.getResponseCode() == BillingClient.BillingResponse.OK)
				{
					// Only an OK result with at least one purchase reaches native code; an empty
					// list or an error sends nothing.
					if (purchases.size() > 0)
					{
						processPurchases(BillingClient.BillingResponse.OK, purchases, true);
					}
				}
			}
		});
	}

	@Keep
	public void requestPurchase(final String productId)
	{
		executeWhenReady(productId, new Runnable()
		{
			@Override
			public void run()
			{
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.setSku(productId)
					.setType(BillingClient.SkuType.INAPP)
					.build();

				final int result = m_BillingClient.launchBillingFlow(m_Activity, flowParams);

				String msg = "[BILLING_SERVICES] Requesting purchase for '" + productId + "' result: " + Integer.toString(result);
			}
		});
	}
}
