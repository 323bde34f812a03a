package com.galratix.ColorNo33_dog.galratixColorByNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.AppTestSupport;
import com.galratix.ColorNo33_dog.MainActivity;
import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.galratixCameraFolder.BitmapStore;
import com.galratix.ColorNo33_dog.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;

/** Colouring a figure in pixel mode, from a tap on the main screen's grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ColorByNumberTest {
    /**
     * Set by each test before it opens a figure; the helpers below read the main screen through
     * it.
     */
    private MainActivity main;
    private ActivityController<ColorByNumberActivity> screen;
    private Zoom_view view;

    /** The first cell of the shown grid page (the two first rows are header spaces). */
    private View gridCell(int page, int index) {
        ViewPager pager = main.getViewPager();
        pager.setCurrentItem(page);
        AppTestSupport.settle(300);
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        RecyclerView grid = fragment.getView().findViewById(R.id.gridview);
        // Grid children 0 and 1 are the header spaces, so figure index 0 is child 2.
        return grid.getChildAt(2 + index).findViewById(R.id.image);
    }

    /** Taps the grid's first figure and starts the screen the tap asks for. */
    private ColorByNumberActivity openFirstFigure() {
        return openFigure(gridCell(0, 0));
    }

    private ColorByNumberActivity openFigure(View cell) {
        cell.performClick();
        // The tap only records the intent; the colouring screen is built from it here so the test
        // holds its controller.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ColorByNumberActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup();
        view = screen.get().findViewById(R.id.zoomView);
        showFigure();
        return screen.get();
    }

    /** The first frames on screen load the figure. */
    private void showFigure() {
        // Each round draws a frame and then lets the loopers run, since loading goes on between
        // frames.
        for (int i = 0; i < 3; i++) {
            AppTestSupport.drawWindow(screen.get());
            AppTestSupport.settle(200);
        }
    }

    /** Draws the window as the screen would. */
    /** Lets the view's worker thread finish its fills and the screen take in their results. */
    private void settleFills() {
        // Two rounds, so that work each looper hands to the other in the first round also runs.
        for (int round = 0; round < 2; round++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // The view's worker thread is found by its name. Fills queued on it run only when
                // the test idles its looper.
                if (thread instanceof HandlerThread && thread.getName().equals("other") && thread.isAlive()) {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The view takes in finished fills when it draws, so counts read after this are current.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Cells across the figure shown. */
    private int cells = 28;

    private float cellSize() {
        // If the view spans the 720 px screen width (360dp at xhdpi), a cell is 720 / 28 ≈ 25.7
        // px.
        return view.getWidth() / (float) cells;
    }

    /** A cell's centre on the view while the whole figure is shown, centred. */
    private float[] at(int x, int y) {
        // The figure fits the width and is centred vertically, so (height - width) / 2 is the top
        // margin. Cell (5, 6) is at 5.5 and 6.5 cells from the figure's corner.
        return new float[]{(x + 0.5f) * cellSize(), (view.getHeight() - view.getWidth()) / 2f + (y + 0.5f) * cellSize()};
    }

    private void touch(int action, long down, float... xy) {
        // xy holds one x, y pair per pointer.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // All events of one gesture share the down time, so the view reads them as one gesture.
        // Only the event time moves on.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(float[] xy) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, xy);
        // Up follows down at once, so this is a tap and never a long press.
        touch(MotionEvent.ACTION_UP, down, xy);
        settleFills();
    }

    private void drag(float[] from, float[] to, boolean longPress) {
        drag(from, to, longPress, 4);
    }

    /** A finger put down, held if longPress, then moved to the end in steps and lifted. */
    private void drag(float[] from, float[] to, boolean longPress, int steps) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, from);
        if (longPress) {
            // Held longer than the long-press timeout before the first move.
            AppTestSupport.settle(800);
        }
        for (int i = 1; i <= steps; i++) {
            // Step i lands i/steps of the way, so the last move is exactly on the end point.
            touch(MotionEvent.ACTION_MOVE, down, from[0] + (to[0] - from[0]) * i / steps, from[1] + (to[1] - from[1]) * i / steps);
        }
        touch(MotionEvent.ACTION_UP, down, to);
        settleFills();
    }

    private void pinch(float factor) {
        // The fingers start 300 px apart, on a horizontal line through the view's centre.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, span = 150;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, cx - span, cy);
        // The second finger goes down as pointer index 1, carried in the action's pointer-index
        // bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, cx - span, cy, cx + span, cy);
        for (int i = 1; i <= 5; i++) {
            // The half-distance grows from span to span * factor. With factor 2 it is 180, 210,
            // 240, 270 and 300.
            float s = span * (1 + (factor - 1) * i / 5);
            touch(MotionEvent.ACTION_MOVE, down, cx - s, cy, cx + s, cy);
        }
        // Pointer 1 lifts first; the last event then carries pointer 0 alone.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, cx - span * factor, cy, cx + span * factor, cy);
        touch(MotionEvent.ACTION_UP, down, cx - span * factor, cy);
        settleFills();
    }

    private View paletteButton(int index) {
        LinearLayout buttons = screen.get().findViewById(R.id.llBtn);
        // Each palette entry is a group: child 0 is its count text and child 1 its button.
        return ((ViewGroup) buttons.getChildAt(index)).getChildAt(1);
    }

    private String count(int index) {
        LinearLayout buttons = screen.get().findViewById(R.id.llBtn);
        return ((TextView) ((ViewGroup) buttons.getChildAt(index)).getChildAt(0)).getText().toString();
    }

    private String total() {
        return ((TextView) screen.get().findViewById(R.id.txtTotalCount)).getText().toString();
    }

    private static Bitmap figure() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Unscaled, the figure keeps one pixel per cell, so pixel (x, y) is cell (x, y) whatever
        // the density.
        options.inScaled = false;
        return BitmapFactory.decodeResource(AppTestSupport.prepareDevice().getResources(), R.drawable.z_fig_dog01__001, options);
    }

    /** Colours the figure as a user does: each colour in turn, one tap on each patch of it. */
    private void paintAll() {
        Bitmap figure = figure();
        boolean[][] seen = new boolean[28][28];
        LinearLayout buttons = screen.get().findViewById(R.id.llBtn);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            paletteButton(i).performClick();
            // Palette index i is button i's colour; the figure's pixels are compared with it
            // exactly.
            int colour = view.paletteColors.get(i);
            for (int y = 0; y < 28; y++) {
                for (int x = 0; x < 28; x++) {
                    // Skips cells already covered by an earlier tap's patch, and cells of other
                    // colours.
                    if (seen[x][y] || figure.getPixel(x, y) != colour) {
                        continue;
                    }
                    // One tap per patch. The search below marks every cell that tap covers so it
                    // is not tapped again.
                    tap(at(x, y));
                    ArrayDeque<int[]> patch = new ArrayDeque<>();
                    patch.add(new int[]{x, y});
                    seen[x][y] = true;
                    while (!patch.isEmpty()) {
                        int[] c = patch.poll();
                        // Neighbours include diagonals, so a cell reached only diagonally gets no
                        // tap of its own. The ranges are clamped to 0..27 at the edges.
                        for (int nx = Math.max(0, c[0] - 1); nx <= Math.min(27, c[0] + 1); nx++) {
                            for (int ny = Math.max(0, c[1] - 1); ny <= Math.min(27, c[1] + 1); ny++) {
                                if (!seen[nx][ny] && figure.getPixel(nx, ny) == colour) {
                                    seen[nx][ny] = true;
                                    patch.add(new int[]{nx, ny});
                                }
                            }
                        }
                    }
                }
            }
        }
        // Leaves time for what completion starts before the test reads it.
        AppTestSupport.settle(3000);
    }

    /**
     * The file provider keeps the folders it resolved at its first use; each test runs on a new
     * storage folder.
     */
    @Before
    public void forgetSharedFolders() throws Exception {
        // This reads the support library's private field by name; if the field is renamed this
        // throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static File data(String name) {
        // Names are appended straight to the data path, which is taken to end with a separator.
        return new File(AppUtils.getAppDataPath() + name);
    }

    /** The screen's pixel at a cell's centre while the whole figure is shown. */
    private int shown(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        float[] xy = at(x, y);
        // The cell centre's float position is cut to a whole pixel.
        return bitmap.getPixel((int) xy[0], (int) xy[1]);
    }

    /** Dark pixels the screen shows over the right ear, where the grid outlines cells to paint. */
    private int outlinePixels() {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        float[] from = at(19, 6), to = at(23, 16);
        int dark = 0;
        for (int x = (int) from[0]; x < to[0]; x++) {
            for (int y = (int) from[1]; y < to[1]; y++) {
                // Counts opaque pixels whose low byte (blue) is below 0x40.
                dark += (bitmap.getPixel(x, y) >>> 24) == 0xff && (bitmap.getPixel(x, y) & 0xff) < 0x40 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void paintsByTouch() {
        main = AppTestSupport.startApp().get();
        ColorByNumberActivity activity = openFirstFigure();
        // one palette button per colour of the figure: ears, face, eyes and nose
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.llBtn)).getChildCount());
        // Each count is filled/total for its colour: 64 + 200 + 20 = 284 cells in all.
        assertEquals("0/64 0/200 0/20", count(0) + " " + count(1) + " " + count(2));

        // A tap on a cell of the selected colour fills its whole patch: the left ear.
        paletteButton(0).performClick();
        tap(at(5, 6));
        // The left ear is one of two 32-cell ear patches, so one tap fills half the colour.
        assertEquals("32/64", count(0));
        assertEquals("32/284(11%)", total());

        // A wrong colour is not counted; the cell keeps a tint of it. A long press then a drag
        // tints each cell on the way.
        int face = shown(13, 11);
        tap(at(13, 10));
        drag(at(8, 14), at(12, 14), true);
        assertEquals("32/64", count(0));
        assertTrue(shown(13, 10) != face);
        for (int x = 9; x <= 12; x++) {
            assertTrue(shown(x, 14) != face);
        }
        // A cell below the dragged row keeps the face look.
        assertEquals(face, shown(8, 15));

        // The grid toggle outlines the cells left in the selected colour.
        assertTrue(outlinePixels() > 0);
        activity.findViewById(R.id.togGridShowHide).performClick();
        assertEquals(0, outlinePixels());
        activity.findViewById(R.id.togGridShowHide).performClick();
        assertTrue(outlinePixels() > 0);

        // Zoomed in, the tool button brings the first face cell to the middle, and a tap there
        // fills the face.
        pinch(2);
        // While zoomed in, the back button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnBack).getVisibility());
        paletteButton(1).performClick();
        activity.findViewById(R.id.btnTool).performClick();
        // Lets the move to the centred cell finish before the tap.
        settleFills();
        float[] middle = {view.getWidth() / 2f, view.getHeight() / 2f};
        tap(middle);
        // The face is one patch, so one tap fills all 200 of its cells.
        assertEquals("200/200", count(1));

        // The tool now centres the left eye. A drag moves the figure with the finger: a tap where
        // the finger stopped fills the left eye.
        paletteButton(2).performClick();
        activity.findViewById(R.id.btnTool).performClick();
        settleFills();
        // 100 px left and 60 px up; the centred eye moves with the finger and ends under this
        // point.
        float[] moved = {middle[0] - 100, middle[1] - 60};
        drag(middle, moved, false);
        tap(moved);
        assertEquals("4/20", count(2));

        // Without the developer marker a long press on the tool button fills nothing.
        activity.findViewById(R.id.btnTool).performLongClick();
        settleFills();
        // 236 = 32 + 200 + 4, the same as before the long press.
        assertEquals("236/284(83%)", total());
    }

    @Test
    public void opensFiguresPastTheRewardGate() {
        AppTestSupport.prepareDevice();
        // With two figures complete, the third open reaches the reward gate.
        FigureCompletionStore.markCompleted("dog01__002");
        FigureCompletionStore.markCompleted("dog01__003");
        main = AppTestSupport.startApp().get();
        // Every third open, with two figures complete, asks for a rewarded video first. No ad
        // loads here, so each tap opens the figure.
        for (int i = 0; i < 3; i++) {
            gridCell(0, 0).performClick();
            AppTestSupport.settle(300);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(ColorByNumberActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("dog01__001", intent.getStringExtra("imageName"));
        }
        ColorByNumberActivity activity = openFirstFigure();
        assertEquals("0/284(0%)", total());
        assertTrue(activity.getRewardedAdManager() != null);
    }

    @Test
    public void keepsProgressAcrossVisits() throws Exception {
        ActivityController<MainActivity> app = AppTestSupport.startApp();
        main = app.get();
        // Paused and stopped, as it is while the colouring screen covers it.
        app.pause().stop();
        openFirstFigure();
        Bitmap figure = figure();
        paletteButton(0).performClick();
        tap(at(5, 6));
        tap(at(13, 10));
        // Every 100 strokes the progress is saved while painting.
        File saved = data("fig/dog01__001.png");
        // Two taps are not enough strokes for a save.
        assertFalse(saved.exists());
        // 120 moves carry the stroke count past 100, so a save happens during the drag.
        drag(at(8, 14), at(12, 14), true, 120);
        assertTrue(saved.exists());
        // Another screen over it releases the figure; back on top, it loads again as it was.
        screen.pause().resume();
        showFigure();
        // Only the ear counts; the wrong-colour cells added nothing.
        assertEquals("32/64", count(0));

        // Back leaves the figure and saves it: filled cells in their colour, the wrong colour
        // where it was put, nothing elsewhere.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        Bitmap progress = BitmapFactory.decodeStream(new FileInputStream(saved));
        assertEquals(figure.getPixel(5, 6), progress.getPixel(5, 6));
        assertEquals(view.paletteColors.get(0).intValue(), progress.getPixel(13, 10));
        // Cells that were never touched are saved fully transparent.
        assertEquals(0, progress.getPixel(13, 11));
        // The restore mask beside it: white where the cell is right.
        Bitmap mask = BitmapFactory.decodeStream(new FileInputStream(new File(main.getFilesDir(), "dog01__001.png")));
        assertEquals(Color.WHITE, mask.getPixel(5, 6));
        assertEquals(Color.BLACK, mask.getPixel(13, 10));

        // Back on the main screen the figure's thumbnail shows the painted ear in colour.
        app.restart().resume();
        AppTestSupport.settle(1000);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) gridCell(0, 0)).getDrawable()).getBitmap();
        // The thumbnail point at the same fraction as cell (5, 6). Red well above blue means the
        // ear is shown in colour, not grey.
        int ear = thumb.getPixel(thumb.getWidth() * 5 / 28, thumb.getHeight() * 6 / 28);
        assertTrue(Color.red(ear) > Color.blue(ear) + 40);

        // Opened again, the figure comes back as it was left, and is saved so again.
        openFirstFigure();
        assertEquals("32/64", count(0));
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.pause().stop().destroy();
        // Opened and left with no change, the figure saves the same pixels as before.
        assertTrue(progress.sameAs(BitmapFactory.decodeStream(new FileInputStream(saved))));
    }

    @Test
    public void completesFigureAndOffersItsMenu() throws Exception {
        main = AppTestSupport.startApp().get();
        ColorByNumberActivity activity = openFirstFigure();
        paintAll();
        assertEquals("284/284(100%)", total());
        assertTrue(readFile(data("comp/comp.txt")).contains("dog01__001"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
        assertTrue(((ImageView) activity.findViewById(R.id.iv_fireworks)).getBackground() instanceof AnimationDrawable);

        // After the fireworks, the first time, a note tells where the pictures are kept; then the
        // complete menu opens.
        View note = activity.findViewById(R.id.rlRoot).findViewWithTag(21);
        assertTrue(((TextView) note).getText().toString().contains(AppUtils.getAppDataPath()));
        note.performClick();
        View menu = popup(activity);

        menu.findViewById(R.id.btnInfo).performClick();
        assertTrue(((TextView) popup(activity).findViewById(R.id.txtInfo)).getText().toString().contains("#dog #brown_dog"));

        // Each action below goes through the complete button again to get a showing menu.
        menu = reopen(activity);
        menu.findViewById(R.id.btnSharePicture).performClick();
        Bitmap shared = BitmapFactory.decodeStream(new FileInputStream(data("share/dog01__001_320.png")));
        assertEquals(320, shared.getWidth());
        // Cell (13, 10) in the 320 px picture: 13 * 320 / 28 = 148 and 10 * 320 / 28 = 114. The
        // extra 5 px keeps the sample inside the cell, which is about 11.4 px wide.
        assertEquals(figure().getPixel(13, 10), shared.getPixel(13 * 320 / 28 + 5, 10 * 320 / 28 + 5));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://com.galratix.ColorNo33_dog.fileprovider/share/dog01__001_320.png",
                String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("#ColorNo33 #dog"));

        // Deleted first, so the download is shown to write the file again.
        data("share/dog01__001_320.png").delete();
        reopen(activity).findViewById(R.id.btnDownloadPicture).performClick();
        assertTrue(data("share/dog01__001_320.png").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(AppUtils.getAppDataPath() + "share"));

        menu = reopen(activity);
        menu.findViewById(R.id.btnClose).performClick();
        assertFalse(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());

        // A long press on reset clears the progress and the completion.
        reopen(activity).findViewById(R.id.btnReset).performLongClick();
        showFigure();
        assertFalse(readFile(data("comp/comp.txt")).contains("dog01__001"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
        assertEquals("0/284(0%)", total());

        // Completed again and left, it opens complete. Its progress frames are written again,
        // one per 7 of the 784 cells up to the 280th.
        File frame = new File(activity.getFilesDir(), "bitonal_i/dog01__001/b_040.png");
        assertTrue(frame.delete());
        paintAll();
        assertTrue(frame.exists());
        reopen(activity).findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        activity = openFirstFigure();
        assertEquals("284/284(100%)", total());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
    }

    @Test
    public void developerMarkerFillsFigureFromToolButton() throws Exception {
        AppTestSupport.prepareDevice();
        // data("") is the data folder itself.
        data("").mkdirs();
        assertTrue(data("iamdeveloper.txt").createNewFile());
        main = AppTestSupport.startApp().get();
        ColorByNumberActivity activity = openFirstFigure();
        // The developer sees no ads.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(activity.getRewardedAdManager() == null);
        activity.findViewById(R.id.btnTool).performLongClick();
        // The fill goes on over many rounds, so one settle is not enough.
        for (int i = 0; i < 20; i++) {
            settleFills();
        }
        assertEquals("284/284(100%)", total());
        assertTrue(readFile(data("comp/comp.txt")).contains("dog01__001"));
        // Without the banner the palette bar still sits at the bottom.
        assertEquals(activity.findViewById(R.id.rlRoot).getHeight(), activity.findViewById(R.id.llBottom).getBottom());
    }

    @Test
    public void gridLongPressMenu() throws Exception {
        addUserFigure();
        // A completed figure with saved progress, so the menu offers share, download and reset.
        FigureCompletionStore.markCompleted("dog01__001");
        data("fig").mkdirs();
        try (FileOutputStream out = new FileOutputStream(data("fig/dog01__001.png"))) {
            figure().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main = AppTestSupport.startApp().get();

        // The figures' tab: no delete, info for the completed figure.
        View cell = gridCell(1, 0);
        AppTestSupport.drawWindow(main);
        View menu = longPress(cell);
        assertEquals(View.GONE, menu.findViewById(R.id.btnDelete).getVisibility());
        menu.findViewById(R.id.btnInfo).performClick();
        assertTrue(((TextView) popup(main).findViewById(R.id.txtInfo)).getText().toString().contains("#brown_dog"));

        // In Japanese, a figure the tag file has no Japanese row for shows its default tags.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            menu = longPress(cell);
            // With the figure's Japanese entry gone, the info falls back to the default tags.
            TagInfoHelper.japaneseTags.remove("001");
            menu.findViewById(R.id.btnInfo).performClick();
            assertTrue(((TextView) popup(main).findViewById(R.id.txtInfo)).getText().toString().contains("#dog #brown_dog"));
        } finally {
            // The default locale is restored even if an assertion fails, so it does not leak into
            // other tests.
            Locale.setDefault(locale);
        }

        longPress(cell).findViewById(R.id.btnSharePicture).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("content://com.galratix.ColorNo33_dog.fileprovider/share/tmp.png",
                String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue(data("share/tmp.png").exists());

        longPress(cell).findViewById(R.id.btnDownload).performClick();
        assertTrue(data("share/dog01__001.png").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(AppUtils.getAppDataPath() + "share"));

        longPress(cell).findViewById(R.id.btnReset).performLongClick();
        assertFalse(readFile(data("comp/comp.txt")).contains("dog01__001"));
        assertFalse(data("fig/dog01__001.png").exists());

        longPress(cell).findViewById(R.id.btnPlay).performClick();
        assertEquals("dog01__001", shadowOf(main).getNextStartedActivity().getStringExtra("imageName"));

        // The user's tab: the worksheet goes out with the picture file, and delete removes it.
        cell = gridCell(0, 0);
        AppTestSupport.drawWindow(main);
        menu = longPress(cell);
        assertEquals(View.GONE, menu.findViewById(R.id.btnInfo).getVisibility());
        menu.findViewById(R.id.btnShareWorkSheet).performClick();
        share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The picture comes first and the worksheet file second.
        assertEquals("[content://com.galratix.ColorNo33_dog.fileprovider/share/tmp.png, content://com.galratix.ColorNo33_dog.fileprovider/user/p1_colBN33]",
                String.valueOf(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));

        longPress(cell).findViewById(R.id.btnDelete).performLongClick();
        assertFalse(data("user/p1_colBN33").exists());
        assertEquals(main.getString(R.string.view_popup_long_click_deleteDone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paintsSingleCellsOfSmallFigures() throws Exception {
        addUserFigure();
        main = AppTestSupport.startApp().get();
        // A figure less than 20 cells wide is painted cell by cell, without filling the patch.
        openFigure(gridCell(0, 0));
        // Set after opening, but before the first tap uses at().
        cells = 12;
        assertEquals("0/144(0%)", total());
        tap(at(3, 3));
        tap(at(4, 3));
        // Two neighbouring cells of one colour count separately: 2 / 144 ≈ 1.4%, shown as 1%.
        assertEquals("2/144(1%)", total());
    }

    @Test
    public void completedFigureFromImageFileOpensComplete() throws Exception {
        File photo = AppTestSupport.dataFile("photo.png");
        Bitmap bitmap = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FigureCompletionStore.markCompleted("photo__1");
        // The figure is read from imagePath, and its name matches the completion mark.
        Intent intent = new Intent(AppTestSupport.prepareDevice(), ColorByNumberActivity.class)
                .putExtra("imageId", -1).putExtra("imageName", "photo__1").putExtra("imagePath", photo.getPath());
        screen = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup();
        view = screen.get().findViewById(R.id.zoomView);
        showFigure();
        // 12 * 12 = 144 cells, all counted as filled because the name is marked complete.
        assertEquals("144/144(100%)", total());
    }

    /** A picture the camera screen made into a figure: 12 by 12 cells of one colour. */
    private static void addUserFigure() throws Exception {
        AppTestSupport.prepareDevice();
        data("user").mkdirs();
        Bitmap photo = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        BitmapStore.save(photo, data("user/p1_colBN33").getPath());
    }

    private static View longPress(View cell) {
        cell.performLongClick();
        return popup((Activity) cell.getContext());
    }

    private static View popup(Activity activity) {
        // Lets the popup show before it is looked up.
        AppTestSupport.settle(300);
        PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    private View reopen(Activity activity) {
        activity.findViewById(R.id.btnComp).performClick();
        return popup(activity);
    }

    private static String readFile(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
