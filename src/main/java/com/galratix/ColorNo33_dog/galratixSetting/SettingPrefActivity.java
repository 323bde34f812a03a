/*
 * Builds the settings screen from one preference XML and wires each entry to its action, hosting
 * the list directly on old platform levels and inside a nested PreferenceFragment from Honeycomb
 * on. On newer levels onCreate attaches the fragment, whose onCreate records itself in the static
 * currentFragment and calls initPreferences; findPreference then goes through that static field.
 * initPreferences loads the XML, registers a shared-preference listener and posts setupRunnable on
 * the handler, which polls until the entries exist, prunes entries that do not apply, attaches
 * click listeners and finally schedules summaryRunnable. Later preference changes repost
 * summaryRunnable so the pause-time summary follows the stored text.
 */
package com.galratix.ColorNo33_dog.galratixSetting;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.ads.ConsentManager;
import com.galratix.ColorNo33_dog.galratixColorByNumber.AssetImages;
import com.galratix.ColorNo33_dog.galratixColorByNumber.FigureImageUtil;
import com.galratix.ColorNo33_dog.galratixManual.manual_list;
import com.galratix.ColorNo33_dog.galratixMonetizeBilling.Util_ActivityBilling;

/**
 * Every click listener is attached from setupRunnable rather than from onCreate, because on newer
 * platform levels the preferences only exist after the fragment's onCreate has run.
 */
public class SettingPrefActivity extends PreferenceActivity {
    /**
     * Set by onCreate or by the fragment's own onCreate; addPreferencesFromResource uses it to
     * tell a first call (create and attach the fragment) from a later one (load the XML into it).
     */
    SettingPrefFragment fragment;

    /**
     * Assigned in initPreferences and read later by the no-ads check and the consent calls, which
     * run from the handler and from click listeners.
     */
    Context context;

    /**
     * Created while the activity is being built, so both runnables are posted to the main thread,
     * where the preference tree may be changed.
     */
    private Handler handler = new Handler();

    private PreferenceScreen noAdsScreen;
    private PreferenceScreen manualScreen;
    private PreferenceScreen thanksScreen;
    private PreferenceScreen reviewScreen;

    private PreferenceScreen mailScreen;
    private PreferenceScreen shareScreen;
    private PreferenceScreen infoScreen;
    private PreferenceScreen privacyPolicyScreen;
    private PreferenceScreen restoreScreen;
    private PreferenceScreen resetAdsConsentScreen;

