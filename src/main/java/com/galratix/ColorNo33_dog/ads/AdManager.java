package com.galratix.ColorNo33_dog.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galratix.ColorNo33_dog.R;

/**
 * Owns the banner AdView in the hosting Activity; context must be an Activity because the view is
 * looked up through it.
 */
public class AdManager {
    private Context context;
    private FirebaseAnalytics analytics;
    private AdView adView;

    public AdManager(Context context) {
        this.context = context;
    }

    public void setupAds() {
        // Get the analytics instance
        analytics = FirebaseAnalytics.getInstance(context);

        // Set the app ID
        MobileAds.initialize(context, context.getString(R.string.ad_app_id));

        // Get the adview
        adView = ((Activity) context).findViewById(R.id.adView);
        Bundle extras = new Bundle();
        AdRequest req;

        // Load ads differently depending on personalization config
        ConsentStatus status = ConsentInformation.getInstance(context).getConsentStatus();
        // Only PERSONALIZED consent asks for personalized ads; UNKNOWN, NON_PERSONALIZED and other
        // statuses add the npa flag.
        switch (status) {
            case PERSONALIZED:
                // Both branches cap ad content at the G rating.
                extras.putString("max_ad_content_rating", "G");
                req = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                break;

            case NON_PERSONALIZED:
            case UNKNOWN:
            default:
                extras.putString("max_ad_content_rating", "G");
                // "npa" = "1" asks AdMob for non-personalized ads.
                extras.putString("npa", "1");
                req = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                break;
        }

        // Load the ad
        adView.loadAd(req);
    }

    // Handle resume event
    public void resumeAds() {
        // Retrieve the adview
        adView = ((Activity) context).findViewById(R.id.adView);

        // Resume the adview
        if (adView != null) {
            // resumeAds looks up the view again, so it works even if setupAds has not run; the
            // other methods do nothing until adView is set.
            adView.resume();
        }
    }

    // Handle pause event
    public void pauseAds() {
        // Pause the adview
        if (adView != null) {
            adView.pause();
        }
    }

    // Handle destroy event
    public void destroyAds() {
        // Destroy the adview
        if (adView != null) {
            adView.destroy();
        }
    }

    public void showAds() {
        // Show ads if available
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    public void hideAds() {
        // Hide ads if available
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }
}
