// Stand-in for Google Mobile Ads (served by no registry here): it shows no ads, and every rewarded
// video load ends in "no fill".
package com.google.ads.mediation.admob;

/** Only named as the key of the network extras. */
public final class AdMobAdapter {
}
