/*
 * Robolectric tests that start the app on its main screen, switch to panel mode and colour the
 * first grid figure, then check the counters, drawn pixels, stored files and popups. Each test
 * calls startInPanelMode and then openFirstFigure, which takes the intent the grid cell started,
 * builds ColorByNumberActivity from it, and draws the view repeatedly until the figure has loaded.
 * leave() destroys that screen and resumes the main one, so a test can reopen the figure or use
 * the grid. The fields main, page, act, view and screen are shared by the helpers. Touches are
 * built as MotionEvents at region label positions, mapped to a picture fitted to the view's width
 * and centred vertically.
 */
package com.galratix.ColorNo33_dog.galratixColorByNumber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.AppTestSupport;
import com.galratix.ColorNo33_dog.MainActivity;
import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * Panel mode from the app's start: the main screen's mode button, the first figure of the grid
 * (dog01__001: two ears of colour 0, the face of colour 1, two eyes and a nose of colour 2) coloured
 * in Zoom_view_svg by touches at the regions' label positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PanelModeTest {
    /**
     * The figure's name, which is checked in the start intent and used in the file names
     * order/NAME.txt, share/NAME_720.png and share/NAME_s.png.
     */
    private static final String NAME = "dog01__001";
    /**
     * Opaque ARGB colour expected wherever a colour-0 region has been filled: in the page bitmap,
     * the grid thumbnail and the exported PNGs.
     */
    private static final int EAR = 0xFF8B5A2B;

    /**
     * Kept paused and stopped while page runs; leave() restarts it.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<ColorByNumberActivity> page;
    private ColorByNumberActivity act;
    private Zoom_view_svg view;
    /**
     * Created by the first draw() at the view's size then, and reused by every later draw().
     */
    private Bitmap screen;

    @Test
    public void panelModeOpensFigureWithNumberedRegionsAndPalette() {
        startInPanelMode();
        assertTrue(AssetImages.isSvgMode(main.get()));
        AssetImages m = openFirstFigure();

        // One palette button per colour, each counter reading filled/total: 2 ears, 1 face, and 3
        // for the eyes and nose.
        assertEquals(3, llBtn().getChildCount());
        assertEquals("0/2", count(0));
        assertEquals("0/1", count(1));
        assertEquals("0/3", count(2));
        assertEquals("2", colorButton(2).getText().toString());
        assertEquals("0/6(0%)", text(R.id.txtTotalCount));
        // The numbers of the selected colour are drawn in red on the ears, the others in black.
        Bitmap shot = drawView();
        // pixelsNear counts exact colour matches in a 120 by 120 box, so more than 50 means label
        // text is drawn there.
        assertTrue(pixelsNear(shot, 0, Color.RED) > 50);
        assertTrue(pixelsNear(shot, 2, Color.BLACK) > 50);
        assertEquals(0, pixelsNear(shot, 2, Color.RED));
        assertFalse(m.filled[0]);
    }

    @Test
    public void tapFillsRegionOfSelectedColourWithGridToggleToolZoomAndPan() {
        startInPanelMode();
        AssetImages m = openFirstFigure();

        tapRegion(2);                                   // the face is colour 1, colour 0 is selected
        assertFalse(m.filled[2]);
        tapRegion(0);
        assertTrue(m.filled[0]);
        assertEquals("1/2", count(0));
        // One of six regions is 16.67%, and the expected 16 shows the percentage is truncated, not
        // rounded.
        assertEquals("1/6(16%)", text(R.id.txtTotalCount));
        assertEquals(EAR, regionPixel(m, 0));

        // The grid stripes the unfilled ear, the selected colour's last region.
        assertEquals(2, shades(m, 1));
        // With the grid off, the ear holds a single colour; the second click restores both shades,
        // so the toggle has two states.
        act.findViewById(R.id.togGridShowHide).performClick();
        assertEquals(1, shades(m, 1));
        act.findViewById(R.id.togGridShowHide).performClick();
        assertEquals(2, shades(m, 1));

        // Centre of the view in view pixels.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // The distance between the fingers grows from 400 px to 1000 px, 2.5 times wider.
        pinch(cx, cy, 200, 500);
        draw();
        assertEquals(View.INVISIBLE, act.findViewById(R.id.btnBack).getVisibility());   // the overview shows instead

        colorButton(2).performClick();
        act.findViewById(R.id.btnTool).performClick();    // centres the left eye
        draw();
        // After the tool button, the left eye sits under the view's centre.
        tap(cx, cy);
        assertTrue(m.filled[3]);
        act.findViewById(R.id.btnTool).performClick();    // centres the right eye, then the picture is dragged right
        draw();
        // After a 250 px drag to the right, the right eye is expected at cx + 250, where the next
        // tap lands.
        drag(cx, cy, 250, 0);
        draw();
        tap(cx + 250, cy);
        assertTrue(m.filled[4]);
        // The nose is the colour-2 region still unfilled.
        assertEquals("2/3", count(2));
    }

    @Test
    public void progressIsKeptOnReopenAndShownInGridThumbnail() throws Exception {
        startInPanelMode();
        // Fills the left ear using the model returned by openFirstFigure.
        tapRegion(0, openFirstFigure());
        act.findViewById(R.id.btnBack).performClick();
        assertTrue(act.isFinishing());
        leave();

        // The order file lists filled region indices, one per line and each ending in a newline.
        assertEquals("0\n", read("order/" + NAME + ".txt"));
        Bitmap thumb = ((BitmapDrawable) cell().getDrawable()).getBitmap();
        // The point at 17% of the width and 35% of the height is expected to lie inside the left
        // ear.
        assertEquals(EAR, thumb.getPixel(thumb.getWidth() * 17 / 100, thumb.getHeight() * 35 / 100));

        // Reopening builds a new activity and model, so the filled flags shown next come from
        // stored progress.
        AssetImages m = openFirstFigure();
        assertTrue(m.filled[0]);
        assertFalse(m.filled[1]);
        assertEquals("1/2", count(0));
        assertEquals(EAR, regionPixel(m, 0));
    }

    @Test
    public void completionMarksFigureAndPopupSharesDownloadsResets() throws Exception {
        startInPanelMode();
        AssetImages m = openFirstFigure();
        // For each colour index, selects its button and taps every unfilled region whose colour
        // maps to that index in colorToIndex.
        for (int c = 0; c < 3; c++) {
            colorButton(c).performClick();
            for (int r = 0; r < m.pixelColor.length; r++) {
                if (!m.filled[r] && m.colorToIndex.get(m.pixelColor[r]) == c) tapRegion(r);
            }
        }
        // The complete popup is expected to appear once the sixth region is filled.
        PopupWindow popup = awaitPopup();
        assertTrue(FigureCompletionStore.loadSvgCompleted().contains(NAME));
        // Six lines, one for each filled region.
        assertEquals(6, read("order/" + NAME + ".txt").split("\n").length);
        assertTrue(act.findViewById(R.id.btnComp).isShown());

        popup.getContentView().findViewById(R.id.btnSharePicture).performClick();
        // The share button starts a send intent for a PNG served through the app's file provider.
        Intent share = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.galratix.ColorNo33_dog.fileprovider/"));
        // The shared image is 720 px wide; the ear sample falls at (122, 252), the same 17%/35%
        // proportions.
        Bitmap png = decode("share/" + NAME + "_720.png");
        assertEquals(720, png.getWidth());
        assertEquals(EAR, png.getPixel(720 * 17 / 100, 720 * 35 / 100));
        assertFalse(popup.isShowing());

        // The complete button reopens the popup, because sharing closed it.
        act.findViewById(R.id.btnComp).performClick();
        popup = awaitPopup();
        popup.getContentView().findViewById(R.id.btnDownloadPicture).performClick();
        assertEquals(act.getString(R.string.view_popup_long_click_downloaded_at, AppUtils.getAppDataPath() + "share"), ShadowToast.getTextOfLatestToast());
        act.findViewById(R.id.btnComp).performClick();
        popup = awaitPopup();
        // Close only hides the popup; the activity stays open, and the popup's own back button
        // finishes it.
        popup.getContentView().findViewById(R.id.btnClose).performClick();
        assertFalse(popup.isShowing());
        act.findViewById(R.id.btnComp).performClick();
        awaitPopup().getContentView().findViewById(R.id.btnBack).performClick();
        assertTrue(act.isFinishing());
        leave();

        // Reopened complete: only the complete button; reset needs a long press.
        m = openFirstFigure();
        assertTrue(act.findViewById(R.id.btnComp).isShown());
        assertFalse(act.findViewById(R.id.togGridShowHide).isShown());
        act.findViewById(R.id.btnComp).performClick();
        View reset = awaitPopup().getContentView().findViewById(R.id.btnReset);
        // A short click only shows a hint toast and leaves the fill in place.
        reset.performClick();
        assertEquals(act.getString(R.string.view_popup_long_click_short_reset), ShadowToast.getTextOfLatestToast());
        assertTrue(m.filled[0]);
        reset.performLongClick();
        AppTestSupport.settle(500);
        draw();
        // new boolean[6] is all false, so every one of the six regions has to be cleared.
        assertArrayEquals(new boolean[6], m.filled);
        assertEquals("0/2", count(0));
        assertFalse(FigureCompletionStore.loadSvgCompleted().contains(NAME));
        // Reset deletes the order file as well as the completion record.
        assertFalse(new File(AppUtils.getAppDataPath() + "order/" + NAME + ".txt").exists());
        assertFalse(act.findViewById(R.id.btnComp).isShown());
        assertNotEquals(EAR, regionPixel(m, 0));
    }

    @Test
    public void developerMarkerLongPressOnToolFillsRegionsInTurn() throws Exception {
        startInPanelMode();
        AssetImages m = openFirstFigure();
        // Without the marker file, a long press fills nothing.
        act.findViewById(R.id.btnTool).performLongClick();
        AppTestSupport.settle(500);
        assertTrue(m.fillOrder.isEmpty());

        // createNewFile returns true only when the file did not exist before, which confirms a
        // fresh data directory.
        assertTrue(new File(AppUtils.getAppDataPath() + "iamdeveloper.txt").createNewFile());
        act.findViewById(R.id.btnTool).performLongClick();
        awaitPopup();
        // The long press fills all six regions and records them in fillOrder.
        assertEquals(6, m.fillOrder.size());
        assertEquals(0, (int) m.fillOrder.get(0));                  // top row first, the nose last
        assertEquals(5, (int) m.fillOrder.get(5));
        assertTrue(FigureCompletionStore.loadSvgCompleted().contains(NAME));
        assertEquals("6/6(100%)", text(R.id.txtTotalCount));
    }

    @Test
    public void gridExportAndShareOfCompletedPanelFigureAreInColour() throws Exception {
        startInPanelMode();
        // The marker is created before the figure opens, so the long press can fill it straight
        // away.
        assertTrue(new File(AppUtils.getAppDataPath() + "iamdeveloper.txt").createNewFile());
        openFirstFigure();
        act.findViewById(R.id.btnTool).performLongClick();
        awaitPopup();
        leave();

        // A long press on the grid cell opens a popup whose download button writes
        // share/NAME_s.png.
        cell().performLongClick();
        AppTestSupport.settle(500);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnDownload).performClick();
        Bitmap png = decode("share/" + NAME + "_s.png");
        assertEquals(EAR, png.getPixel(png.getWidth() * 17 / 100, png.getHeight() * 35 / 100));

        // Share from the same popup writes share/tmp.png.
        cell().performLongClick();
        AppTestSupport.settle(500);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnSharePicture).performClick();
        png = decode("share/tmp.png");
        assertEquals(EAR, png.getPixel(png.getWidth() * 17 / 100, png.getHeight() * 35 / 100));
    }

    private void startInPanelMode() {
        // AppTestSupport starts MainActivity, and settle(500) lets the mode switch and grid reload
        // run.
        main = AppTestSupport.startApp();
        main.get().findViewById(R.id.btnModePanelPixel).performClick();
        AppTestSupport.settle(500);
    }

    /** Taps the grid's first figure and runs the colouring screen it starts until the figure is loaded. */
    private AssetImages openFirstFigure() {
        cell().performClick();
        // Robolectric records the started intent but does not launch it, so the activity is built
        // from that intent below.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NAME, intent.getStringExtra("imageName"));
        // The main screen is paused and stopped as real navigation would do; leave() reverses
        // this.
        main.pause().stop();
        page = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup();
        act = page.get();
        view = act.findViewById(R.id.zoomViewSvg);
        AppTestSupport.settle(100);
        // A zero height would make every touch and pixel mapping below meaningless.
        assertTrue("the view has room on the screen", view.getHeight() > 0);
        // Loaded means palette buttons exist, or, for a completed figure that shows no palette,
        // the model has its bitmap and the complete button is shown. && binds tighter than ||.
        awaitDrawn(() -> llBtn().getChildCount() > 0 || model() != null && model().bitmap != null && act.findViewById(R.id.btnComp).isShown());
        draw();
        // The model is read via reflection from the view.
        return model();
    }

    private void leave() {
        // The colouring screen is fully destroyed before the main screen restarts, so a reopen
        // always starts a new activity.
        page.pause().stop().destroy();
        main.restart().start().resume();
        AppTestSupport.settle(500);
    }

    private RecyclerView grid() {
        // The pager may hold several pages, each with its own gridview.
        ViewGroup pager = main.get().findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View grid = pager.getChildAt(i).findViewById(R.id.gridview);
            // Only the grid with a visible rectangle on screen is the current page.
            if (grid != null && grid.getGlobalVisibleRect(new android.graphics.Rect())) return (RecyclerView) grid;
        }
        throw new AssertionError("no grid on screen");
    }

    private android.widget.ImageView cell() {
        // Adapter position 2 is the cell that openFirstFigure expects to start NAME.
        return (android.widget.ImageView) grid().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image);
    }

    private AssetImages model() {
        try {
            // getDeclaredField finds only a field declared on Zoom_view_svg itself; the value is
            // null until the page model is set, which openFirstFigure checks.
            Field f = Zoom_view_svg.class.getDeclaredField("pageModel");
            f.setAccessible(true);
            return (AssetImages) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private ViewGroup llBtn() {
        return (ViewGroup) act.findViewById(R.id.llBtn);
    }

    private TextView colorButton(int i) {
        // Each palette entry is a group whose child 0 is the counter text and whose child 1 is the
        // button showing the colour number.
        return (TextView) ((ViewGroup) llBtn().getChildAt(i)).getChildAt(1);
    }

    private String count(int i) {
        return ((TextView) ((ViewGroup) llBtn().getChildAt(i)).getChildAt(0)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Draws the view, which drives its loading stages, and lets the loopers run. */
    private void draw() {
        // The view's size must not change after the first call, since the buffer is sized only
        // once.
        if (screen == null) screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        AppTestSupport.settle(100);
    }

    private void awaitDrawn(BooleanSupplier done) {
        // At most 1000 draws; the final assert makes a timeout fail instead of hang.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) draw();
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the complete popup. */
    private PopupWindow awaitPopup() {
        awaitDrawn(() -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Requiring btnSharePicture tells the complete popup apart from any other popup.
            return p != null && p.isShowing() && p.getContentView().findViewById(R.id.btnSharePicture) != null;
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private Bitmap drawView() {
        // A fresh bitmap, so later draw() calls cannot overwrite the returned shot.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** Pixels of that colour within 60 px of a region's label, with the picture fit to the view. */
    private int pixelsNear(Bitmap shot, int r, int color) {
        // positions holds three floats per region, and the first two are the label's view x and y.
        // Adding (height − width) / 2 centres a square picture; for a 720 by 1000 view the offset
        // is 140.
        int x0 = (int) model().positions[3 * r], y0 = (int) (model().positions[3 * r + 1] + (view.getHeight() - view.getWidth()) / 2f);
        int n = 0;
        // The box runs from −60 to +59 on each axis, 14400 pixels at most, and must lie inside the
        // shot.
        for (int y = y0 - 60; y < y0 + 60; y++) {
            for (int x = x0 - 60; x < x0 + 60; x++) {
                if (shot.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }

    /** The page's colour at a region's label, in canvas pixels. */
    private int regionPixel(AssetImages m, int r) {
        // View pixels per canvas pixel; with a 1440 canvas on a 720 px view the ratio is 0.5, so a
        // label at view x 100 maps to canvas x 200.
        float ratio = view.getWidth() / (float) m.canvasSize;
        // The sample is taken 5 canvas pixels above the label point.
        return m.bitmap.getPixel((int) (m.positions[3 * r] / ratio), (int) (m.positions[3 * r + 1] / ratio) - 5);
    }

    private int shades(AssetImages m, int r) {
        // The page bitmap is square, canvasSize on each side, and pixelIndex maps each canvas
        // pixel to its region.
        int[] px = new int[m.canvasSize * m.canvasSize];
        m.bitmap.getPixels(px, 0, m.canvasSize, 0, 0, m.canvasSize, m.canvasSize);
        HashSet<Integer> set = new HashSet<>();
        for (int p = 0; p < px.length; p++) {
            // Collects the distinct colours of region r's pixels only.
            if (m.pixelIndex[p] == r) set.add(px[p]);
        }
        return set.size();
    }

    private void tapRegion(int r) {
        tapRegion(r, model());
    }

    /** A tap at the region's label, with the picture fit to the view's width and centred. */
    private void tapRegion(int r, AssetImages m) {
        // Same mapping as pixelsNear: x as given, y shifted by half the spare height.
        tap(m.positions[3 * r], m.positions[3 * r + 1] + (view.getHeight() - view.getWidth()) / 2f);
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at one point, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The draw lets the view apply the tap before the caller checks the model.
        draw();
    }

    private void drag(float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five equal steps from the start to the end point, 10 ms apart; the caller draws
        // afterwards.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Two fingers on a horizontal line through (cx, cy), spread from half-distance from to to. */
    private void pinch(float cx, float cy, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action bits, so the pointer-down and pointer-up events
        // refer to the second finger.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down alone on the left, as on a real screen.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from, cy, 0));
        view.dispatchTouchEvent(twoFingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | pointer1, cx, cy, from));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(twoFingers(t, 10 + 10 * i, MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * i / 10));
        }
        // The second finger lifts first, then the first finger lifts at its final left position.
        view.dispatchTouchEvent(twoFingers(t, 130, MotionEvent.ACTION_POINTER_UP | pointer1, cx, cy, to));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, cx - to, cy, 0));
    }

    /**
     * Pointer 0 sits half to the left of cx and pointer 1 half to the right, both on cy; the event
     * time is down + dt.
     */
    private static MotionEvent twoFingers(long down, long dt, int action, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers from a touchscreen source, with meta state, button state, device id, edge
        // flags and flags all zero, and a precision of 1 on each axis.
        return MotionEvent.obtain(down, down + dt, action, 2, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static Bitmap decode(String path) throws Exception {
        // Paths are relative to the app data directory, and the stream is closed after decoding.
        try (FileInputStream in = new FileInputStream(AppUtils.getAppDataPath() + path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static String read(String path) throws Exception {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(new File(AppUtils.getAppDataPath() + path).toPath()), "UTF-8");
    }
}
