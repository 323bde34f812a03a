// Stand-in for the Google ads consent library (served by no registry here). The status is kept in the
// app's preferences and starts unknown; the location counts as in the EEA; the form is a plain dialog
// with the personalised and non-personalised choices, whose answer becomes the stored status.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
