/*
 * Each test starts MainActivity on a prepared device and checks what it asks at launch, or how the
 * back key ends it. Preferences and comp.txt are written around the start to steer which prompt
 * appears. consentForm picks the consent dialog out of the shown dialogs by its positive button's
 * text. showRating presses back and returns the rating popup's content view. writeCompleted fills
 * comp.txt with enough figure names that the back key asks for a rating before closing.
 */
package com.galratix.ColorNo33_dog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.galratix.ColorNo33_dog.util.AppUtils;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** What the app asks at its start (storage permission, ads consent) and the back key that ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAndExitTest {

    @Test
    public void storagePermissionRefusedTwiceClosesTheApp() {
        AppTestSupport.prepareDevice();
        // prepareDevice granted both storage permissions; taking back the write permission makes
        // the start toast and ask with request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(a.getString(R.string.toast_permission_required), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(a.isFinishing());

        // The second refusal is answered by hand; pause and resume run the activity's resume path
        // again, after which it must finish within the settled time.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        c.pause().resume();
        AppTestSupport.settle(3000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void consentIsAskedOnceAndRewardedPreloadFails() {
        MainActivity a = AppTestSupport.startApp().get();
        // Consent is asked on the first start, while no consent status has been stored yet.
        AlertDialog form = consentForm();
        assertNotNull(form);
        assertTrue(a.getVideoAds().hasFailed()); // the stand-in's "no fill"
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only the consent form may still be showing; every other dialog shown during the
            // start must be closed by now.
            assertTrue(d == form || !d.isShowing()); // the preload spinner is gone
        }
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(100);
        // The positive button stores personalised consent, which the next start finds.
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(a).getConsentStatus());

        // Clearing the list of shown dialogs lets consentForm see only what the second start
        // shows, and null means consent was not asked again.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.settle(500);
        assertNull(consentForm());
    }

    @Test
    public void backKeyClosesTheAppAndResetsScroll() {
        MainActivity a = AppTestSupport.startApp().get();
        // Written after the start so it plays the part of a scroll offset left in the grid; the
        // back key must reset it to 0, and the default 1 would expose a removed key.
        prefs().edit().putInt("dog01_0", -100).commit();
        back(a);
        assertTrue(a.isFinishing());
        assertEquals(0, prefs().getInt("dog01_0", 1));
    }

    @Test
    public void backKeyAsksForRatingAfterTwentyCompletedFigures() throws Exception {
        // 21 completed figures, one more than the twenty needed for the rating prompt.
        writeCompleted(21);
        MainActivity a = AppTestSupport.startApp().get();
        View popup = showRating(a);
        popup.findViewById(R.id.bYes).performClick();
        // Yes reveals the second row, whose yes button opens the store page and stores "-1", so
        // the next back key closes the app without asking.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.tbl2).getVisibility());
        popup.findViewById(R.id.bYes2).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog",
                shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("-1", prefs().getString("askForRatingDate", null));
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void ratingAnsweredByMailIsNotAskedAgainWithinAWeek() throws Exception {
        writeCompleted(21);
        MainActivity a = AppTestSupport.startApp().get();
        showRating(a).findViewById(R.id.bMail).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("mailto:feedback@app.example"));
        // Mail stores today's date, so a start within the week skips the popup and the first back
        // key finishes.
        assertEquals(AppUtils.getTodayDate(), prefs().getString("askForRatingDate", null));

        MainActivity again = AppTestSupport.startApp().get();
        back(again);
        assertTrue(again.isFinishing());
    }

    private static View showRating(MainActivity a) {
        back(a);
        AppTestSupport.settle(300);
        assertFalse(a.isFinishing());
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private static AlertDialog consentForm() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Checking the button for null first keeps dialogs without a positive button from
            // throwing before their text is read.
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && "Personalised".equals(((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void back(MainActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void writeCompleted(int count) throws IOException {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Gives distinct names: i = 0 writes dog01__10, i = 20 writes dog01__120.
            names.append("dog01__1").append(i).append('\n');
        }
        MainScreenTest.write(AppTestSupport.dataFile("comp/comp.txt"), names.toString());
    }
}
