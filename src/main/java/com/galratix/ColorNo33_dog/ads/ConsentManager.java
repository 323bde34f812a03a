/*
 * Asks the ads consent library for the user's consent status and, when the user is in or may be in
 * the EEA and has not chosen yet, loads a consent form offering personalized and non-personalized
 * ads that shows itself once loaded. requestConsent starts the flow and buildForm creates the
 * form. The form's listener reads the form field, so that field must be set before the form is
 * loaded.
 */
package com.galratix.ColorNo33_dog.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.ColorNo33_dog.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
    private Context context;
    private ConsentForm form;

    public ConsentManager(Context context) {
        this.context = context;
    }

    public void requestConsent() {
        ConsentInformation instance = ConsentInformation.getInstance(context);

        // Don't request for consent if ads are disabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored "isNoAds" flag set to true skips the whole consent request; if the key is
        // absent it defaults to false.
        boolean isNoAds = prefs.getBoolean("isNoAds", false);
        if (isNoAds) {
            return;
        }

        // A single publisher ID, read from string resources, is sent in the update request.
        String[] publisherIds = {context.getString(R.string.publisherIds)};
        instance.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                ConsentInformation instance =
                        ConsentInformation.getInstance(context.getApplicationContext());
                // Outside the EEA, no form is shown whatever the status.
                if (instance.isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            // Keep showing personalized ads
                            break;
                        case NON_PERSONALIZED:
                            // Keep showing non-personalized ads
                            break;
                        // Reached for UNKNOWN or any other status not handled above. The form is
                        // stored before load() because onConsentFormLoaded calls show() through
                        // this field.
                        default:
                            // Show the consent dialog here
                            form = buildForm(context);
                            form.load();
                            break;
                    }
                }
            }

            // On failure no form is built, so the user sees nothing until requestConsent runs
            // again.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    private ConsentForm buildForm(Context context) {
        URL privacyurl = null;
        try {
            privacyurl = new URL(context.getString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
        }

        return new ConsentForm.Builder(context, privacyurl)
            .withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormLoaded() {
                    // Uses the form field assigned in requestConsent; buildForm's return value
                    // reaches the listener only through that field.
                    form.show();
                }

                @Override
                public void onConsentFormOpened() {

                }

                @Override
                public void onConsentFormClosed(
                        ConsentStatus consentStatus,
                        Boolean userPrefersAdFree) {

                }

                @Override
                public void onConsentFormError(String errorDescription) {
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build();
    }
}
