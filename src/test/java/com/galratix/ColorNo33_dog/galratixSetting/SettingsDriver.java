/*
 * JUnit base class for the settings tests. It starts the main activity before each test and calls
 * c.resetForTest after each one. It also gives the tests their helpers: opening the settings
 * screen, tapping a preference row, starting the activity an intent names, and finding tagged
 * bubbles and fragment dialogs.
 */
package com.galratix.ColorNo33_dog.galratixSetting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.c;
import com.galratix.ColorNo33_dog.AppTestSupport;
import com.galratix.ColorNo33_dog.MainActivity;
import com.galratix.ColorNo33_dog.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the app, opens the settings screen from its setting button and taps its rows, as a user does. */
public abstract class SettingsDriver {
    /**
     * Controller and activity for the main screen, set up fresh before each test.
     */
    ActivityController<MainActivity> app;
    MainActivity main;

    @Before
    public void startApp() {
        app = AppTestSupport.startApp();
        main = app.get();
    }

    @After
    public void forgetPurchase() {
        c.resetForTest();
    }

    /**
     * Pauses the main activity, as leaving it would, then builds the settings screen from the
     * intent the setting button started.
     */
    SettingPrefActivity openSettings() {
        main.findViewById(R.id.btnSetting).performClick();
        app.pause();
        return start(shadowOf(main).getNextStartedActivity(), SettingPrefActivity.class);
    }

    /**
     * Resumes the main controller after Back is pressed, and lets about a second of work run
     * before the caller checks views.
     */
    void backToMain(Activity screen) {
        screen.onBackPressed();
        app.resume();
        AppTestSupport.settle(1000);
    }

    static <T extends Activity> T start(Intent intent, Class<T> type) {
        // Fails at once if the intent names a different activity class. setup runs the activity
        // through create, start and resume.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppTestSupport.settle(300);
        return activity;
    }

    /** Taps the row of the preference in the settings list. */
    static void click(SettingPrefActivity settings, String key) {
        Preference pref = settings.findPreference(key);
        // Finds the preference's row by identity in the list adapter. The child index is the
        // position minus the first visible position.
        ListView list = SettingPrefActivity.currentFragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                AppTestSupport.settle(300);
                return;
            }
        }
        throw new AssertionError(key + " is not on the settings screen");
    }

    static Intent started(SettingPrefActivity settings, String key) {
        click(settings, key);
        // Returns null when the tap started no activity.
        return shadowOf(settings).getNextStartedActivity();
    }

    static TextView bubble(Activity activity, int tag) {
        // Returns null when no view under rlRoot has the tag.
        return (TextView) activity.findViewById(R.id.rlRoot).findViewWithTag(tag);
    }

    static Dialog dialogOf(FragmentActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Lets the loopers and the worker threads run until done holds, for at most about ten seconds. */
    static void settleUntil(BooleanSupplier done) {
        // done is checked before each round, so the method returns at once if it is already true.
        // There are 100 rounds of 100 ms each.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppTestSupport.settle(100);
        }
    }
}
