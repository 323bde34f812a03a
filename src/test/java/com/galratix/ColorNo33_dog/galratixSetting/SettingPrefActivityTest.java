/*
 * Robolectric tests that change settings on the settings screen, then check what the main grid and
 * the colouring screen do with those choices. Each test starts from the main activity and uses
 * SettingsDriver for the navigation: openSettings opens the settings screen, click taps a row, and
 * backToMain resumes the main activity before its views are checked. shownGrid finds the grid on
 * the pager's current page. The restore test first writes mask images into the files folder. The
 * consent test answers the consent dialog that is already showing when the app starts, then resets
 * that answer from settings.
 */
package com.galratix.ColorNo33_dog.galratixSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.c;
import com.galratix.ColorNo33_dog.AppTestSupport;
import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.galratixColorByNumber.AssetImages;
import com.galratix.ColorNo33_dog.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.ColorNo33_dog.galratixColorByNumber.FigureCompletionStore;
import com.galratix.ColorNo33_dog.util.AppUtils;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/** The settings screen's checkboxes as the other screens read them, the restore and the consent reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingPrefActivityTest extends SettingsDriver {
    /**
     * Asks the pager's adapter for the item at the current position, which gives that page's
     * fragment, and returns the grid inside the fragment's view. It works only after the page has
     * been laid out, because getView is dereferenced without a null check.
     */
    private RecyclerView shownGrid() {
        ViewPager pager = main.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (RecyclerView) page.getView().findViewById(R.id.gridview);
    }

    @Test
    public void checkboxesHideTheGuidesAndThePixelModeButtonAndStarTheGrid() {
        SettingPrefActivity settings = openSettings();
        // At first the pixel-mode checkbox is missing. It appears further down, once the
        // panel-pixel mode button has been tapped.
        assertNull("pixel mode has no pixel-mode checkbox", settings.findPreference("flagShowPixelMode"));
        assertNotNull(settings.findPreference("manual"));
        assertTrue(((CheckBoxPreference) settings.findPreference("flagVibration")).isChecked());
        assertEquals("3", settings.findPreference("silentPauseTimeSecAudio").getSummary());
        // Turns on hideGuideVideo before going back, so the mode switch below should not open the
        // guide popup.
        click(settings, "hideGuideVideo");
        assertTrue(((CheckBoxPreference) settings.findPreference("hideGuideVideo")).isChecked());
        backToMain(settings);

        main.findViewById(R.id.btnModePanelPixel).performClick();
        AppTestSupport.settle(2000);
        assertTrue(AssetImages.isSvgMode(main));
        assertNull("the mode guide stays hidden", shadowOf(main.getApplication()).getLatestPopupWindow());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnModePanelPixel).getVisibility());

        // The settings screen is opened again in the new mode, so its rows differ from the first
        // visit: the manual category is gone and flagShowPixelMode is shown already checked.
        settings = openSettings();
        assertNull("panel mode has no manual", settings.findPreference("category_manual"));
        assertTrue(((CheckBoxPreference) settings.findPreference("flagShowPixelMode")).isChecked());
        click(settings, "flagShowPixelMode");
        click(settings, "flagColorStar");
        backToMain(settings);

        // Unchecking flagShowPixelMode hides both mode buttons, and checking flagColorStar sets
        // showStars on the adapter of the grid that is showing.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnModePanelPixel).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnModePanelPixel2).getVisibility());
        assertTrue((Boolean) ReflectionHelpers.getField(shownGrid().getAdapter(), "showStars"));
    }

    @Test
    public void vibrationOffLeavesAFinishedColourSilent() {
        SettingPrefActivity settings = openSettings();
        // One tap clears the checkbox. The read below passes true as the default, so it returns
        // false only if a false value was actually stored.
        click(settings, "flagVibration");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("flagVibration", true));
        backToMain(settings);

        // Opens the third cell of the grid. The intent that cell starts is then used to build the
        // colouring screen.
        shownGrid().getChildAt(2).findViewById(R.id.image).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ColorByNumberActivity colouring = start(intent, ColorByNumberActivity.class);
        View zoom = colouring.findViewById(R.id.zoomView);
        Bitmap screen = Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the zoom view five times and lets the loopers run between draws, before
        // paletteColors is read and touches are sent.
        for (int i = 0; i < 5; i++) {
            zoom.draw(new Canvas(screen));
            AppTestSupport.settle(300);
        }
        // The colour with the fewest cells, painted cell by cell.
        Bitmap figure = BitmapFactory.decodeResource(colouring.getResources(), intent.getIntExtra("imageId", 0));
        List<Integer> palette = ReflectionHelpers.getField(zoom, "paletteColors");
        int[] counts = new int[palette.size()];
        int w = figure.getWidth();
        for (int y = 0; y < figure.getHeight(); y++) {
            for (int x = 0; x < w; x++) {
                // Pixels whose colour is not in the palette give indexOf -1 and are not counted.
                int i = palette.indexOf(figure.getPixel(x, y));
                if (i >= 0) counts[i]++;
            }
        }
        // Picks the palette entry with the fewest cells. Because the comparison is strict, a tie
        // keeps the lower index. For example, counts of 40, 12 and 30 give colour 1.
        int colour = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] < counts[colour]) colour = i;
        }
        // Each child of llBtn is the button group for one palette colour, in palette order. Child
        // 1 of that group is clicked to select the colour, and it is the view that later goes
        // GONE.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) colouring.findViewById(R.id.llBtn)).getChildAt(colour);
        buttons.getChildAt(1).performClick();
        // Maps figure pixels to view coordinates for a square figure centred vertically in the
        // view. For a 480x800 view and a 24-pixel-wide figure, cell is 20 and top is 160, so pixel
        // (3,2) is tapped at (70,210).
        float cell = zoom.getWidth() / (float) w;
        float top = (zoom.getHeight() - zoom.getWidth()) / 2f;
        for (int y = 0; y < figure.getHeight(); y++) {
            for (int x = 0; x < w; x++) {
                if (figure.getPixel(x, y) != palette.get(colour)) continue;
                long t = SystemClock.uptimeMillis();
                float px = (x + 0.5f) * cell, py = top + (y + 0.5f) * cell;
                // Each cell gets a down event followed 50 ms later by an up event at the same
                // point, so the view receives a tap rather than a drag.
                zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
                zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
                AppTestSupport.settle(50);
            }
        }
        final View button = buttons.getChildAt(1);
        // settleUntil gives up silently after its rounds, so the assertion below reports a colour
        // that was never finished.
        settleUntil(() -> button.getVisibility() == View.GONE);
        assertEquals("the colour is finished", View.GONE, button.getVisibility());
        Vibrator vibrator = (Vibrator) colouring.getSystemService(Context.VIBRATOR_SERVICE);
        // Zero milliseconds on the shadow vibrator means no vibrate call was made while the colour
        // was being finished.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    /**
     * Writes a 28x28 PNG named name plus ".png" into the files folder. The first paintedRows rows
     * are white and the rest black, so 28 gives a fully white mask and 14 gives a white top half.
     */
    private void mask(String name, int paintedRows) throws Exception {
        Bitmap mask = Bitmap.createBitmap(28, 28, Bitmap.Config.ARGB_8888);
        mask.eraseColor(0xff000000);
        for (int y = 0; y < paintedRows; y++) {
            for (int x = 0; x < 28; x++) mask.setPixel(x, y, 0xffffffff);
        }
        try (FileOutputStream out = new FileOutputStream(new File(main.getFilesDir(), name + ".png"))) {
            mask.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void restoreMarksFinishedFiguresAndRebuildsTheProgressOfOthers() throws Exception {
        mask("dog01__001", 28);
        mask("dog01__002", 14);
        // A third mask. The restore list checked below must not include it.
        mask("099_user__100_gone.png", 14);
        SettingPrefActivity settings = openSettings();
        // Restore reports success with a toast carrying the OK string. The fully painted mask is
        // marked completed, and the half-painted one is written to restoreList.txt, one name per
        // line.
        click(settings, "restore");
        assertEquals(settings.getString(R.string.alertDialog_common_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(FigureCompletionStore.loadCompleted().contains("dog01__001"));
        assertEquals("dog01__002\n", FileUtils.readFileToString(new File(main.getFilesDir(), "restoreList.txt"), "UTF-8"));

        backToMain(settings);
        final File restoreList = new File(main.getFilesDir(), "restoreList.txt");
        // The list is emptied once the main screen has rebuilt the progress image from the mask.
        settleUntil(() -> restoreList.length() == 0);
        assertEquals("the grid rebuilt it", 0, restoreList.length());
        File progress = new File(AppUtils.getAppDataPath() + "fig/dog01__002.png");
        Bitmap rebuilt = BitmapFactory.decodeStream(new FileInputStream(progress));
        Bitmap source = BitmapFactory.decodeResource(main.getResources(), R.drawable.z_fig_dog01__002);
        // Row 10 lies inside the 14 painted rows, so it matches the source figure. Row 20 is
        // unpainted, so it is fully transparent (0).
        assertEquals(source.getPixel(14, 10), rebuilt.getPixel(14, 10));
        assertEquals(0, rebuilt.getPixel(14, 20));
    }

    /**
     * Returns the first showing AlertDialog that has a negative button, or null if there is none.
     */
    private static AlertDialog consentForm() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void resetAdsConsentAsksAgainAndIsHiddenWithoutAds() {
        // The consent form is already showing after start-up. Tapping its negative button stores
        // NON_PERSONALIZED and closes the form.
        consentForm().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.settle(300);
        assertNull(consentForm());
        ConsentInformation consent = ConsentInformation.getInstance(main);
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());

        SettingPrefActivity settings = openSettings();
        // The reset sets the status back to UNKNOWN and shows the form again. Tapping its positive
        // button then stores PERSONALIZED.
        click(settings, "resetAdsConsent");
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        consentForm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(300);
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        backToMain(settings);

        c.ownForTest("001_noads");
        // Pausing and resuming the main activity after c.ownForTest("001_noads") is enough to
        // remove the resetAdsConsent row from a newly opened settings screen.
        app.pause().resume();
        AppTestSupport.settle(300);
        assertNull(openSettings().findPreference("resetAdsConsent"));
    }
}
