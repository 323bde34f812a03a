package com.galratix.ColorNo33_dog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.galratix.ColorNo33_dog.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** Starts the app as AppStart does, for the tests, and lets its loopers and worker threads run. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** The user's part at the first start: storage mounted and the storage permission granted. */
    public static Application prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions are granted. A test that needs a refusal denies one afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a phone, DCIM lies under the storage root; each test's storage is a new folder, so
        // FileProvider must not keep the roots it found for an earlier one.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        try {
            // If the private field is renamed, the test fails here rather than running with stale
            // roots.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return app;
    }

    /** A file of the app's data folder, its folders made, for a test to write before the start. */
    public static File dataFile(String name) {
        // prepareDevice runs first and appContext is set before the path is built through
        // AppUtils.
        AppUtils.appContext = prepareDevice();
        // The name is appended as is, so it may hold subfolders, as in "comp/comp.txt".
        File file = new File(AppUtils.getAppDataPath() + name);
        // The mkdirs result is ignored, so a folder that already exists is fine.
        file.getParentFile().mkdirs();
        return file;
    }

    /** The developer marker file, which turns ads off and the developer tools on. */
    public static void writeDeveloperMarker() throws IOException {
        // createNewFile returns false if the file exists, so writing the marker twice is harmless.
        dataFile("iamdeveloper.txt").createNewFile();
    }

    /** The window draws itself as a display frame would; the app's views load their figures then. */
    public static void drawWindow(Activity activity) {
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public static ActivityController<MainActivity> startApp() {
        prepareDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(2000);
        return controller;
    }

    /** Runs the main looper for the given time of its clock, giving worker threads real time too. */
    public static void settle(long millis) {
        // Runs in steps of 100 ms, rounding up. For example, 250 gives three steps and 300 ms of
        // looper time, and 2000 gives twenty steps with about 400 ms of real sleep.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs any task posted by a worker during the last sleep that is already due.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
