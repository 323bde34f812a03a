/*
 * Each test starts the app, opens the folder or camera screen and answers its picture request with
 * a bitmap drawn in code. It then drives the preview with button clicks, touch events and popups,
 * checking pixels of the drawn preview and of the saved figure. work is the waiting step after
 * each action: it settles the main looper, idles the looper of any HandlerThread named "other",
 * and repeats until the preview's running flag clears. cell samples a grid cell's centre inside
 * the centred square of a bitmap, so the preview and a saved figure compare cell by cell. The
 * fields are set by pick or by the test and must be read again after a recreate.
 */
package com.galratix.ColorNo33_dog.galratixCameraFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.AppTestSupport;
import com.galratix.ColorNo33_dog.MainActivity;
import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.ColorNo33_dog.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A picture from the folder or the camera becomes a colour-by-number figure, edited on the way. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraFolderTest {
    /**
     * Stays null until a test starts the app, which closeApp checks before tearing it down.
     */
    ActivityController<MainActivity> main;
    /**
     * Kept so tests can recreate, pause or resume the screen and then read the new activity from
     * it.
     */
    ActivityController<? extends CameraFolderActivity> folder;
    CameraFolderActivity act;
    Zoom_preview preview;

    /** Closes the main screen as the system would, so that it lays out no more once the test is over. */
    @After
    public void closeApp() {
        // Tests that never start the app leave main null.
        if (main != null) main.pause().stop().destroy();
    }

    /** White ground, a red block (15..29 x 10..29) and a blue block (32..44 x 10..29). */
    static Bitmap blocks(int w, int h) {
        // Example for 60 x 40: red covers columns 15 to 29 and blue 32 to 44, both on rows 10 to
        // 29, on a white ground.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        fill(b, 15, 10, 30, 30, Color.RED);
        fill(b, 32, 10, 45, 30, Color.BLUE);
        return b;
    }

    static void fill(Bitmap b, int l, int t, int r, int bottom, int color) {
        // Right and bottom are exclusive, so fill(b, 15, 10, 30, 30, c) paints 15 columns and 20
        // rows.
        for (int x = l; x < r; x++)
            for (int y = t; y < bottom; y++) b.setPixel(x, y, color);
    }

    static void writePng(Bitmap b, OutputStream out) throws IOException {
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Closes the stream passed in, so callers may pass a new FileOutputStream inline.
        out.close();
    }

    /** Main screen, folder button, and the picker's answer: a content Uri of the picture. */
    void pick(Bitmap picture) throws Exception {
        pick(picture, CameraFolderActivity.class);
    }

    /**
     * The screen class is a parameter so BatchFolder can be opened the same way as the plain
     * screen.
     */
    void pick(Bitmap picture, Class<? extends CameraFolderActivity> screen) throws Exception {
        main = AppTestSupport.startApp();
        main.get().findViewById(R.id.btnFolder).performClick();
        // Built from the intent the main screen started, so its REQUEST_IMAGE extra of 101 reaches
        // the folder screen.
        folder = Robolectric.buildActivity(screen, shadowOf(main.get()).getNextStartedActivity()).setup();
        act = folder.get();
        preview = act.findViewById(R.id.iv);
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        // The started intent is a chooser; the pick intent itself is inside EXTRA_INTENT.
        Intent picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        File png = new File(act.getCacheDir(), "picked.png");
        writePng(picture, new FileOutputStream(png));
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Each read of the Uri opens a new stream on the cache file, so the screen may read the
        // picture more than once.
        shadowOf(act.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(png);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Delivers the picker's answer as onActivityResult with the content Uri as data.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppTestSupport.settle(300);
        // Draws the window once as a display frame would, before any pixels are checked.
        draw(act.getWindow().getDecorView());
    }

    /** Lets the worker threads finish their jobs (a clean starts a render when it ends) and the screen redraw. */
    void work() {
        // At most 50 rounds of 200 ms of looper time; the loop ends early once the preview reports
        // no job running.
        for (int i = 0; i < 50; i++) {
            AppTestSupport.settle(200);
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof HandlerThread && t.getName().equals("other") && ((HandlerThread) t).getLooper() != null)
                    shadowOf(((HandlerThread) t).getLooper()).idle();
            // settle(0) only idles the main looper, so results posted back from the worker are
            // handled before the flag is read.
            AppTestSupport.settle(0);
            if (!preview.getFlagrunning()) break;
        }
        // Fails when a job still runs after every round, rather than checking stale pixels.
        assertFalse(preview.getFlagrunning());
        draw(act.getWindow().getDecorView());
    }

    void click(int id) {
        act.findViewById(id).performClick();
        work();
    }

    static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The colour the preview shows for cell (x, y) of a grid x grid result. */
    int cell(int x, int y, int grid) {
        // Draws the preview afresh, so the colour reflects the latest render.
        return cell(draw(preview), x, y, grid);
    }

    static int cell(Bitmap b, int x, int y, int grid) {
        int side = Math.min(b.getWidth(), b.getHeight());
        // Integer steps left to right: on a 720 x 900 bitmap with grid 16, cell (0, 8) maps to x
        // 720 / 16 / 2 = 22 and y 90 + 17 * 720 / 16 / 2 = 472; on a 16 x 16 figure cell (x, y) is
        // pixel (x, y) itself.
        return b.getPixel((b.getWidth() - side) / 2 + (2 * x + 1) * side / grid / 2,
                (b.getHeight() - side) / 2 + (2 * y + 1) * side / grid / 2);
    }

    /** Where the preview shows the given colour. */
    Rect extent(int color) {
        Bitmap b = draw(preview);
        int w = b.getWidth();
        int[] pixels = new int[w * b.getHeight()];
        b.getPixels(pixels, 0, w, 0, 0, w, b.getHeight());
        // Starts with left and top beyond the bitmap and right and bottom at -1, so matching
        // pixels pull the bounds in; a colour that never occurs leaves this inverted rectangle.
        Rect r = new Rect(w, b.getHeight(), -1, -1);
        for (int i = 0; i < pixels.length; i++)
            if (pixels[i] == color) r.union(i % w, i / w);
        return r;
    }

    void touch(View v, int action, float[]... points) {
        // Builds one event carrying every given point; each pointer's id is its index, which the
        // pointer-index bits of the action refer to.
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = points[i][0];
            pc[i].y = points[i][1];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        AppTestSupport.settle(0);
        // Sleeping on the clock gives each event a later time than the previous one, so the view
        // sees time pass between touches.
        SystemClock.sleep(20);
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both t; metaState, button state, edge flags, source and
        // flags are 0 and both precisions are 1.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, points.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void tap(View v, float x, float y) {
        // A down and an up at the same point with no move between them.
        touch(v, MotionEvent.ACTION_DOWN, new float[]{x, y});
        touch(v, MotionEvent.ACTION_UP, new float[]{x, y});
    }

    /** Types a name into the save dialog and confirms it. */
    void save(String name) {
        // btn_ok opens the name dialog; its EditText is found by type, and the positive button
        // saves.
        act.findViewById(R.id.btn_ok).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(100);
    }

    static File userFile(String name) {
        // User figures live in the user folder under the given name with the _colBN33 ending.
        return new File(AppUtils.getAppDataPath() + "user/" + name + "_colBN33");
    }

    static Set<Integer> colours(Bitmap b) {
        Set<Integer> s = new HashSet<>();
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) s.add(b.getPixel(x, y));
        return s;
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, and the first match wins, checking the view itself before its children.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void folderPictureBecomesFigureThatOpensForColouring() throws Exception {
        Bitmap picture = blocks(60, 40);
        // A strip on rows 34 to 39 whose colour changes per column, from rgb(0, 255, 128) at x = 0
        // to rgb(236, 19, 128) at x = 59, gives many colours to reduce.
        for (int x = 0; x < 60; x++) fill(picture, x, 34, x + 1, 40, Color.rgb(4 * x, 255 - 4 * x, 128));
        pick(picture);
        // The frame's colour must span more than 600 preview pixels, so the crop frame is drawn
        // across most of the width.
        assertTrue(extent(Color.rgb(255, 200, 0)).width() > 600);   // the crop frame
        Rect red = extent(Color.RED);
        assertTrue(red.width() > 200);

        // pan to the left, pinch open, rotate
        touch(preview, MotionEvent.ACTION_DOWN, new float[]{400, 300});
        // One finger moves 150 pixels to the left in two steps; the red block's left edge must
        // follow within 4 pixels.
        touch(preview, MotionEvent.ACTION_MOVE, new float[]{330, 300});
        touch(preview, MotionEvent.ACTION_MOVE, new float[]{250, 300});
        touch(preview, MotionEvent.ACTION_UP, new float[]{250, 300});
        Rect panned = extent(Color.RED);
        assertEquals(red.left - 150, panned.left, 4);
        touch(preview, MotionEvent.ACTION_DOWN, new float[]{160, 350});
        // The pointer-down action carries index 1 in its pointer-index bits, so the second finger
        // joins the first.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{160, 350}, new float[]{560, 350});
        for (int i = 1; i <= 5; i++)
            touch(preview, MotionEvent.ACTION_MOVE, new float[]{160 - 30 * i, 350}, new float[]{560 + 30 * i, 350});
        touch(preview, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{10, 350}, new float[]{710, 350});
        touch(preview, MotionEvent.ACTION_UP, new float[]{10, 350});
        Rect zoomed = extent(Color.RED);
        assertTrue(zoomed.width() > panned.width() * 1.2);
        // The red block is 15 wide and 20 tall in the picture, so it shows taller than wide, and
        // after the rotation it must show wider than tall.
        assertTrue(zoomed.height() > zoomed.width());
        click(R.id.btn_rotate);
        Rect turned = extent(Color.RED);
        assertTrue(turned.width() > turned.height());

        // grid 16, 4 colours, colour mode
        click(R.id.btn_pixel016);
        click(R.id.btn_color004);
        // The colour-mode toggle must be visible once a grid and a colour count are chosen.
        assertEquals(View.VISIBLE, act.findViewById(R.id.togModeColorMesh).getVisibility());
        click(R.id.togModeColorMesh);
        assertEquals(View.VISIBLE, act.findViewById(R.id.hscroll).getVisibility());
        // One button per colour in llBtn; with 4 asked for, the test accepts 2 to 4 and checks the
        // counter text against the real count.
        int buttons = ((ViewGroup) act.findViewById(R.id.llBtn)).getChildCount();
        assertTrue(buttons > 1 && buttons <= 4);
        assertEquals(act.getString(R.string.view_button_count, buttons), text(R.id.txtButtonCount));

        // Taken before saving, so the saved figure can be compared with what the preview showed.
        Bitmap shown = draw(preview);

        // an empty name saves nothing; a name in use is refused with its toast
        save("");
        // An empty name keeps the screen open and leaves the user folder empty.
        assertFalse(act.isFinishing());
        assertEquals(0, new File(AppUtils.getAppDataPath() + "user").list().length);
        // A file already saved as "taken" makes that name used; comparing its length before and
        // after shows it was not overwritten.
        BitmapStore.save(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), userFile("taken").getPath());
        long before = userFile("taken").length();
        save("taken");
        assertEquals(act.getString(R.string.alertDialog_userBmp_already_has), ShadowToast.getTextOfLatestToast());
        assertEquals(before, userFile("taken").length());
        assertFalse(act.isFinishing());
        save("mine");
        assertTrue(act.isFinishing());
        assertEquals(act.getString(R.string.toast_save), ShadowToast.getTextOfLatestToast());
        Bitmap figure = BitmapStore.load(userFile("mine").getPath());
        assertEquals(16, figure.getWidth());
        assertEquals(16, figure.getHeight());
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++) assertEquals(cell(shown, x, y, 16), figure.getPixel(x, y));
        Set<Integer> used = colours(figure);
        // The figure holds exactly as many colours as there were buttons, and none of them is
        // see-through.
        assertEquals(buttons, used.size());
        for (int c : used) assertEquals(255, Color.alpha(c));

        // back on the main screen the user tab lists it, and a tap opens it for colouring
        main.pause().resume();
        AppTestSupport.settle(1000);
        ViewPager pager = main.get().findViewById(R.id.pager);
        assertEquals(main.get().getString(R.string.tab_user), pager.getAdapter().getPageTitle(0).toString());
        pager.setCurrentItem(0);
        AppTestSupport.settle(500);
        draw(main.get().getWindow().getDecorView());
        RecyclerView grid = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.gridview);
        // Position 2 is the first figure after the two header spaces.
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ColorByNumberActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("imagePath").endsWith("_colBN33"));
        ColorByNumberActivity colouring = Robolectric.buildActivity(ColorByNumberActivity.class, open).setup().get();
        AppTestSupport.settle(1000);
        assertFalse(colouring.isFinishing());
    }

    @Test
    public void cameraPhotoBecomesFigure() throws Exception {
        main = AppTestSupport.startApp();
        // a cancelled camera closes the screen again
        main.get().findViewById(R.id.btnCamera).performClick();
        act = Robolectric.buildActivity(CameraFolderActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult shot = shadowOf(act).getNextStartedActivityForResult();
        // A cancelled capture must close the screen at once.
        shadowOf(act).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertTrue(act.isFinishing());

        main.get().findViewById(R.id.btnCamera).performClick();
        act = Robolectric.buildActivity(CameraFolderActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        preview = act.findViewById(R.id.iv);
        shot = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(100, shot.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // EXTRA_OUTPUT holds the Uri the camera is to write its photo behind.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the photo behind the Uri it was given: a JPEG stored on its side, to be turned 90°
        File jpeg = new File(act.getCacheDir(), "shot.jpg");
        try (OutputStream file = new FileOutputStream(jpeg)) {
            blocks(60, 40).compress(Bitmap.CompressFormat.JPEG, 100, file);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // An orientation tag of ROTATE_90 on a 60 x 40 JPEG means the screen must turn it; the red
        // block, left of the blue one in the file, must end up above it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        try (OutputStream photo = act.getContentResolver().openOutputStream(out)) {
            java.nio.file.Files.copy(jpeg.toPath(), photo);
        }
        // The answer carries no data, so the screen has to read the Uri it handed out itself.
        shadowOf(act).receiveResult(shot.intent, Activity.RESULT_OK, null);
        AppTestSupport.settle(300);
        draw(act.getWindow().getDecorView());
        click(R.id.btn_pixel032);
        click(R.id.btn_color004);
        save("photo");
        Bitmap figure = BitmapStore.load(userFile("photo").getPath());
        assertEquals(32, figure.getWidth());
        // upright, the red block stands above the blue one
        Rect red = new Rect(32, 32, -1, -1), blue = new Rect(red);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++) {
                int c = figure.getPixel(x, y);
                if (Color.red(c) > Color.blue(c) + 100) red.union(x, y);
                if (Color.blue(c) > Color.red(c) + 100) blue.union(x, y);
            }
        assertTrue(red.bottom < blue.top);
        // The blocks share rows 10 to 29 in the file, so once turned they share columns, within 2
        // cells.
        assertEquals(red.centerX(), blue.centerX(), 2);
    }

    /** The request codes of the pickers and cameras asked for since the last look; a screen's remaking shows as -1. */
    List<Integer> requests() {
        List<Integer> codes = new ArrayList<>();
        // Drains every intent started for a result since the last call, skipping the -1 entries a
        // recreate leaves.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(act).getNextStartedActivityForResult()) != null; )
            if (r.requestCode != -1) codes.add(r.requestCode);
        return codes;
    }

    /** As on turning the phone: the screen is made anew, and asks for no picture again. */
    @Test
    public void recreatedScreenKeepsPictureAndAwaitedPhoto() throws Exception {
        pick(blocks(60, 40));
        Rect red = extent(Color.RED);
        // recreate keeps the controller but makes a new activity, so act and preview are read
        // again.
        folder.recreate();
        act = folder.get();
        preview = act.findViewById(R.id.iv);
        AppTestSupport.settle(300);
        // The new screen must not ask for a picture again.
        assertEquals(new ArrayList<Integer>(), requests());
        assertEquals(red, extent(Color.RED));

        // made anew while the camera app takes the photo: its answer comes to the new screen
        main.get().findViewById(R.id.btnCamera).performClick();
        folder = Robolectric.buildActivity(CameraFolderActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        Uri out = shadowOf(folder.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = folder.get().getContentResolver().openOutputStream(out)) {
            blocks(60, 40).compress(Bitmap.CompressFormat.PNG, 100, photo);
        }
        // Recreated while the camera is still out, before its answer arrives.
        folder.recreate();
        act = folder.get();
        preview = act.findViewById(R.id.iv);
        assertEquals(new ArrayList<Integer>(), requests());
        // The answer for code 100 goes to the new activity; the same red extent shows the photo
        // shown where the picked picture was.
        shadowOf(act).callOnActivityResult(100, Activity.RESULT_OK, null);
        AppTestSupport.settle(300);
        draw(act.getWindow().getDecorView());
        assertEquals(red, extent(Color.RED));
    }

    /** Leaving the app while a render waits: back in it, the next render still runs. */
    @Test
    public void renderAfterPauseDuringRender() throws Exception {
        pick(blocks(60, 40));
        click(R.id.btn_pixel016);
        // Clicked without work, so a render is still pending when the screen pauses.
        act.findViewById(R.id.btn_pixel032).performClick();
        folder.pause().resume();
        // After resume the next click must still finish its render, or work fails on the running
        // flag.
        click(R.id.btn_color004);
        assertFalse(preview.getFlagrunning());
    }

    /**
     * Opens the help, returns its page count and closes it again, so the screen is free for the
     * next step.
     */
    int help() {
        act.findViewById(R.id.btnHatena).performClick();
        AppTestSupport.settle(300);
        assertTrue(act.getViewerDialog().getDialog().isShowing());
        int pages = act.getViewerDialog().getViewPager().getAdapter().getCount();
        act.getViewerDialog().dismiss();
        AppTestSupport.settle(100);
        return pages;
    }

    /**
     * Long-presses the colour button at index, presses a button of the popup that opens, then
     * waits for the render.
     */
    void longPressColour(int index, int popupButton) {
        ((ViewGroup) act.findViewById(R.id.llBtn)).getChildAt(index).performLongClick();
        AppTestSupport.settle(100);
        popup().findViewById(popupButton).performClick();
        work();
    }

    @Test
    public void colourModeEdits() throws Exception {
        pick(blocks(60, 40));
        // The help holds 3 pages before colour mode and 4 in it.
        assertEquals(3, help());
        click(R.id.btn_pixel016);
        click(R.id.togModeColorMesh);
        assertEquals(4, help());
        assertEquals("Step 1 / 1", text(R.id.txtHistoryCount));
        assertEquals("3 colours", text(R.id.txtButtonCount));
        // Scans row 8 of the 16-cell grid from the left to the first red cell; left is the block's
        // edge cell, and left + 1 and left + 2 lie inside it.
        int left = 0;
        while (cell(left, 8, 16) != Color.RED) left++;

        // recolour red with the picker: green on the ring, then OK
        ((ViewGroup) act.findViewById(R.id.llBtn)).getChildAt(1).performClick();
        AppTestSupport.settle(100);
        Dialog picker = ShadowDialog.getLatestDialog();
        View wheel = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // size is half the wheel's width and r 94 percent of it; the green point sits on the ring
        // at 120 degrees from the right, up and to the left of the centre, and the OK point lies
        // 2.35 times size down, below the wheel.
        float size = wheel.getWidth() / 2f, r = size * 0.94f;
        float[] green = {size - r / 2, size - r * 0.866f}, ok = {size, size * 2.35f};
        touch(wheel, MotionEvent.ACTION_DOWN, green);
        touch(wheel, MotionEvent.ACTION_UP, green);
        touch(wheel, MotionEvent.ACTION_DOWN, ok);
        touch(wheel, MotionEvent.ACTION_UP, ok);
        work();
        assertFalse(picker.isShowing());
        // The red cells now show green, and the recolour added a step to the history.
        assertEquals(Color.GREEN, cell(left + 1, 8, 16));
        assertEquals("Step 2 / 2", text(R.id.txtHistoryCount));

        // blue made transparent, then green merged into its nearest colour
        longPressColour(2, R.id.btnTransparent);
        assertEquals(0, Color.alpha(cell(15, 8, 16)));
        // Button 1 is the green colour; removing it merges its cells into another colour, and
        // their alpha of 0 shows they took the transparent one.
        longPressColour(1, R.id.btnRemove);
        assertEquals(act.getString(R.string.view_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Color.alpha(cell(left + 1, 8, 16)));
        assertEquals("2 colours", text(R.id.txtButtonCount));
        // Each edit adds one step: recolour 2, transparent 3, remove 4.
        assertEquals("Step 4 / 4", text(R.id.txtHistoryCount));

        // Undo moves back to step 3 of 4, where green existed; redo returns to step 4.
        click(R.id.btn_undo);
        assertEquals(Color.GREEN, cell(left + 1, 8, 16));
        assertEquals("Step 3 / 4", text(R.id.txtHistoryCount));
        click(R.id.btn_redo);
        assertEquals(0, Color.alpha(cell(left + 1, 8, 16)));
        // Reset brings back red and three colours, and is itself recorded as a new step, 5 of 5.
        click(R.id.btn_reset);
        assertEquals(act.getString(R.string.view_reset), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, cell(left + 1, 8, 16));
        assertEquals("3 colours", text(R.id.txtButtonCount));
        assertEquals("Step 5 / 5", text(R.id.txtHistoryCount));

        // outline: the block's edge turns black; background: the ground goes transparent
        click(R.id.tog_outline);
        // The block's edge cell turns black while the cell two inside stays red; the corner is
        // still the white ground.
        assertEquals(Color.BLACK, cell(left, 8, 16));
        assertEquals(Color.RED, cell(left + 2, 8, 16));
        assertEquals(Color.WHITE, cell(0, 0, 16));
        click(R.id.tog_backgroud);
        // With the background option the ground's corner cell turns transparent while the block
        // stays red.
        assertEquals(0, Color.alpha(cell(0, 0, 16)));
        assertEquals(Color.RED, cell(left + 2, 8, 16));
    }

    /** 100x100: white ground, a red and a blue block, with specks and holes in them. */
    static Bitmap specks() {
        // With a 100-cell grid on a 100 x 100 picture each cell is one pixel, so cell(x, y, 100)
        // reads the marked specks directly.
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        fill(b, 20, 20, 60, 80, Color.RED);
        fill(b, 65, 30, 90, 90, Color.BLUE);
        b.setPixel(40, 50, Color.WHITE);           // a white speck in red
        b.setPixel(30, 40, Color.BLUE);            // a blue speck in red
        fill(b, 45, 60, 47, 62, Color.WHITE);      // a 2x2 white hole in red
        b.setPixel(75, 60, Color.WHITE);           // a white speck in blue
        return b;
    }

    /** Opens the clean popup (or its manual form with a long press) and presses one of its buttons. */
    void clean(boolean manual, int button) {
        // A long press opens the manual form of the clean popup, a click its plain form.
        View btn = act.findViewById(R.id.btn_clean);
        if (manual) btn.performLongClick(); else btn.performClick();
        AppTestSupport.settle(100);
        popup().findViewById(button).performClick();
        work();
    }

    /**
     * The long-press variant of the clean without outline, which also fills small holes.
     */
    void cleanLong() {
        act.findViewById(R.id.btn_clean).performClick();
        AppTestSupport.settle(100);
        popup().findViewById(R.id.btnPopupCleanerWithoutOutline).performLongClick();
        work();
    }

    /** Presses a button of the denoise or remove-dots popup, after checking the given radio buttons. */
    void manual(int popupButton, int button, int... radios) {
        // The extra settle lets the manual form show before its radio buttons are pressed.
        clean(true, popupButton);
        AppTestSupport.settle(100);
        View p = popup();
        for (int r : radios) p.findViewById(r).performClick();
        p.findViewById(button).performClick();
        work();
    }

    int[] speckCells() {
        // In order: the white speck in red, the blue speck in red, the 2 x 2 hole in red, the
        // white speck in blue.
        return new int[]{cell(40, 50, 100), cell(30, 40, 100), cell(45, 60, 100), cell(75, 60, 100)};
    }

    @Test
    public void cleaningPopups() throws Exception {
        pick(specks());
        click(R.id.btn_pixel100);
        click(R.id.togModeColorMesh);
        int W = Color.WHITE, Rd = Color.RED, Bl = Color.BLUE;
        // Before any cleaning the 100-cell grid reproduces every speck.
        assertArrayEquals(new int[]{W, Bl, W, W}, speckCells());

        // with outline: small lumps take their neighbours' colour; the darkest colour is left alone
        clean(false, R.id.btnPopupCleanerWithOutline);
        // The white speck and the hole in red turn red; the blue speck and the white speck in blue
        // stay.
        assertArrayEquals(new int[]{Rd, Bl, Rd, W}, speckCells());
        // a tap on the picture keeps the cleaning through the next render
        tap(preview, 300, 300);
        // Toggling colour mode off and on forces a new render, which must keep the cleaned cells.
        click(R.id.togModeColorMesh);
        click(R.id.togModeColorMesh);
        assertArrayEquals(new int[]{Rd, Bl, Rd, W}, speckCells());
        clean(false, R.id.btnReset);
        assertArrayEquals(new int[]{W, Bl, W, W}, speckCells());
        // without outline: lone dots of every colour go; a long press also fills small holes
        clean(false, R.id.btnPopupCleanerWithoutOutline);
        // Lone dots of every colour take their surroundings; the 2 x 2 hole is not a lone dot and
        // stays white.
        assertArrayEquals(new int[]{Rd, Rd, W, Bl}, speckCells());
        clean(false, R.id.btnReset);
        cleanLong();
        // The long-press variant also fills the 2 x 2 hole with red.
        assertArrayEquals(new int[]{Rd, Rd, Rd, Bl}, speckCells());
        clean(false, R.id.btnReset);

        // manual denoise: lumps take the colour of their 4 neighbours
        manual(R.id.btnPopupCleanerWithOutline, R.id.btnDenoise, R.id.rad_03noise_color_to_4surround_major_color);
        assertArrayEquals(new int[]{Rd, Bl, Rd, W}, speckCells());
        clean(false, R.id.btnReset);
        // remove dots and holes of the darkest colour
        manual(R.id.btnPopupCleanerWithoutOutline, R.id.btnRemoveDots);
        // Only the blue speck in red is a dot of the darkest colour, so only it turns red.
        assertArrayEquals(new int[]{W, Rd, W, W}, speckCells());
        manual(R.id.btnPopupCleanerWithoutOutline, R.id.btnRemoveHoles);
        // Removing holes of blue fills the white speck in blue; the hole in red is left, as red is
        // not the darkest colour.
        assertArrayEquals(new int[]{W, Rd, W, Bl}, speckCells());
        clean(false, R.id.btnReset);

        // remove dots of colours chosen in the list: white (0)
        clean(true, R.id.btnPopupCleanerWithoutOutline);
        View p = popup();
        p.findViewById(R.id.rad_05remove_dots_color_last_clicked_button).performClick();
        // The click selects the option; the long press opens the list of colours to choose from.
        p.findViewById(R.id.rad_05remove_dots_color_last_clicked_button).performLongClick();
        AppTestSupport.settle(100);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(100);
        assertEquals(act.getString(R.string.alertDialog_common_checked),
                ((TextView) p.findViewById(R.id.txt_05remove_dots_color_last_clicked_button)).getText().toString());
        p.findViewById(R.id.btnRemoveDots).performClick();
        work();
        // Only white dots go: the white specks in red and in blue take their block's colour, while
        // the blue speck and the 2 x 2 hole stay.
        assertArrayEquals(new int[]{Rd, Bl, W, Bl}, speckCells());
    }

    /** Taps the mask editor on cell (x, y) of its 100 x 100 grid, shown whole across the width. */
    void maskTap(View mask, int x, int y) {
        // The 100 x 100 grid spans the view's width and is centred vertically; with width 720 and
        // height 800 a cell is 7.2 pixels and cell (0, 0) is tapped at (3.6, 43.6).
        float cell = mask.getWidth() / 100f;
        tap(mask, (x + 0.5f) * cell, (y + 0.5f) * cell - (100 * cell - mask.getHeight()) / 2);
        work();
    }

    @Test
    public void maskKeepsCellsFromCleaning() throws Exception {
        // Written before the start, since the mask mode is tested with the developer tools on.
        AppTestSupport.writeDeveloperMarker();
        pick(specks());
        click(R.id.btn_pixel100);
        View mask = act.findViewById(R.id.ivMask);
        // Mask mode swaps the preview for the mask editor and shows its tool row.
        click(R.id.togModeMeshMask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.tl11).getVisibility());
        work();

        // the first tap paints even cell 0,0
        boolean[][] masked = ((Zoom_view_mask) mask).getArrIsColored();
        maskTap(mask, 0, 0);
        assertTrue(masked[0][0]);
        // pen on the white speck in blue, and around the blue speck; ink inside that ring
        maskTap(mask, 75, 60);
        // The four neighbours of the blue speck at 30,40, painted as a closed ring around it.
        int[][] ring = {{29, 40}, {31, 40}, {30, 39}, {30, 41}};
        for (int[] c : ring) maskTap(mask, c[0], c[1]);
        act.findViewById(R.id.btnMaskInk).performClick();
        // Ink at the ring's centre fills the enclosed cell, so the blue speck is masked.
        maskTap(mask, 30, 40);
        // ink on the ring itself fills neither side of it
        maskTap(mask, 29, 40);
        // The array is indexed [x][y] like the taps; 28,40 lies outside the ring and stays
        // unpainted.
        assertFalse(masked[28][40]);
        // pen, then eraser, on the white speck in red
        act.findViewById(R.id.btnMaskPen).performClick();
        maskTap(mask, 40, 50);
        act.findViewById(R.id.btnMaskEraser).performClick();
        // The eraser undoes the pen, so the white speck in red stays open to cleaning.
        maskTap(mask, 40, 50);

        click(R.id.togModeMeshMask);
        assertEquals(View.VISIBLE, preview.getVisibility());
        click(R.id.togModeColorMesh);
        clean(false, R.id.btnPopupCleanerWithoutOutline);
        // Against the unmasked result Rd, Rd, W, Bl: the erased speck still turns red, while the
        // masked blue speck and the masked white speck in blue keep their colours.
        assertArrayEquals(new int[]{Color.RED, Color.BLUE, Color.WHITE, Color.WHITE}, speckCells());
    }

    /** The folder screen with a batch list among its assets, as on the developer's own build. */
    public static class BatchFolder extends CameraFolderActivity {
        /**
         * Static so a test can set it after the screen is built; while it is null the screen sees
         * its normal assets.
         */
        static String list;
        AssetManager assets;

        @Override
        public AssetManager getAssets() {
            if (list == null) return super.getAssets();
            try {
                // Built once and kept in assets: a zip holding only assets/auto_convert.txt,
                // loaded into a fresh AssetManager through its addAssetPath method by reflection.
                if (assets == null) {
                    File apk = new File(getCacheDir(), "batch.zip");
                    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                        zip.putNextEntry(new ZipEntry("assets/auto_convert.txt"));
                        zip.write(list.getBytes("UTF-8"));
                    }
                    assets = AssetManager.class.getConstructor().newInstance();
                    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
                }
                return assets;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void batchGoesPastLineWhoseSourceIsMissing() throws Exception {
        AppTestSupport.writeDeveloperMarker();
        File b = new File(AppUtils.getAppDataPath() + "b.png");
        writePng(blocks(60, 40), new FileOutputStream(b));
        // Null during the start, so the screen opens with its normal assets; the list is set only
        // afterwards.
        BatchFolder.list = null;
        pick(blocks(60, 40), BatchFolder.class);
        // Two lines differing only in the source path: a.png was never written, b.png was; the
        // saved width of 16 matches the lines' first number.
        BatchFolder.list = "16 4 auto " + AppUtils.getAppDataPath() + "a.png\n16 4 auto " + b.getPath() + "\n";
        // The long press starts the batch, which needs the developer marker written above.
        act.findViewById(R.id.btn_color100).performLongClick();
        work();
        act.findViewById(R.id.btn_ok).performClick();
        AppTestSupport.settle(100);
        assertTrue(act.isFinishing());
        assertEquals(16, BitmapStore.load(userFile("b").getPath()).getWidth());
        // The line whose source is missing writes no figure, and the batch still goes on to b.
        assertFalse(userFile("a").exists());
    }

    /** The media store's file table: rows of path, title and MIME type, queried with LIKE on the title. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Static so the test fills the rows that the provider instance Robolectric builds then
         * serves; each test clears it first.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE});
            for (String[] row : rows)
                if (selection.equals("title LIKE ?") && row[1].matches(args[0].replace("_", ".").replace("%", ".*"))) c.addRow(row);
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Saves the blocks picture at dir/name on external storage and adds a row with the given title
     * and MIME type; returns the file's path.
     */
    static String mediaFile(String dir, String name, String title, String mime) throws IOException {
        File f = new File(android.os.Environment.getExternalStorageDirectory(), dir + "/" + name);
        f.getParentFile().mkdirs();
        BitmapStore.save(blocks(60, 40), f.getPath());
        MediaFiles.rows.add(new String[]{f.getPath(), title, mime});
        return f.getPath();
    }

    @Test
    public void importFindsColourFilesThroughMediaStore() throws Exception {
        AppTestSupport.prepareDevice();
        MediaFiles.rows.clear();
        Robolectric.setupContentProvider(MediaFiles.class, "media");
        mediaFile("Download", "cat_colBN33", "cat_colBN33", null);
        mediaFile("Download", "notes_colBN33.txt", "notes_colBN33", "text/plain");
        mediaFile("Pictures", "dog.jpg", "dog", "image/jpeg");
        // The dog figure is also copied into the user folder first, so only cat counts as new and
        // the import toast reports 1.
        org.apache.commons.io.FileUtils.copyFile(new File(mediaFile("Pictures", "dog_colBN33", "dog_colBN33", null)), userFile("dog"));
        main = AppTestSupport.startApp();
        main.get().findViewById(R.id.btnSearch).performClick();
        AppTestSupport.settle(1000);
        assertEquals(main.get().getString(R.string.toast_imported, 1), ShadowToast.getTextOfLatestToast());
        assertTrue(userFile("cat").exists());
        // The file with a text MIME type and a .txt name is not imported.
        assertFalse(new File(AppUtils.getAppDataPath() + "user/notes_colBN33.txt").exists());
        ViewPager pager = main.get().findViewById(R.id.pager);
        assertEquals(main.get().getString(R.string.tab_user), pager.getAdapter().getPageTitle(0).toString());
        RecyclerView grid = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.gridview);
        // Two header spaces plus the cat and dog figures.
        assertEquals(2 + 2, grid.getAdapter().getItemCount());

        // with the developer marker the next start writes a PNG of every colour file
        AppTestSupport.writeDeveloperMarker();
        main.pause().stop().destroy();
        // A fresh start with the marker writes user/fig/<name>.png; pixel 20,20 lies inside the
        // red block of the saved picture.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        for (String name : new String[]{"cat", "dog"}) {
            Bitmap png = android.graphics.BitmapFactory.decodeFile(AppUtils.getAppDataPath() + "user/fig/" + name + ".png");
            assertEquals(Color.RED, png.getPixel(20, 20));
        }
    }
}
