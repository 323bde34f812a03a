/*
 * Screen that shows whether the no-ads option is owned, its price, and buttons to read about it or
 * buy it. onCreate clears the option views and creates a BillingManager subclass whose
 * onQueryComplete posts a UI update to a Handler. That update shows either the free-option or the
 * no-ads layout. When no-ads is owned, it also shows an explanation and clears the WebView cache.
 * Lifecycle callbacks forward to the manager: onResume refreshes, onPause calls its hook and
 * onDestroy ends the connection.
 */
package com.galratix.ColorNo33_dog.galratixMonetizeBilling;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.explain.ExplainGuide;

public class Util_ActivityBilling extends Activity 
{
	private TextView optionListText;
	private TextView priceNoAdsText;
	private TextView optionNoAdsText;
	private LinearLayout noAdsLayout;

	/**
	 * Created in onCreate, so posted runnables run on the thread that created the views and may
	 * change them.
	 */
	private Handler handler; 
	BillingManager billing;
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing);

		activity = this;
		handler = new Handler();

		optionListText = (TextView) findViewById(R.id.txYourOptionList);
		priceNoAdsText = (TextView) findViewById(R.id.txPriceNoAds);
		optionNoAdsText = (TextView) findViewById(R.id.txOptionNoAds);
		noAdsLayout = (LinearLayout) findViewById(R.id.ll1);

		// Hides the option views until the first query result arrives.
		clearDetails();
		billing = new BillingManager(this) {
			@Override
			public void onQueryComplete() {
			    // Posting moves the view updates onto the handler's thread, whichever thread
			    // delivers onQueryComplete.
			    handler.post(new Runnable() {
					@Override
					public void run() {
						// isNoAdsPurchased is read when the runnable runs, so it reflects every
						// update made before that point.
						if( billing.isNoAdsPurchased() ){showNoAdsOption();}
						else{showFreeOption();} 
					    if( billing.isNoAdsPurchased() ) {
							//説明を出す
							new ExplainGuide(activity) {
								@Override
								public void onExplainDismissed() {
								}
							}.showTextExplain("4m", "left",getString(R.string.view_billing_youAreNoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
	
						    // Making sure WebView cache is cleared
						    WebView web = new WebView(activity);
						    web.clearCache(true);
					    }
					}
				});
			}
		};
	    // Called after the billing field is assigned, because the posted runnable reads billing.
	    billing.startConnection();
	}

	private void clearDetails() {

		optionListText.setText("");
		priceNoAdsText.setText("");
		optionNoAdsText.setVisibility(View.INVISIBLE);
		noAdsLayout.setVisibility(View.INVISIBLE);
	}
	
	private void showFreeOption() {

		optionListText.setText( getString(R.string.view_billing_yourOption_free));
		optionNoAdsText.setVisibility(View.VISIBLE);
		noAdsLayout.setVisibility(View.VISIBLE);

		// Shows whatever price the last details response stored, which may be null if no matching
		// item was returned.
		priceNoAdsText.setText(billing.getPrice());
	}

	private void showNoAdsOption() {

		optionListText.setText( getString(R.string.view_billing_yourOption_noAds));
		optionNoAdsText.setVisibility(View.INVISIBLE);
		noAdsLayout.setVisibility(View.INVISIBLE);
	}

	@SuppressWarnings("unused")
	public void btnClick_detailNoAds(final View view) {

		ExplainGuide explainGuide = new ExplainGuide(this);
		explainGuide.showTextExplain("4m", "left",getString(R.string.view_billing_detail_noAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
	}

	@SuppressWarnings("unused")
	public void btnClick_buyNoAds(View view) {

		// Passes the stored details as they are. If the details query has not yet returned the
		// item, this is null.
		billing.launchPurchase(billing.getNoAdsDetails());
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(billing!=null)
		{
			// The first onResume follows onCreate before the connection finishes, so it does
			// nothing. Later resumes rerun the query chain and refresh the screen through
			// onQueryComplete.
			billing.refreshNoAdsDetails();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if(billing!=null)
		{
			billing.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(billing!=null)
		{
			// Ends the billing connection when the screen is destroyed.
			billing.endConnection();
		}
	}
}
