/*
 * Drives the whole app under Robolectric to make colouring videos end to end: each test starts the
 * app with the developer marker, opens the video popup, makes a video and checks the file with the
 * external ffprobe and ffmpeg tools. The popup is reached by finishing a figure, from the grid's
 * long-press menu, or by calling VideoMaker directly. Popups are windows of their own, so the
 * helpers look views up across all root windows, newest first, and poll against wall-clock
 * deadlines while the app's loopers run. The expected probe text must match ffprobe's output
 * exactly, so both tools must be on the PATH of the machine running the tests.
 */
package com.galratix.ColorNo33_dog.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.VideoView;

import com.galratix.ColorNo33_dog.AppTestSupport;
import com.galratix.ColorNo33_dog.MainActivity;
import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.ColorNo33_dog.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The video of a colouring, made in the running app: from the complete popup of the colouring
 * screen and from the grid's long-press menu, in pixel and panel mode, then shared and checked.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMakerTest {
    /**
     * Name of the figure opened from the grid, used for the share file names and for its bitonal_i
     * folder.
     */
    private static final String NAME = "dog01__001";

    @Test
    public void pixelVideoFromCompletePopup() throws Exception {
        MainActivity main = startAppAsDeveloper();
        ColorByNumberActivity screen = colourFirstFigure(main);
        // A stray video in the share folder, used to see whether making a new video removes it.
        File other = touch(AppUtils.getAppDataPath() + "share/other.mp4");
        click(R.id.btnShareVideo);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        assertNull("no x3 option in pixel mode", find(R.id.chbX3));
        assertNull(find(R.id.ll1));
        // The preview's pixel at (1,1) follows the frame: black at first, the pink tint after the
        // pink button, and white once the frame is turned off.
        assertEquals(Color.BLACK, previewCorner());
        click(R.id.btnVideoPink);
        assertEquals("pink", prefs.getString("strFlagColor", ""));
        assertEquals(Color.rgb(255, 167, 255), previewCorner());
        click(R.id.togVideoFrame);
        // The default of true makes assertFalse prove that the toggle stored false, not that the
        // key is absent; the same holds for pen and gray below.
        assertFalse(prefs.getBoolean("flagFrame", true));
        assertEquals(Color.WHITE, previewCorner());
        click(R.id.togVideoFrame);
        click(R.id.togVideoPen);
        click(R.id.togVideoGray);
        assertFalse(prefs.getBoolean("flagPen", true));
        assertFalse(prefs.getBoolean("flagGray", true));
        click(R.id.togVideoPen);
        click(R.id.togVideoGray);

        File video = makeVideo(NAME + ".mp4", R.string.view_popup_long_click_making_video);
        // The expected frame count is the bitonal_i entry count minus one, plus 12; for example, 5
        // entries give 4 + 12 = 16 frames at 7 per second.
        int masks = new File(screen.getFilesDir(), "bitonal_i/" + NAME).list().length - 1;
        assertEquals(probe(masks + 12, "7/1"), probe(video));
        // Pixel (4,4) of the first decoded frame; lossy H.264 coding shifts colours, so the pink
        // of 255,167,255 is checked within bounds.
        int[] corner = firstFrameCorner(video);
        assertTrue(corner[0] > 230 && Math.abs(corner[1] - 167) < 25 && corner[2] > 230);
        assertEquals(0, new File(screen.getFilesDir(), "tmp").list().length);
        assertTrue("the developer marker keeps the other videos", other.exists());

        // Checking the video and closing it brings the popup back over the colouring screen.
        click(R.id.btnCheck);
        // The check video replaces the popup, so no window shows the preview any more.
        assertNull(find(R.id.ivPreview));
        closeCheckVideo(screen, video);
        assertNotNull(find(R.id.ll1));
        click(R.id.btnBack);
        assertNotNull(find(R.id.btnShareVideo));
    }

    @Test
    public void pixelVideoFromGridMenuIsSharedAndChecked() throws Exception {
        MainActivity main = startAppAsDeveloper();
        ColorByNumberActivity screen = colourFirstFigure(main);
        // Without the developer marker, making a video removes other files from the share folder,
        // as checked below.
        new File(AppUtils.getAppDataPath() + "iamdeveloper.txt").delete();
        File other = touch(AppUtils.getAppDataPath() + "share/other.mp4");
        // Closes the complete popup and leaves the colouring screen, so MainActivity's grid shows
        // again.
        click(R.id.btnClose);
        screen.findViewById(R.id.btnBack).performClick();
        AppTestSupport.settle(500);

        // A long press on the grid cell opens its menu, which offers the share video button.
        gridCell(main).performLongClick();
        click(R.id.btnShareVideo);
        File video = makeVideo(NAME + ".mp4", R.string.view_popup_long_click_making_video);
        int masks = new File(main.getFilesDir(), "bitonal_i/" + NAME).list().length - 1;
        assertEquals(probe(masks + 12, "7/1"), probe(video));
        assertFalse("only the newest video is kept", other.exists());

        click(R.id.btnShare);
        // Robolectric records started activities instead of starting them, so the share intent is
        // read back from the activity's shadow.
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The stream is a content URI of the file provider for the share file; the receiver can
        // read it only through the read grant flag.
        assertEquals(Uri.parse("content://com.galratix.ColorNo33_dog.fileprovider/share/" + NAME + ".mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The clipboard gets the same text as EXTRA_TEXT.
        String text = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), text);
        assertTrue(text.startsWith("#ColorNo33 #dog #Coloring"));

        gridCell(main).performLongClick();
        click(R.id.btnShareVideo);
        // Back from the video popup returns to the long-press menu without making a video.
        click(R.id.btnBack);
        assertNull(find(R.id.ivPreview));
        assertNotNull("back shows the menu again", find(R.id.btnPlay));
        click(R.id.btnShareVideo);
        // The video made above is checked again without being made again, since closeCheckVideo
        // compares the player's path with that file.
        click(R.id.btnCheck);
        closeCheckVideo(main, video);
        click(R.id.btnClose);
        assertNull(find(R.id.btnMakeVideo));
    }

    @Test
    public void panelVideoWithX3() throws Exception {
        MainActivity main = startAppAsDeveloper();
        // Panel mode is chosen before the figure opens; pixel mode has no x3 option, as the first
        // test checks.
        main.findViewById(R.id.btnModePanelPixel).performClick();
        AppTestSupport.settle(1000);
        ColorByNumberActivity screen = colourFirstFigure(main);
        click(R.id.btnShareVideo);
        click(R.id.chbX3);
        // Panel mode adds _s to the file name, and x3 changes the progress message.
        File video = makeVideo(NAME + "_s.mp4", R.string.view_popup_long_click_making_video_x3);
        String info = probe(video);
        // Only the first four fields are compared: the rate here is 15/1, not 7/1, and the frame
        // count is not checked.
        assertTrue(info, info.startsWith("codec_name=h264\nwidth=480\nheight=480\nr_frame_rate=15/1\n"));

        click(R.id.btnCheck);
        closeCheckVideo(screen, video);
        // Back and close leave both popups, then the colouring screen's back button returns to the
        // grid.
        click(R.id.btnBack);
        click(R.id.btnClose);
        screen.findViewById(R.id.btnBack).performClick();
        AppTestSupport.settle(500);

        // From the grid's menu the popup offers the video made before, and opens again after it is checked.
        gridCell(main).performLongClick();
        click(R.id.btnShareVideo);
        waitFor(R.id.chbX3);
        assertNotNull(find(R.id.chbX3));
        click(R.id.btnCheck);
        closeCheckVideo(main, video);
        waitFor(R.id.chbX3);
        assertNotNull(find(R.id.chbX3));
    }

    @Test
    public void pixelVideoOfTheFirstStepsOfAFigure() throws Exception {
        MainActivity main = startAppAsDeveloper();
        // A blank 48 by 48 bitmap with one painted cell is all the figure needs for a video.
        Bitmap gray = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        boolean[][] painted = new boolean[48][48];
        painted[3][4] = true;
        // The first 1% of cells painted saves one step mask and the running mask.
        VideoMaker.saveBitonalFrame("mine", "001", gray, painted, true, main);
        VideoMaker.saveBitonalFrame("mine", "last", gray, painted, false, main);
        // The popup opens straight on MainActivity, with no colouring screen behind it.
        new VideoMaker().showVideoPopup(main, gray, null, gray, "mine");
        waitFor(R.id.btnMakeVideo);
        assertEquals(probe(13, "7/1"), probe(makeVideo("mine.mp4", R.string.view_popup_long_click_making_video)));
        click(R.id.btnClose);

        // A cell cleared and painted again brings the count back to a step with nothing new painted.
        VideoMaker.saveBitonalFrame("mine", "002", gray, painted, true, main);
        new VideoMaker().showVideoPopup(main, gray, null, gray, "mine");
        waitFor(R.id.btnMakeVideo);
        // One more saved step raises the count from 13 to 14; the video is made again under the
        // same name.
        assertEquals(probe(14, "7/1"), probe(makeVideo("mine.mp4", R.string.view_popup_long_click_making_video)));
    }

    @Test
    public void panelVideoOfOnePaintedPixel() throws Exception {
        MainActivity main = startAppAsDeveloper();
        Bitmap gray = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The panel overload takes a 48 by 48 int grid (all zero here), an int array with one
        // entry and an empty list, and names its file with _s.
        new VideoMaker().showVideoPopup(main, gray, new int[48][48], gray, "mine", new int[]{3 * 10000 + 4}, new ArrayList<Integer>());
        waitFor(R.id.btnMakeVideo);
        // The one-pixel panel video comes to the same 13 frames as the pixel video of the test
        // above.
        assertEquals(probe(13, "7/1"), probe(makeVideo("mine_s.mp4", R.string.view_popup_long_click_making_video)));
    }

    /**
     * Writes the developer marker before the start, so the app finds it from the beginning.
     */
    private static MainActivity startAppAsDeveloper() throws Exception {
        AppTestSupport.writeDeveloperMarker();
        return AppTestSupport.startApp().get();
    }

    /** Opens the first figure of the grid and fills it with a long press on the tool button. */
    private static ColorByNumberActivity colourFirstFigure(MainActivity main) {
        gridCell(main).performClick();
        AppTestSupport.settle(300);
        // The click only records the intent for the colouring screen; the test builds that
        // activity from it and takes it through setup.
        Intent open = shadowOf(main).getNextStartedActivity();
        ColorByNumberActivity screen = Robolectric.buildActivity(ColorByNumberActivity.class, open).setup().get();
        View complete = screen.findViewById(R.id.btnComp);
        ViewGroup colours = screen.findViewById(R.id.llBtn);
        // One 60-second wall-clock deadline covers all three loops below.
        long end = System.currentTimeMillis() + 60000;
        // Loading runs in stages, each started by a draw behind a spinner; it is done when a
        // draw starts no new spinner.
        Dialog spinner;
        // The loop goes on while there are no colour buttons, while the draw opened a newer dialog
        // than the one taken before it, or while that dialog still shows.
        do {
            spinner = ShadowDialog.getLatestDialog();
            showFrame(screen);
        } while ((colours.getChildCount() == 0 || spinner != ShadowDialog.getLatestDialog() || spinner.isShowing())
                && System.currentTimeMillis() < end);
        // The long press on the tool button paints the figure; frames are then drawn until the
        // complete button shows.
        screen.findViewById(R.id.btnTool).performLongClick();
        while (complete.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            showFrame(screen);
        }
        // Fails here if the deadline passed before the complete button showed.
        assertEquals(View.VISIBLE, complete.getVisibility());
        // The fireworks end in the complete popup, after a note on the data folder the first time.
        while (find(R.id.btnShareVideo) == null && System.currentTimeMillis() < end) {
            showFrame(screen);
            // The note is found under rlRoot by its tag 21 and dismissed with a click.
            View note = screen.findViewById(R.id.rlRoot).findViewWithTag(21);
            if (note != null) {
                note.performClick();
            }
        }
        return screen;
    }

    /** The screen draws itself as a display frame would, then its loopers run. */
    private static void showFrame(Activity activity) {
        AppTestSupport.drawWindow(activity);
        AppTestSupport.settle(500);
    }

    private static View gridCell(MainActivity main) {
        // The search starts at the main window's decor view; the holder at adapter position 2 must
        // already be bound, or this throws a NullPointerException.
        RecyclerView grid = findGrid(main.getWindow().getDecorView());
        return grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image);
    }

    private static RecyclerView findGrid(View view) {
        // Depth-first in child order; isShown skips a grid in a hidden container, and null means
        // no grid is shown.
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /** The view with that id in the topmost window that shows one (popups are windows of their own). */
    private static View find(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // Root names run from oldest to newest window, so walking them backwards reaches the
        // topmost first; isShown skips views hidden inside a window.
        for (int i = names.length - 1; i >= 0; i--) {
            View view = windows.getRootView(names[i]).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private static void waitFor(int id) {
        until(() -> find(id) != null);
    }

    /** Runs the app until the condition holds, for at most half a minute. */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // Uses wall-clock time and returns without failing when time runs out, so callers check
        // the condition themselves.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppTestSupport.settle(100);
        }
    }

    private static void click(int id) {
        // Waits first, since a popup appears only after the app's loopers have run.
        waitFor(id);
        View view = find(id);
        assertNotNull("no view " + id + " on screen", view);
        view.performClick();
        AppTestSupport.settle(200);
    }

    private static int previewCorner() {
        // The ImageView must hold a BitmapDrawable, or the cast fails.
        return ((BitmapDrawable) ((ImageView) find(R.id.ivPreview)).getDrawable()).getBitmap().getPixel(1, 1);
    }

    /** Makes the video from the open popup; it is done when the progress dialog closes. */
    private static File makeVideo(String fileName, int message) {
        // The popup root is kept before the click, so the check row is later looked up in that
        // same window even if other windows lie on top.
        View popup = find(R.id.btnMakeVideo).getRootView();
        click(R.id.btnMakeVideo);
        // The progress dialog must be the newest dialog right after the click.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(progress).getMessage());
        until(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        // The dialog's last progress value must be above 50.
        assertTrue("encoding reports progress", progress.getProgress() > 50);
        assertTrue("the check row shows", popup.findViewById(R.id.ll1).isShown());
        assertTrue(popup.findViewById(R.id.ll2).isShown());
        // The video is expected in the share folder under the app data path.
        File video = new File(AppUtils.getAppDataPath() + "share/" + fileName);
        assertTrue(video.exists());
        return video;
    }

    /** The check video plays the file; a touch closes it and the host opens the video popup again. */
    private static void closeCheckVideo(Activity host, File video) {
        AppTestSupport.settle(300);
        VideoView player = (VideoView) find(R.id.videoView);
        assertNotNull(player);
        assertEquals(video.getAbsolutePath(), shadowOf(player).getVideoPath());
        // START means the shadow saw start() called on the player.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10,10) is enough to close the check video.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Waits for the preview of the reopened video popup.
        waitFor(R.id.ivPreview);
        assertNull(find(R.id.videoView));
        assertNotNull(find(R.id.ivPreview));
    }

    private static File touch(String path) throws Exception {
        File file = new File(path);
        // createNewFile leaves an existing file in place and returns false, which is ignored.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private static String probe(int frames, String rate) {
        // The lines and their order must match ffprobe's default=nw=1 output exactly, including
        // the trailing newline.
        return "codec_name=h264\nwidth=480\nheight=480\nr_frame_rate=" + rate + "\nnb_frames=" + frames + "\n";
    }

    private static String probe(File video) throws Exception {
        // Probes only the first video stream; nw=1 drops the section wrappers, and stderr is
        // merged so that an ffprobe error shows up in the failed comparison.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=codec_name,width,height,r_frame_rate,nb_frames", "-of", "default=nw=1", video.getPath())
                .redirectErrorStream(true).start();
        // readAllBytes blocks until ffprobe closes its output.
        return new String(p.getInputStream().readAllBytes());
    }

    private static int[] firstFrameCorner(File video) throws Exception {
        // Decodes only the first frame to raw RGB on stdout, three bytes per pixel; -nostdin keeps
        // ffmpeg from reading input.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-i", video.getPath(), "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = p.getInputStream().readAllBytes();
        // Offset of pixel (4,4) in a frame 480 pixels wide: (4 * 480 + 4) * 3 = 5772.
        int at = (4 * 480 + 4) * 3;
        // The mask with 0xff turns the signed bytes into values from 0 to 255.
        return new int[]{rgb[at] & 0xff, rgb[at + 1] & 0xff, rgb[at + 2] & 0xff};
    }
}
