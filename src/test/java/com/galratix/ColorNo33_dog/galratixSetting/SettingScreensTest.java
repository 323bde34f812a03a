/*
 * Robolectric tests for the screens the settings rows open: the manual list and its picture
 * viewer, the no-ads billing screen, and the TraActivity screens for thanks, share and info. They
 * also cover the review, privacy-policy and mail intents. Each test taps a row with started,
 * checks that the returned intent targets the expected class, and builds that activity with start.
 * Views are found through the helpers in SettingsDriver: bubble finds a TextView by tag, and
 * dialogOf finds a DialogFragment's dialog.
 */
package com.galratix.ColorNo33_dog.galratixSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.c;
import com.galratix.ColorNo33_dog.AppTestSupport;
import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.galratixManual.manual_list;
import com.galratix.ColorNo33_dog.galratixMonetizeBilling.Util_ActivityBilling;
import com.galratix.ColorNo33_dog.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The screens the settings screen opens: the manual, the no-ads purchase, thanks, share, info and the links. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest extends SettingsDriver {
    @Test
    public void manualRowsShowTheFolderThePicturesTheTipsAndTheLicence() {
        manual_list manual = start(started(openSettings(), "manual"), manual_list.class);
        ListView rows = manual.findViewById(R.id.listView);
        // The list has five rows. Rows 0 and 1 open the picture viewer, rows 2 and 3 show a
        // comment bubble, and row 4 opens the licence dialog.
        assertEquals(5, rows.getAdapter().getCount());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppTestSupport.settle(300);
        // The bubble with tag 21 holds a text that includes the app data path. Tapping it opens
        // the viewer, which has 4 pages for this row and 10 for row 1.
        TextView folder = bubble(manual, 21);
        assertTrue(folder.getText().toString().contains(AppUtils.getAppDataPath()));
        folder.performClick();
        AppTestSupport.settle(300);
        ViewPager pages = manual.getViewerDialog().getDialog().findViewById(R.id.viewpager);
        assertEquals(4, pages.getAdapter().getCount());
        manual.getViewerDialog().dismiss();

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        AppTestSupport.settle(300);
        pages = manual.getViewerDialog().getDialog().findViewById(R.id.viewpager);
        assertEquals(10, pages.getAdapter().getCount());
        manual.getViewerDialog().dismiss();

        // Row 3 is tapped before row 2. The test checks the stored strFlagExplain value after each
        // tap, and the two values have different forms.
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        AppTestSupport.settle(300);
        assertEquals(manual.getString(R.string.manual012_comment1), bubble(manual, 100).getText().toString());
        String flags = PreferenceManager.getDefaultSharedPreferences(manual).getString("strFlagExplain", "");
        assertTrue(flags.matches("D+"));
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        AppTestSupport.settle(300);
        assertEquals(manual.getString(R.string.manual011_comment1), bubble(manual, 100).getText().toString());
        flags = PreferenceManager.getDefaultSharedPreferences(manual).getString("strFlagExplain", "");
        assertTrue(flags.startsWith("TTTTTTTTTTTT5"));

        rows.performItemClick(rows.getChildAt(4), 4, 4);
        AppTestSupport.settle(300);
        Dialog licence = dialogOf(manual, manual_list.LicenseDialogFragment.class.getSimpleName());
        assertTrue(licence.isShowing());
        assertEquals("file:///android_asset/license.html", shadowOf((WebView) licence.findViewById(R.id.web)).getLastLoadedUrl());
        // After being opened, the licence row's text is drawn in the gray colour resource.
        assertEquals(manual.getResources().getColor(R.color.gray),
                ((TextView) rows.getChildAt(4).findViewById(R.id.txt)).getCurrentTextColor());
    }

    @Test
    public void noAdsOnlyWhenTheStoreReportsThePurchase() {
        SettingPrefActivity settings = openSettings();
        // While no consent answer has been given, the settings screen has no consent-reset row.
        assertNull("no consent asked yet, none to reset", settings.findPreference("resetAdsConsent"));
        Intent intent = started(settings, "noads");
        Util_ActivityBilling billing = start(intent, Util_ActivityBilling.class);
        assertEquals(billing.getString(R.string.view_billing_yourOption_free),
                ((TextView) billing.findViewById(R.id.txYourOptionList)).getText().toString());
        assertEquals("$0.99", ((TextView) billing.findViewById(R.id.txPriceNoAds)).getText().toString());
        ViewGroup buy = billing.findViewById(R.id.ll1);
        assertEquals(View.VISIBLE, buy.getVisibility());
        // Without a purchase, tapping buy stores isNoAds as false (the default read here is true)
        // and leaves the buy row visible.
        buy.getChildAt(2).performClick();
        AppTestSupport.settle(300);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isNoAds", true));
        assertEquals(View.VISIBLE, buy.getVisibility());

        // The same intent is started again after c.ownForTest("001_noads"). The screen then shows
        // the no-ads option, hides the buy row and shows a thanks bubble.
        c.ownForTest("001_noads");
        billing = start(intent, Util_ActivityBilling.class);
        assertEquals(billing.getString(R.string.view_billing_yourOption_noAds),
                ((TextView) billing.findViewById(R.id.txYourOptionList)).getText().toString());
        assertEquals(View.INVISIBLE, billing.findViewById(R.id.ll1).getVisibility());
        TextView thanks = bubble(billing, 100);
        assertEquals(billing.getString(R.string.view_billing_youAreNoAds), thanks.getText().toString());
        thanks.performClick();
        assertNull("one bubble, gone with one tap", bubble(billing, 100));
        // adsDisabled on the main activity stays false while the billing screen is open. It
        // becomes true only after backToMain resumes the main activity.
        assertFalse((Boolean) ReflectionHelpers.getField(main, "adsDisabled"));
        backToMain(settings);
        assertTrue((Boolean) ReflectionHelpers.getField(main, "adsDisabled"));
    }

    @Test
    public void thanksShareInfoReviewMailAndPrivacyPolicy() {
        SettingPrefActivity settings = openSettings();
        TraActivity thanks = start(started(settings, "thanks"), TraActivity.class);
        Dialog dialog = dialogOf(thanks, DialogFragment.class.getSimpleName());
        // The thanks screen shows a DialogFragment that loads the bundled thanks page. Closing the
        // dialog finishes the activity.
        assertEquals("file:///android_asset/thanks.html", shadowOf((WebView) dialog.findViewById(R.id.web)).getLastLoadedUrl());
        dialog.dismiss();
        AppTestSupport.settle(300);
        assertTrue(thanks.isFinishing());

        TraActivity share = start(started(settings, "share"), TraActivity.class);
        // Share starts a chooser around a send intent. Its text ends with the app's store page
        // link, and the same text is placed on the clipboard.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog"));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(share.isFinishing());

        TraActivity info = start(started(settings, "info"), TraActivity.class);
        TextView version = bubble(info, 100);
        // The info bubble shows a text containing ":1.0)". Tapping the bubble finishes the screen.
        assertTrue(version.getText().toString().contains(":1.0)"));
        version.performClick();
        assertTrue(info.isFinishing());

        // Review and privacy policy start ACTION_VIEW intents directly on their links. Mail starts
        // a mailto ACTION_SENDTO intent with the app name as subject.
        Intent review = started(settings, "review");
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog", review.getDataString());
        Intent privacy = started(settings, "privacyPolicy");
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://app.example/privacy-policy", privacy.getDataString());
        Intent mail = started(settings, "mail");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void mailWithoutAMailAppLeavesTheSettingsOpen() {
        SettingPrefActivity settings = openSettings();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing can handle. So no activity is recorded, and the settings screen must stay open.
        shadowOf(settings.getApplication()).checkActivities(true);
        assertNull(started(settings, "mail"));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void tappedInfoBubbleBlinksNoMore() {
        TraActivity info = start(started(openSettings(), "info"), TraActivity.class);
        TextView version = bubble(info, 100);
        version.performClick();
        Drawable shown = version.getBackground();
        AppTestSupport.settle(1500);
        // The tapped bubble still has the same background drawable after 1.5 seconds.
        assertSame(shown, version.getBackground());
    }

}