    private SharedPreferences preferences;
    /**
     * Kept in a field because the shared preferences do not hold registered listeners strongly; it
     * reacts to any key by calling scheduleRefresh.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    /**
     * Runs once per scheduleSetup; finding "noads" is the readiness test, and while it fails the
     * same runnable reposts itself every 100 ms until the fragment has inflated the XML.
     */
    private Runnable setupRunnable = new Runnable() {
        public void run() {

            // The fragment may not have loaded its preferences yet; retry until it has.
            noAdsScreen = (PreferenceScreen) findPreference("noads");
            if(noAdsScreen == null){

                handler.postDelayed(this, 100);

            }else{


                // The pixel-mode checkbox stays only when AssetImages reports SVG mode; each
                // removal checks both parent and child for null, so an absent entry is skipped.
                if(!AssetImages.isSvgMode(getApplicationContext())){

                    PreferenceCategory category = (PreferenceCategory) findPreference("category_setting");
                    CheckBoxPreference pref = (CheckBoxPreference) findPreference("flagShowPixelMode");
                    if(category != null && pref != null){
                        category.removePreference(pref);
                    }

                }

                // The simple-colour checkbox is removed whenever
                // AssetImages.isSimpleColorModeAvailable returns false for an empty first
                // argument.
                if(!AssetImages.isSimpleColorModeAvailable("", getApplicationContext())){

                    PreferenceCategory category = (PreferenceCategory) findPreference("category_setting");
                    CheckBoxPreference pref = (CheckBoxPreference) findPreference("flagSimpleColorMode");
                    if(category != null && pref != null){
                        category.removePreference(pref);
                    }

                }

                // SVG mode and the manual exclude each other here: in SVG mode the whole manual
                // category leaves the top screen, otherwise its entry opens manual_list.
                if(AssetImages.isSvgMode(getApplicationContext())){

                    PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");
                    PreferenceCategory category = (PreferenceCategory) findPreference("category_manual");
                    if(screen != null && category != null){
                        screen.removePreference(category);
                    }

                }else{

                    manualScreen = (PreferenceScreen) findPreference("manual");
                    manualScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                        @Override
                        public boolean onPreferenceClick(Preference preference){

                            Intent intent = new Intent(getApplication(), manual_list.class);
                            startActivity(intent);
                            return true;
                        }
                    });
                }

                // Looked up again although the readiness test already found it; a click opens the
                // billing activity.
                noAdsScreen = (PreferenceScreen) findPreference("noads");
                noAdsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference){

                        Intent intent = new Intent(getApplication(), Util_ActivityBilling.class);
                        startActivity(intent);
                        return true;
                    }
                });

                // Thanks, share and info all open TraActivity and differ only in the "action"
                // extra, which TraActivity matches by exact string, so these values must stay in
                // step with it.
                thanksScreen = (PreferenceScreen) findPreference("thanks");
                thanksScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference){

                        Intent intent = new Intent(getApplication(), TraActivity.class);
                        intent.putExtra("action", "actionThanks");
                        startActivity(intent);
                        return true;
                    }
                });

                reviewScreen = (PreferenceScreen) findPreference("review");
                reviewScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference){

                        // A plain view intent for the store page lets the system choose which app
                        // handles it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog"));
                        startActivity(intent);
                        return true;
                    }
                });

                mailScreen = (PreferenceScreen) findPreference("mail");
                mailScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference){

                        // Builds a mailto intent whose subject is the app name and whose body is
                        // empty.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:developer@app.example"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        // When no app can handle the intent, ActivityNotFoundException is
                        // swallowed, so the click does nothing visible yet still reports itself
                        // handled.
                        try{
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException ex) {
                        }
                        return true;
                    }
                });

                shareScreen = (PreferenceScreen) findPreference("share");
                shareScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference){

                        Intent intent = new Intent(getApplication(), TraActivity.class);
                        intent.putExtra("action", "actionShare");
                        startActivity(intent);
                        return true;
                    }
                });

                infoScreen = (PreferenceScreen) findPreference("info");
                infoScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference){

                        Intent intent = new Intent(getApplication(), TraActivity.class);
                        intent.putExtra("action", "actionInfo");
                        startActivity(intent);
                        return true;
                    }
                });
                privacyPolicyScreen = (PreferenceScreen) findPreference("privacyPolicy");
                privacyPolicyScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference){

                        // Opens the privacy policy page in whatever app handles a view intent.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://app.example/privacy-policy"));
                        startActivity(intent);
                        return true;
                    }
                });

                restoreScreen = (PreferenceScreen) findPreference("restore");
                restoreScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                            // Called directly in the click handler; the toast that follows shows
                            // the common OK text without checking any outcome of the scan.
                            FigureImageUtil.scanAndRestore(getApplicationContext());

                            Toast.makeText(getApplicationContext(), getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT).show();

                            return true;
                    }
                });

                // The consent-reset entry is only kept while ads can show: with the stored isNoAds
                // flag true it is removed outright.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNoAds", false)) {

                    resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
                    PreferenceCategory categoryPrivacy = (PreferenceCategory) findPreference("categoryPrivacy");
                    categoryPrivacy.removePreference(resetAdsConsentScreen);

                }else{

                    // Otherwise the consent status decides whether there is anything to reset.
                    ConsentStatus consentStatus = (ConsentInformation.getInstance(context)).getConsentStatus();
                    switch (consentStatus) {

                        // UNKNOWN means no choice has been recorded yet, so the reset entry is
                        // removed.
                        case UNKNOWN:
                            resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
                            PreferenceCategory categoryPrivacy = (PreferenceCategory) findPreference("categoryPrivacy");
                            categoryPrivacy.removePreference(resetAdsConsentScreen);
                            break;
                        // Any recorded status, such as personalised or non-personalised, keeps the
                        // entry; clicking it sets the status back to UNKNOWN and starts a fresh
                        // consent request through ConsentManager.
                        default:
                            resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
                            resetAdsConsentScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(Preference preference) {

                                    ConsentInformation consentInformation = ConsentInformation.getInstance(context);
                                    consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
                                    new ConsentManager(context).requestConsent();

                                    return true;
                                }
                            });
                    }
                }
                // Reached only after a successful setup pass, so the pause-time summary is filled
                // for the first time once the entries are wired; later refreshes come from the
                // preference listener.
                scheduleRefresh();
            }
        }
    };

    /**
     * Copies the stored text of the "silentPauseTimeSecAudio" field into its summary, so a stored
     * "3" makes the summary read 3; like setupRunnable it polls every 100 ms while the field is
     * not yet present.
     */
    private Runnable summaryRunnable = new Runnable() {
        public void run() {

            EditTextPreference pref = (EditTextPreference) findPreference("silentPauseTimeSecAudio");
            if(pref == null){

                handler.postDelayed(this, 100);

            }else{

                pref.setSummary(pref.getText());

            }

        }
    };

    /**
     * Called once a preference host exists: directly from onCreate on old levels, or from the
     * fragment's onCreate on newer ones, including when a restored fragment is recreated.
     */
    private void initPreferences() {

        context = this;

        // On newer levels this reaches the override below, which loads into the fragment already
        // recorded in the field.
        addPreferencesFromResource(R.xml.preference);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Any key change, including writes made elsewhere while this listener is registered,
        // triggers a refresh.
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                scheduleRefresh();
            }
        };

        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // Posted rather than run inline, so setup executes after the current creation callback has
        // returned.
        scheduleSetup();
    }


    /**
     * Loads into the activity before Honeycomb and into the fragment otherwise; if no fragment
     * exists yet it creates and attaches one instead of loading, and the XML is loaded when that
     * fragment's onCreate calls back into initPreferences.
     */
    @Override
    public void addPreferencesFromResource(int preferencesResId){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.addPreferencesFromResource(preferencesResId);
        } else {
            if(fragment != null) {
                fragment.addPreferencesFromResource(preferencesResId);
            } else {
                fragment = new SettingPrefFragment();
                getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            }
        }
    }

    /**
     * On newer levels lookups go through the static currentFragment, so they depend on a
     * fragment's onCreate having set that field.
     */
    @Override
    public Preference findPreference(CharSequence key){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return super.findPreference(key);
        } else {
            return currentFragment.findPreference(key);
        }
    }

    /**
     * Hosts the preference list and hands control back to its activity in onCreate; because
     * getActivity() is cast, it must only be attached to a SettingPrefActivity.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingPrefFragment extends PreferenceFragment{
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recorded in the static field as well as on the activity, so findPreference reaches
            // the most recently created fragment.
            currentFragment = this;
            ((SettingPrefActivity) getActivity()).fragment = this;
            ((SettingPrefActivity) getActivity()).initPreferences();
        }
    }

    /**
     * Static, so it is shared by every instance of this activity; written only in
     * SettingPrefFragment.onCreate.
     */
    public static SettingPrefFragment currentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Old levels load straight into the activity; newer levels attach the fragment and leave
        // loading to its onCreate.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            initPreferences();
        } else if(savedInstanceState == null) {
            // When the activity is recreated, the restored fragment is already in place.
            fragment = new SettingPrefFragment();
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    private void scheduleSetup() {
        // Removing before posting keeps at most one setup pass pending, so repeated calls cannot
        // queue duplicate passes.
        handler.removeCallbacks(setupRunnable);
        handler.postDelayed(setupRunnable, 0);
    }

    /**
     * Called after setup and on every preference change.
     */
    private void scheduleRefresh() {

        this.onRefresh();

        // The remove-then-post pair collapses a burst of changes into one pending summary update.
        handler.removeCallbacks(summaryRunnable);
        handler.postDelayed(summaryRunnable, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch(resultCode) {
            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pending polls are cancelled so neither runnable touches the preference tree while the
        // activity is paused.
        handler.removeCallbacks(summaryRunnable);
        handler.removeCallbacks(setupRunnable);
    }

    private void onRefresh() {
    }

}
