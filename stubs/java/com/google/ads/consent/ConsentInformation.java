// Stand-in for the Google ads consent library (served by no registry here). The status is kept in the
// app's preferences and starts unknown; the location counts as in the EEA; the form is a plain dialog
// with the personalised and non-personalised choices, whose answer becomes the stored status.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class ConsentInformation {
    private static final String KEY = "consent_status";
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public ConsentStatus getConsentStatus() {
        String status = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null);
        return status == null ? ConsentStatus.UNKNOWN : ConsentStatus.valueOf(status);
    }

    public void setConsentStatus(ConsentStatus status) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, status.name()).apply();
    }

    /**
     * Always true here; the library answers from the looked-up location.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** Answers on the main thread, as the library does once its request returns. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        // Never calls the failure callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }
}
