/*
 * Connects to the billing library and tracks whether the "001_noads" in-app item has been bought.
 * startConnection must be called first. Its connection callback starts a chain of steps:
 * queryNoAdsDetails stores the item's details and price, then queryPurchases scans owned
 * purchases. queryPurchases finishes by setting connected, saving the flag to default
 * SharedPreferences under "isNoAds" and calling the onQueryComplete hook. Purchase results, both
 * from that scan and from purchases the user makes, go through a(g, List), which may set
 * noAdsPurchased. Subclasses react to results by overriding onQueryComplete.
 */
package com.galratix.ColorNo33_dog.galratixMonetizeBilling;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.b;
import com.android.billingclient.api.c;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingManager implements l {
	/**
	 * False until the first purchase scan finishes. refreshNoAdsDetails does nothing while it is
	 * false.
	 */
	private boolean connected;
	@SuppressWarnings("unused")
	private int purchaseState = 0;
	/**
	 * This class only ever sets it to true, and every save writes its current value under
	 * "isNoAds".
	 */
	private boolean noAdsPurchased = false;

	/**
	 * Stays null until a details response contains "001_noads". launchPurchase is handed this
	 * value by its caller.
	 */
	private m  noAdsDetails = null;

	private Context context;
	private c billingClient;

	private String purchaseToken;

	private String price;

	public m getNoAdsDetails() { return noAdsDetails; }

	public boolean isNoAdsPurchased() { return noAdsPurchased; }

	public String getPrice() { return price; }

	public BillingManager(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Called from the activity's onCreate
	 */
	public void startConnection() 
	{
		// Registers this object as the l implementation, so purchase results arrive in a(g, List)
		// below.
		billingClient = c.a(context).a().a(this).b();

		connected = false;

		// The second callback starts the details query whatever result it receives. The first
		// callback does nothing.
		billingClient.a(new e() {

			@Override
			public void a() {
			}

			@Override
			public void a(g billingResult) {
				queryNoAdsDetails();
			}
		});			
	}

	private void queryNoAdsDetails()
	{
		// The id "001_noads" must match the ids compared in the callbacks below, or nothing will
		// ever be found or flagged.
		List<String> skuList = new ArrayList<>(Arrays.asList("001_noads"));

		n.a params = n.a();
		params.a(skuList).a("inapp");

		billingClient.a(params.a(), new o() {
			@Override
			public void a(g billingResult,
					List<m> skuDetailsList) {

				// 0: response code OK
				if (billingResult.a() == 0) {
	                // If several entries match, the last one wins. If none match, the details and
	                // price keep their earlier values.
	                for (int i=0; i < skuDetailsList.size(); i++) {
	                	if(skuDetailsList.get(i).c().equals("001_noads") )
	                	{
	    	                noAdsDetails = skuDetailsList.get(i);
	    	                price = noAdsDetails.b();
	                	}
	                } 
	                // Runs only on code 0. Any other code ends the chain, so onQueryComplete is
	                // never called for that attempt.
	                queryPurchases();
				}
			} 
		});

	}

	public void queryPurchases()
	{
		billingClient.a("inapp", new k() {
			@Override
			public void a(g billingResult,
					List<j> purchasesList) {

	                // For each purchase listing "001_noads" among its ids, the token is stored and
	                // the whole list is handed to a(g, List). A list holding two matching
	                // purchases is therefore processed twice.
	                for (int i=0; i < purchasesList.size(); i++) {
		                for (int j=0; j < purchasesList.get(i).e().size(); j++) {
		                	if(purchasesList.get(i).e().get(j).equals("001_noads") )
		                	{
		            			purchaseToken = purchasesList.get(i).c();
		                		BillingManager.this.a(billingResult, purchasesList);
		                	}
		                }
	                } 
	                // These three steps run after the scan whatever the result code. Saving here
	                // can write false before a pending acknowledgement callback later sets the
	                // flag and saves again.
	                connected = true;
	                saveNoAdsFlag();
	                onQueryComplete();
			}
		});
	}
	/**
	 * Empty hook that subclasses override. It runs once at the end of each purchase scan.
	 */
	public void onQueryComplete() { };

	public void launchPurchase(m skuDetails)
	{
		f flowParams = f.a().a(skuDetails).a();
		// Casts the constructor's context, so a BillingManager that launches purchases must have
		// been built with an Activity.
		billingClient.a( (Activity) context, flowParams).a();
	}

	/**
	 * Ignores a null list or any non-zero code, and handles only purchases in state 1. An
	 * unacknowledged purchase sets the flag only inside its acknowledgement callback, when that
	 * callback returns code 0. An acknowledged one sets it at once. Only the first id of each
	 * purchase is checked.
	 */
	@Override
	public void a(g billingResult, List<j> purchases) {
		if (purchases == null) {
			return;
		}

		// 0: response code OK
		if (billingResult.a() != 0) {
			return;
		}

		for (final j purchase : purchases) {
			// 1: purchase state PURCHASED
			if (purchase.a() == 1) {
				if (!purchase.f()) {
					com.android.billingclient.api.a acknowledgePurchaseParams =
							com.android.billingclient.api.a.a()
							.a(purchase.c())
							.a();

					billingClient.a(acknowledgePurchaseParams, new b() {
						@Override
						public void a(g billingResult) {
							if (billingResult.a() != 0) {
								return;
							}

							if( purchase.e().get(0).equals("001_noads") ) {
								noAdsPurchased = true;
							}

				            // Refreshing purchase state
							saveNoAdsFlag();
						}
					});
					// Skips the immediate flag update, so an unacknowledged purchase counts only
					// after the acknowledgement succeeds.
					continue;
				}

				if( purchase.e().get(0).equals("001_noads") ) {
					noAdsPurchased = true;
				}

	            // Refreshing purchase state
				saveNoAdsFlag();
			}
		}
	}

	private void saveNoAdsFlag() 
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isNoAds", noAdsPurchased);
        // commit writes synchronously, so the flag is on disk before the chain reaches
        // onQueryComplete.
        editor.commit();
	}

	public void refreshNoAdsDetails() 
	{
		// Before the first scan completes this is a no-op. After that, each call reruns details
		// and purchases and ends in onQueryComplete.
		if(connected)
		{
			//Refresh
			queryNoAdsDetails();
		}
	}

	public void endConnection() {
		if(billingClient != null)
		{
			// Guarded because startConnection may never have run, leaving the client null.
			billingClient.a();
		}
	}

	public void onPause() {
	}
}
