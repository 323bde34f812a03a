/*
 * Each test writes files or preferences into the app's data folder before startApp, then drives
 * the main activity through clicks, back keys and the view pager. Results are read from started
 * intents, tab titles and the pixels of grid thumbnails. The grid and cell helpers reach the
 * current tab's RecyclerView through the pager adapter and skip the grid's two header spaces.
 * Calls to AppTestSupport.settle between steps let the main looper and worker threads finish
 * loading before anything is checked.
 */
package com.galratix.ColorNo33_dog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.galratixCameraFolder.BitmapStore;
import com.galratix.ColorNo33_dog.galratixCameraFolder.CameraFolderActivity;
import com.galratix.ColorNo33_dog.galratixColorByNumber.AssetImages;
import com.galratix.ColorNo33_dog.galratixSetting.SettingPrefActivity;
import com.galratix.ColorNo33_dog.viewer.ImageViewerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/** The main screen's jobs, driven from the app's start as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    @Test
    public void mainScreenShowsIconRowTabsAndThumbnails() throws Exception {
        // The icon count below expects cat to be left out of the row; this folder on external
        // storage is set up for that.
        new File(Environment.getExternalStorageDirectory(), "ColorNo33_cat").mkdirs();
        // comp.txt lists completed figures one name per line, and dog01__002 marks the figure that
        // cell 1 of the first dog tab shows, which must appear in colour.
        write(AppTestSupport.dataFile("comp/comp.txt"), "dog01__002\n");
        Bitmap red = Bitmap.createBitmap(28, 28, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A 28 x 28 red PNG under fig/ is the stored progress of the figure in cell 2; the check
        // reads pixel 14,14, the centre of that 28-pixel thumbnail.
        red.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(AppTestSupport.dataFile("fig/dog01__003.png")));
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // A picture saved under user/ with the _colBN33 ending is what the "My pictures" tab shows
        // as its first cell.
        BitmapStore.save(picture, AppTestSupport.dataFile("user/pic_colBN33").getPath());
        // Written before the start so the activity reads it at launch; it turns on the star mask
        // that the user's picture is checked for.
        prefs().edit().putBoolean("flagColorStar", true).commit();
        MainActivity a = AppTestSupport.startApp().get();

        RecyclerView icons = a.findViewById(R.id.rvIcons);
        assertEquals(11, icons.getAdapter().getItemCount()); // "more" and every app but this one and cat
        // Child 0 is the "more" entry, so child 1 is the first app icon, whose click must start a
        // store page view.
        icons.getChildAt(1).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_landscape", store.getDataString());

        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("My pictures", tabs.getTabAt(0).getText());
        assertEquals("Dogs 1", tabs.getTabAt(1).getText());
        assertEquals("Dogs 2", tabs.getTabAt(2).getText());
        // The user's picture, unfinished, with the star mask: colour in the middle, grey around it.
        Bitmap user = cell(a, 0);
        // 120,120 is the centre of the 240 x 240 picture, which the star leaves in colour.
        assertEquals(Color.RED, user.getPixel(120, 120));
        assertTrue(isGrey(user.getPixel(5, 5)));

        a.getViewPager().setCurrentItem(1);
        // Selecting a tab builds its grid, and the settle gives its thumbnails time to load.
        AppTestSupport.settle(1500);
        assertTrue(allGrey(cell(a, 0)));                     // unfinished, too small for the star
        assertFalse(allGrey(cell(a, 1)));                    // completed: in colour
        assertEquals(Color.RED, cell(a, 2).getPixel(14, 14)); // progress laid over the grey figure
    }

    @Test
    public void starMaskCoversEveryRowOfATallPicture() throws Exception {
        // 240 wide and 360 tall, so the mask has to reach 120 rows further than on a square
        // picture.
        Bitmap picture = Bitmap.createBitmap(240, 360, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        BitmapStore.save(picture, AppTestSupport.dataFile("user/tall_colBN33").getPath());
        prefs().edit().putBoolean("flagColorStar", true).commit();
        Bitmap user = cell(AppTestSupport.startApp().get(), 0);
        // The thumbnail keeps the picture's full height, so row 355 lies inside the bitmap for the
        // check below.
        assertEquals(360, user.getHeight());
        assertTrue(isGrey(user.getPixel(5, 5)));
        assertEquals(user.getPixel(5, 5), user.getPixel(5, 355)); // the lowest rows are masked too
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp-xhdpi")
    public void gridHidesHeaderOnScrollAndKeepsOffset() {
        ActivityController<MainActivity> c = AppTestSupport.startApp();
        MainActivity a = c.get();
        grid(a).scrollBy(0, 150);
        AppTestSupport.settle(200);
        // A delta of 0 means the toolbar moves up exactly as far as the grid scrolled.
        assertEquals(-150f, a.findViewById(R.id.rlToolBar).getTranslationY(), 0f);
        assertEquals(-150f, a.findViewById(R.id.tabs).getTranslationY(), 0f);
        // Destroying the activity is what the kept offset has to survive.
        c.pause().stop().destroy();

        // A new activity must restore the offset, so the first grid row sits 150 pixels above the
        // grid's top.
        MainActivity again = AppTestSupport.startApp().get();
        assertEquals(-150, grid(again).getChildAt(0).getTop());
    }

    @Test
    public void panelPixelButtonSwitchesModeAndKeepsIt() {
        ActivityController<MainActivity> c = AppTestSupport.startApp();
        MainActivity a = c.get();
        // In the starting mode the thumbnails are 28 pixels wide; after the switch they become
        // 240, the size of the SVG renders.
        assertEquals(28, cell(a, 0).getWidth());
        a.findViewById(R.id.btnModePanelPixel).performClick();
        AppTestSupport.settle(500);

        assertTrue(AssetImages.isSvgMode(a));
        // The latest popup is the mode guide; it is identified by the background resource of its
        // explain button.
        PopupWindow guide = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        assertEquals(R.drawable.explain007_chose_panel_mode,
                shadowOf(guide.getContentView().findViewById(R.id.bPopupExplain).getBackground()).getCreatedFromResId());
        // Panel mode hides the camera button.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnCamera).getVisibility());
        assertEquals(240, waitForCell(a, 0).getWidth()); // the grid rebuilt from the SVGs
        c.pause().stop().destroy();

        MainActivity again = AppTestSupport.startApp().get();
        // A new start reads the mode back, so the grid again waits for the 240-pixel SVG
        // thumbnails.
        assertEquals(240, waitForCell(again, 0).getWidth());
        again.findViewById(R.id.btnHatena).performClick();
        AppTestSupport.settle(300);
        // In panel mode the help holds 2 pages, where the default mode's help holds 4.
        assertEquals(2, again.getViewerDialog().getViewPager().getAdapter().getCount());
    }

    @Test
    public void galleryShowsOnlyWorksDoneAndBackReturns() throws Exception {
        // Only one figure of the second dog tab is completed, so the gallery shows a single tab
        // with a single figure.
        write(AppTestSupport.dataFile("comp/comp.txt"), "dog02__002\n");
        MainActivity a = AppTestSupport.startApp().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnGallery).getVisibility());
        a.findViewById(R.id.btnGallery).performClick();
        AppTestSupport.settle(1500);

        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Dogs 2", tabs.getTabAt(0).getText());
        assertEquals(3, grid(a).getAdapter().getItemCount()); // two header spaces and the figure
        assertEquals(Color.BLACK, ((ColorDrawable) a.findViewById(R.id.pager).getBackground()).getColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtMyGallery).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rvIcons).getVisibility());

        // In the gallery the back key returns to the normal tabs instead of finishing the
        // activity.
        back(a);
        AppTestSupport.settle(1500);
        assertFalse(a.isFinishing());
        assertEquals(2, tabs.getTabCount());
        a.findViewById(R.id.btnGallery).performClick();
        AppTestSupport.settle(1500);
        // The on-screen back button must do the same as the back key: two tabs again and the
        // gallery title hidden.
        a.findViewById(R.id.btnBack).performClick();
        AppTestSupport.settle(1500);
        assertEquals(2, tabs.getTabCount());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.txtMyGallery).getVisibility());
    }

    @Test
    public void helpShowsPagesWithNextBackAndClose() {
        MainActivity a = AppTestSupport.startApp().get();
        a.findViewById(R.id.btnHatena).performClick();
        AppTestSupport.settle(300);
        ImageViewerDialog help = a.getViewerDialog();
        ViewPager pages = help.getViewPager();
        TextView left = help.getView().findViewById(R.id.text_left);
        TextView right = help.getView().findViewById(R.id.text_right);
        // The left button reads Close on the first page and Back on any later one.
        assertEquals(4, pages.getAdapter().getCount());
        assertEquals("Close", left.getText());

        right.performClick();
        AppTestSupport.settle(300);
        assertEquals(1, pages.getCurrentItem());
        assertEquals("Back", left.getText());
        // The first Back returns to page 0, where the left button is Close again, so the second
        // click closes the dialog.
        left.performClick();
        AppTestSupport.settle(300);
        left.performClick();
        AppTestSupport.settle(300);
        // isAdded false shows the dialog fragment was removed, not just hidden.
        assertFalse(help.isAdded());
    }

    @Test
    public void settingsCameraAndFolderButtonsStartTheirScreens() {
        MainActivity a = AppTestSupport.startApp().get();
        a.findViewById(R.id.btnSetting).performClick();
        assertEquals(SettingPrefActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnCamera).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(CameraFolderActivity.class.getName(), camera.getComponent().getClassName());
        // The camera button asks with request code 100, the folder button with 101; the extra
        // defaults to 0 when missing.
        assertEquals(100, camera.getIntExtra("REQUEST_IMAGE", 0));
        a.findViewById(R.id.btnFolder).performClick();
        assertEquals(101, shadowOf(a).getNextStartedActivity().getIntExtra("REQUEST_IMAGE", 0));
    }

    private static void back(MainActivity a) {
        // Only the down event is sent; the activity is expected to act on it without a matching up
        // event.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static RecyclerView grid(MainActivity a) {
        ViewPager pager = a.getViewPager();
        // instantiateItem on an existing page returns the fragment already attached, not a new
        // one.
        ImageGridFragment page = (ImageGridFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView().findViewById(R.id.gridview);
    }

    /** The thumbnail of the figure at index i of the current tab (after the two header spaces). */
    private static Bitmap cell(MainActivity a, int i) {
        // Adapter positions 0 and 1 are the header spaces, so figure i is at position i + 2; a row
        // that is not laid out has no holder, and this line then throws.
        View row = grid(a).findViewHolderForAdapterPosition(i + 2).itemView;
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    /** SVG thumbnails render on a worker thread; waits until the cell shows more than the loading image. */
    private static Bitmap waitForCell(MainActivity a, int i) {
        // At most 60 rounds of 300 ms of looper time; the result is returned even if it never
        // reaches 240, so the caller's assertion reports the failure.
        for (int n = 0; n < 60 && cell(a, i).getWidth() != 240; n++) {
            AppTestSupport.settle(300);
        }
        return cell(a, i);
    }

    private static boolean isGrey(int c) {
        // Only the three colour channels are compared and alpha is ignored, so fully transparent
        // black also counts as grey.
        return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
    }

    private static boolean allGrey(Bitmap b) {
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (!isGrey(b.getPixel(x, y))) return false;
            }
        }
        return true;
    }


    /**
     * FileWriter replaces any earlier content; StartAndExitTest also writes its comp.txt through
     * this method.
     */
    static void write(File file, String text) throws IOException {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }
}
