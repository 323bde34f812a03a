package com.galratix.ColorNo33_dog.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.util.AppUtils;

/**
 * Keeps a rewarded video ready by polling every second while resumed. Call initialize before
 * resume, and call pause to stop the polling loop.
 */
public class RewardedAdManager implements RewardedVideoAdListener {
    private Context context;
    private RewardedVideoAd rewardedAd;
    private boolean loading;
    private boolean personalized;
    /**
     * The Handler is bound to the looper of the constructing thread, so the manager must be
     * created on the main thread.
     */
    private Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Check the ad state if necessary
            checkAdState();

            // If connected to the internet, no ad is loading
            // and no ad is loaded yet, load an ad
            if (!AppUtils.isNetworkConnected(context) || rewardedAd == null ||
                loading || rewardedAd.isLoaded()) {
                // Do nothing
            } else {
                // The flag is set before the request so the next poll does not send a second
                // request; it is cleared by the loaded or failed callbacks.
                loading = true;
                requestAd();
            }
            // Reschedules itself on every run, so polling continues until pause removes the
            // callback.
            handler.postDelayed(this, 1000);
        }
    };
    private boolean failed = false;

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Hook for subclasses
        onRewardGranted();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Hook for subclasses
        onVideoClosed();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Mark the ad as failed on internal, invalid-request or no-fill errors
        if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR ||
            errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST ||
            errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            // Network errors do not set failed, so hasFailed stays false while offline. loading is
            // cleared either way, so the next poll tries again.
            failed = true;
        }

        // Mark the ad as finished loading
        loading = false;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Mark the ad as successfully loaded
        failed = false;
        loading = false;
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    public RewardedAdManager(Context context) {
        this.context = context;
    }

    public void initialize() {
        // Determine if the user allows personalized ad config
        ConsentStatus status = ConsentInformation.getInstance(context).getConsentStatus();
        switch (status) {
            case PERSONALIZED:
                personalized = true;
                break;
            // UNKNOWN consent is treated as non-personalized, the same as in AdManager.
            case NON_PERSONALIZED:
            case UNKNOWN:
            default:
                personalized = false;
                break;
        }

        // Set the app ID
        MobileAds.initialize(context, context.getString(R.string.ad_app_id));

        // Retrieve the rewarded video instance
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);

        // Set the rewarded video listener
        rewardedAd.setRewardedVideoAdListener(this);

        // Initialize loading state
        loading = false;
    }

    /**
     * Removing callbacks first means repeated resume calls never start more than one polling loop.
     */
    private void scheduleRefresh() {
        // Remove existing refresh tasks
        handler.removeCallbacks(refreshTask);

        // Check the ad state right now
        handler.postDelayed(refreshTask, 0);
    }

    // Check the ad state
    public void checkAdState() {
        // Perform actions when ad loading succeeds or fails
    }

    public boolean isRewardedLoaded() {
        // Throws NullPointerException if initialize has not been called.
        return rewardedAd.isLoaded();
    }

    private void requestAd() {
        // If the ad is not already loaded, request the ad
        if (!rewardedAd.isLoaded()) {
            // Prepare extras
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");
            if (!personalized) {
                extras.putString("npa", "1");
            }

            // Prepare the ad request
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            // Load the rewarded video ad
            rewardedAd.loadAd(context.getString(R.string.ad_unit_id_video), adRequest);
        }
    }

    public boolean hasFailed() {
        return failed;
    }

    public void resume() {
        if (rewardedAd != null) {
            rewardedAd.resume(context);
            scheduleRefresh();
        }
    }

    public void pause() {
        // Polling stops before the ad is paused so no new requests start while paused.
        handler.removeCallbacks(refreshTask);
        if (rewardedAd != null) {
            rewardedAd.pause(context);
        }
    }

    public void destroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy(context);
        }
    }

    public void show() {
        // Show the video if it is available
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    /**
     * Empty hook for subclasses to grant the reward; it is called from onRewarded.
     */
    public void onRewardGranted() {
        // Reward the user
    }

    public void onVideoClosed() {
        // Perform actions when the user closes a video
    }
}
