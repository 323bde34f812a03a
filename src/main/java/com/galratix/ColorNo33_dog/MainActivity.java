/*
 * Drives the main screen of a color-by-number app. A tabbed ViewPager of ImageGridFragment pages
 * gets its groups and titles from ColorPalette. The screen switches between figure and gallery
 * (MODE_ORDER) layouts, and between panel and pixel modes, through a two-stage flip animation.
 * onResume reloads preferences, rebuilds the pager, refreshes button visibility and starts polling
 * for a rewarded video; onPause saves preferences and cancels every task it may have posted. The
 * fields clickCounter, rewardEarned, rewardSource and pendingPage tie image taps to the ad
 * callbacks and to onResume. Import, image generation and ad loading are posted to handler after a
 * spinner ProgressDialog is shown, and each dismisses that spinner when done.
 */
package com.galratix.ColorNo33_dog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galratix.ColorNo33_dog.animation.Flip3dAnimation;
import com.galratix.ColorNo33_dog.ads.ConsentManager;
import com.galratix.ColorNo33_dog.ads.RewardedAdManager;
import com.galratix.ColorNo33_dog.adapter.HorizontalAdapter;
import com.galratix.ColorNo33_dog.rating.RatingPopup;
import com.galratix.ColorNo33_dog.marker.MarkerFiles;
import com.galratix.ColorNo33_dog.dialog.DismissListener;
import com.galratix.ColorNo33_dog.explain.ExplainGuide;
import com.galratix.ColorNo33_dog.storage.ColorFileFinder;
import com.galratix.ColorNo33_dog.galratixCameraFolder.BitmapStore;
import com.galratix.ColorNo33_dog.galratixCameraFolder.CameraFolderActivity;
import com.galratix.ColorNo33_dog.galratixColorByNumber.AssetImages;
import com.galratix.ColorNo33_dog.galratixColorByNumber.FigureCompletionStore;
import com.galratix.ColorNo33_dog.galratixColorByNumber.Zoom_view;
import com.galratix.ColorNo33_dog.galratixMonetizeBilling.BillingManager;
import com.galratix.ColorNo33_dog.galratixSetting.SettingPrefActivity;
import com.galratix.ColorNo33_dog.permission.PermissionHelper;
import com.galratix.ColorNo33_dog.popup.PopupHelper;
import com.galratix.ColorNo33_dog.progress.VideoMaker;
import com.galratix.ColorNo33_dog.util.AppUtils;
import com.galratix.ColorNo33_dog.viewer.ImageViewerDialog;
import com.galratix.ColorNo33_dog.viewer.ViewerHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * onDialogDismissed serves DismissListener, and getViewerDialog serves ViewerHost by exposing the
 * last help dialog.
 */
public class MainActivity extends AppCompatActivity implements DismissListener, ViewerHost {

    /**
     * Reassigned by each setupTabs call and by importTask, so other code should read it fresh
     * rather than keep a copy.
     */
    private ViewPager viewPager;
    private BillingManager billingHelper;
    /**
     * Stays null until the first onResume sets it to this, which is why the posted tasks and
     * btnClick_search check it before showing a dialog.
     */
    private Activity hostActivity;
    /**
     * Null until adLoadTask builds it; adPollTask stops as soon as it is non-null, so the manager
     * is created at most once per activity instance.
     */
    private RewardedAdManager videoAds;
    /**
     * Set from the "isNoAds" preference and the marker files in loadNoAdsFlag, and also by the
     * billing query callback when a no-ads purchase is found.
     */
    private boolean adsDisabled = false;
    /**
     * Created in onCreate and used only for the billing callback, while handler carries every
     * other posted task.
     */
    private Handler uiHandler;
    public Handler handler = new Handler();

    /**
     * True from an accepted search tap until importTask finishes or onPause runs; while true,
     * further search taps and the back key are ignored.
     */
    private boolean searchBusy = false;

    /**
     * Copies each file reported by ColorFileFinder into the app's user folder, skipping names
     * already there. For example, 3 found files with 1 already present give count 2. Afterwards it
     * closes the spinner, toasts the count and refreshes the pages only when something was copied.
     */
    private Runnable importTask = new Runnable() {
        @Override
        public void run() {
            ArrayList<String> paths = ColorFileFinder.findColorFiles(hostActivity, null);
            int count = 0;
            for (int i = 0; i < paths.size(); i++) {
                int pos = paths.get(i).lastIndexOf("/");
                // A path with no slash has no file name to take, so it is skipped.
                if (pos < 0) continue;
                String fileName = paths.get(i).substring(pos + 1);
                File dest = new File(AppUtils.getAppDataPath() + "user/" + fileName);
                // Existing files are neither overwritten nor counted, so repeating an import
                // reports only new files.
                if (!dest.exists()) {
                    File src = new File(paths.get(i));
                    try {
                        org.apache.commons.io.FileUtils.copyFile(src, dest);
                        count++;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (hostActivity != null && !hostActivity.isFinishing() &&
                    progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_imported, count), Toast.LENGTH_SHORT).show();
            if (count > 0) {
                // The current page index is kept across the refresh so the user stays on the same
                // tab.
                int saved = viewPager.getCurrentItem();
                viewPager = findViewById(R.id.pager);
                viewPager.setCurrentItem(saved);
                ColorPalette.init(hostActivity);
                updateModeButtons();
                // getItemPosition returns POSITION_NONE, so this call makes the adapter rebuild
                // every page and they show the imported files.
                viewPager.getAdapter().notifyDataSetChanged();
            }
            searchBusy = false;
        }
    };

    /**
     * True only while a panel/pixel switch is animating. It shortens both flip halves and makes
     * the end of the animation show the mode explanation once.
     */
    private boolean modeChanging = false;
    /**
     * Persisted as "flagShowPixelMode" and set to true whenever preferences are saved outside
     * panel mode; while it is false in panel mode, both mode toggles stay hidden.
     */
    boolean pixelModeFlagShown = false;
    /**
     * Sum of the non-blank lines of both completion files; more than 20 arms the rating prompt on
     * back.
     */
    int completedCount = 0;

    /**
     * Pager index stored for the current mode; -1 means none is stored yet.
     */
    private int savedPagerPosition;
    /**
     * Reread from AssetImages.isSvgMode on each resume and flipped by btnClick_panelPixel; it
     * decides between generation and plain preview after a reward.
     */
    private boolean panelMode;
    /**
     * Mode read from preferences; setupTabs uses it only to pick which ColorPalette mode to
     * select.
     */
    private int currentMode = ColorPalette.MODE_FIGURE;
    /**
     * Counts image taps between video offers and is persisted as "clickCounter" (default -1).
     * Values cycle 0, 1, 2 with an offer at 2, and any negative value makes the next tap offer a
     * video again.
     */
    private int clickCounter = -1;
    /**
     * Page and position to open once a source-1 reward is earned; onVideoClosed reads them.
     */
    private ImageGridFragment pendingPage = null;
    private int pendingPosition = 0;
    /**
     * Set only by onRewardGranted, and cleared before each new offer so a reward from an earlier
     * video can't open a later image.
     */
    private boolean rewardEarned = false;
    /**
     * 1 marks an offer made by tryShowRewardAd, handled in onVideoClosed; 2 marks one prepared by
     * setPendingRewardView, which onVideoClosed ignores and onResume completes.
     */
    private int rewardSource = 1;
    private View pendingRewardView = null;
    /**
     * Label in the most recent video popup; checkAdState shows blank text when a video is ready
     * and the loading message otherwise.
     */
    private TextView loadingText = null;
    /**
     * Page that receives the popup from generateTask; it must be set, as startGenerateProgress
     * does, before that task runs.
     */
    private ImageGridFragment currentPage;
    private ImageViewerDialog helpDialog;
    /**
     * Single shared spinner: every code path that shows a new one first dismisses any that is
     * still showing, so only one is ever up.
     */
    public ProgressDialog progressDialog;

    /**
     * Loads the SVG named by the "imageName" preference into a fresh AssetImages sheet. It hands
     * the sheet's line art, color map, colored art, paint coordinates and keyframes to a
     * VideoMaker popup stored on currentPage, then closes the spinner.
     */
    private Runnable generateTask = new Runnable() {
        @Override
        public void run() {
            VideoMaker vm = new VideoMaker() {
                @Override
                public void releasePreview() {
                }
            };
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(hostActivity);
            String name = pref.getString("imageName", "");
            // The sheet from the previous run is released before it is replaced, so only one
            // sheet's data is held at a time.
            if (colorByNumberSheet != null) {
                colorByNumberSheet.release();
            }
            colorByNumberSheet = new AssetImages(hostActivity, 480, 1);
            colorByNumberSheet.loadSvg(name + ".svg", 480);
            currentPage.popupDialog = vm.showVideoPopup((AppCompatActivity) hostActivity, colorByNumberSheet.lineArt,
                    colorByNumberSheet.colorMap, colorByNumberSheet.colorArt, name,
                    colorByNumberSheet.paintCoords, colorByNumberSheet.keyframes);
            if (hostActivity != null && !hostActivity.isFinishing() &&
                    progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };
    public AssetImages colorByNumberSheet;

    /**
     * Polls once a second until the network is up. Then it shows a spinner, schedules adLoadTask
     * after 200 ms and reposts itself; the next run sees videoAds set and stops. Returning without
     * reposting is what ends the loop, as happens when ads are off, the manager exists or the
     * activity is finishing.
     */
    private Runnable adPollTask = new Runnable() {
        @Override
        public void run() {
            if (adsDisabled) return;
            if (!AppUtils.isNetworkConnected(getApplication())) {
                handler.postDelayed(this, 1000);
                return;
            }
            if (null != videoAds) return;
            if (null == hostActivity || hostActivity.isFinishing()) return;
            if (hostActivity != null && !hostActivity.isFinishing()
                    && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(hostActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
            handler.postDelayed(adLoadTask, 200);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Builds the rewarded-ad manager with this screen's callbacks, then calls initialize before
     * resume. It closes the spinner whether or not a manager was created.
     */
    private Runnable adLoadTask = new Runnable() {
        @Override
        public void run() {
            if (!adsDisabled && videoAds == null) {
                videoAds = new RewardedAdManager(hostActivity) {
                    @Override
                    public void onRewardGranted() {
                        // Only records the reward; what it unlocks is decided when the video
                        // closes or, for source 2, in onResume.
                        rewardEarned = true;
                    }

                    @Override
                    public void onVideoClosed() {
                        Log.i("hogehoge", "id:" + rewardSource);
                        // Source-2 rewards are left to onResume, which runs when this activity
                        // comes back to the front after the video.
                        if (rewardSource == 2) {
                            return;
                        }
                        Log.i("hogehoge", "adsOnRewarded on playActivity");
                        // With a reward the held image opens. Otherwise the counter is set to -2
                        // and committed at once, so the next tap (-2 becomes -1) offers the video
                        // again, even after a restart.
                        if (pendingPage != null && rewardEarned) {
                            pendingPage.startColorActivity(pendingPosition);
                        } else {
                            clickCounter = -2;
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(hostActivity);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putInt("clickCounter", clickCounter);
                            edit.commit();
                        }
                    }

                    @Override
                    public void checkAdState() {
                        if (loadingText != null) {
                            if (AppUtils.isNetworkConnected(hostActivity) &&
                                    videoAds.isRewardedLoaded()) {
                                loadingText.setText(" ");
                            } else {
                                loadingText.setText(getString(R.string.watchVideo_loading));
                            }
                        }
                        TextView txtLoading = null;
                        // instantiateItem on the current index returns the fragment already shown
                        // there, so this reads the visible page's label.
                        ImageGridFragment page = (ImageGridFragment) viewPager.getAdapter()
                                .instantiateItem(viewPager, viewPager.getCurrentItem());
                        if (page != null) {
                            txtLoading = page.getLoadingText();
                        }
                        if (txtLoading != null) {
                            if (AppUtils.isNetworkConnected(hostActivity) &&
                                    videoAds.isRewardedLoaded()) {
                                txtLoading.setText(" ");
                            } else {
                                txtLoading.setText(getString(R.string.watchVideo_loading));
                            }
                        }
                    }
                };
                videoAds.initialize();
                videoAds.resume();
            }
            if (hostActivity != null && !hostActivity.isFinishing() &&
                    progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Counts permission requests for this activity instance: the first missing-permission resume
     * asks, and every later one closes the screen after 3 s.
     */
    int permissionRequestCount = 0;
    /**
     * Armed in onResume when more than 20 figures are complete; the back key clears it before
     * showing the rating popup, so it is asked at most once per arming.
     */
    private boolean showRatingOnBack = false;

    public RewardedAdManager getVideoAds() {
        return videoAds;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Repeats the reward follow-up from onResume: panel mode generates the animated sheet, and any
     * other mode builds a preview of the current image.
     */
    @Override
    public void onDialogDismissed() {
        if (panelMode) {
            startGenerateProgress();
        } else {
            prepareCurrentImage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager and tabs are not built here; setupTabs runs on every onResume instead.
        setContentView(R.layout.activity_main);

        // Set before any helper that may need an application context.
        AppUtils.appContext = getApplicationContext();
        uiHandler = new Handler();

        ConsentManager consentMgr = new ConsentManager(this);
        consentMgr.requestConsent();

        // Runs before billing and the icon row, and only does work when the first marker file
        // exists.
        convertColorFiles();

        // The query result is posted to uiHandler so adsDisabled is changed on the main thread,
        // where the posted tasks read it. A second marker file keeps ads on even after a purchase.
        billingHelper = new BillingManager(this) {
            @Override
            public void onQueryComplete() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MarkerFiles.hasSecondMarker()) return;
                        if (isNoAdsPurchased()) {
                            adsDisabled = true;
                        }
                    }
                });
            }
        };
        billingHelper.startConnection();

        // Left null so the first adPollTask run after resume creates the manager.
        videoAds = null;
        setupIconList();
    }

    /**
     * Builds three parallel lists that must stay the same length and order, because the adapter's
     * index selects both the icon and its store URL. The first entry is the developer's store page
     * with an empty label, and each other app follows in fixed order with its level label.
     */
    private void setupIconList() {
        final ArrayList<String> storeUrls = new ArrayList<>();
        final ArrayList<Integer> drawableIds = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();

        storeUrls.add("https://play.google.com/store/apps/developer?id=SampleStudio");
        drawableIds.add(R.drawable.icon_000_more);
        labels.add("");

        // An app is listed only while its folder does not exist on external storage.
        File devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_landscape");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_landscape");
            drawableIds.add(R.drawable.icon_106_landscape);
            labels.add("Lv3");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_fantasy");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_fantasy");
            drawableIds.add(R.drawable.icon_121_fantasy);
            labels.add("Lv3");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_flower");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_flower");
            drawableIds.add(R.drawable.icon_103_flower);
            labels.add("Lv3");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_cat");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_cat");
            drawableIds.add(R.drawable.icon_111_cat);
            labels.add("Lv3");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_dog");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog");
            drawableIds.add(R.drawable.icon_112_dog);
            labels.add("Lv3");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_mandala");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_mandala");
            drawableIds.add(R.drawable.icon_102_mandala);
            labels.add("Lv3");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_art");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_art");
            drawableIds.add(R.drawable.icon_107_art);
            labels.add("Lv4");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_poupelle");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_poupelle");
            drawableIds.add(R.drawable.icon_099_poupelle);
            labels.add("Lv4");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_anime");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_anime");
            drawableIds.add(R.drawable.icon_105_anime);
            labels.add("Lv4");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_food");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_food");
            drawableIds.add(R.drawable.icon_108_food);
            labels.add("Lv2");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_san");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_san");
            drawableIds.add(R.drawable.icon_101_san);
            labels.add("Lv1");
        }
        devCheck = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_beginner");
        if (!devCheck.exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_beginner");
            drawableIds.add(R.drawable.icon_100_beginner);
            labels.add("Lv0");
        }

        // The row scrolls horizontally; a tap opens the matching store URL through an ACTION_VIEW
        // intent.
        RecyclerView row = findViewById(R.id.rvIcons);
        row.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        HorizontalAdapter adapter = new HorizontalAdapter(this, drawableIds, labels) {
            @Override
            public void onItemClick(View view, int index) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(storeUrls.get(index)));
                startActivity(intent);
            }
        };
        row.setAdapter(adapter);
    }

    // Writes a PNG into user/fig for every saved coloring file that has none yet.
    private void convertColorFiles() {
        // Conversion runs only when the first marker file exists; the user and fig folders are
        // created first so the PNG writes have a target.
        if (!MarkerFiles.hasFirstMarker()) return;
        File dataDir = new File(AppUtils.getAppDataPath() + "user");
        if (!dataDir.exists()) {
            dataDir.mkdir();
        }
        File figDir = new File(AppUtils.getAppDataPath() + "user/fig");
        if (!figDir.exists()) {
            figDir.mkdir();
        }

        // listFiles returns null if the folder can't be read, and then nothing is converted.
        File[] files = dataDir.listFiles();
        if (files == null) return;

        for (int i = 0; i < files.length; i++) {
            // Only plain files whose names contain "_colBN33" are converted; for example
            // "abc_colBN33" becomes "fig/abc.png".
            if (files[i].isFile() && files[i].getName().contains("_colBN33")) {
                String pngName = files[i].getName().replace("_colBN33", ".png");
                File dest = new File(AppUtils.getAppDataPath() + "user/fig/" + pngName);
                if (!dest.exists()) {
                    try {
                        // If loading fails the outer catch skips the file. If it returns null,
                        // compress throws inside the inner try, so the empty PNG is deleted.
                        Bitmap bmp = BitmapStore.load(files[i].getAbsolutePath());
                        try (OutputStream stream = new FileOutputStream(dest)) {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            stream.flush();
                        } catch (Exception e) {
                            // No broken PNG is left, so the next start converts the file again.
                            dest.delete();
                        } finally {
                            // The bitmap is recycled whether or not the write worked, since one is
                            // decoded per file in this loop.
                            if (bmp != null) {
                                bmp.recycle();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Makes sure the data folder, its share folder and an explanation text file exist when storage
     * is writable. It selects the palette mode, builds a new adapter and restores the saved page.
     * Each onResume calls it, so the whole pager is rebuilt on every return to this screen.
     */
    private void setupTabs() {
        if (AppUtils.isExternalStorageWritable()) {
            try {
                File dataDir = new File(AppUtils.getAppDataPath());
                if (!dataDir.exists()) {
                    dataDir.mkdir();
                }
                File shareDir = new File(AppUtils.getAppDataPath() + "share");
                if (!shareDir.exists()) {
                    shareDir.mkdir();
                }

                // The explanation file is written only once and is kept as is on later runs.
                File readme = new File(dataDir, getString(R.string.dataExplanation_name) + ".txt");
                if (!readme.exists()) {
                    FileOutputStream fileOut = new FileOutputStream(readme, false);
                    OutputStreamWriter writer = new OutputStreamWriter(fileOut);
                    writer.write(getString(R.string.dataExplanation_contents_file));
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The mode must be selected before ColorPalette.init, because init and the adapter's
        // counts and titles depend on the selected mode.
        if (currentMode == ColorPalette.MODE_FIGURE) {
            ColorPalette.selectMainMode();
        } else {
            ColorPalette.selectGalleryMode();
        }
        ColorPalette.init(this);

        TabLayout tabs = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.pager);

        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(
                getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Each page knows only its index; its content comes from ColorPalette for that
                // position.
                return ImageGridFragment.newInstance(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String key = ColorPalette.getGroupName(position);
                return ColorPalette.getPageTitle(getApplicationContext(), key);
            }

            @Override
            public int getCount() {
                return ColorPalette.getPageCount();
            }

            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE makes every notifyDataSetChanged recreate all pages,
                // which mode switches and imports rely on.
                return POSITION_NONE;
            }

        };
        viewPager.setAdapter(adapter);
        // With nothing stored for this mode, the palette's initial page is used; an index at or
        // past the page count is ignored and the pager stays on page 0.
        if (savedPagerPosition == -1) {
            savedPagerPosition = ColorPalette.getInitialPage();
        }
        if (savedPagerPosition < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(savedPagerPosition);
        }

        // Each resume builds the pager again; the listeners of the last one are dropped first.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;

                    // When a drag starts, every held page except the visible one gets
                    // syncToolbarOnScroll. Each fragment in the support manager is cast to
                    // ImageGridFragment here.
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        viewPager.getCurrentItem();
                        List<Fragment> fragments = getSupportFragmentManager().getFragments();
                        for (int i = 0; i < fragments.size(); i++) {
                            ImageGridFragment page = (ImageGridFragment) fragments.get(i);
                            ImageGridFragment visiblePage = (ImageGridFragment) viewPager
                                    .getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                            if (page != null && !page.equals(visiblePage)) {
                                page.syncToolbarOnScroll();
                            }
                        }
                        break;

                    case ViewPager.SCROLL_STATE_IDLE:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

        });

        // Tabs take their labels from getPageTitle, so they follow the mode selected above.
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * Ignores taps while an import is running or before the first resume. It then shows a
     * cancellable spinner and posts importTask after 100 ms.
     */
    public void btnClick_search(View v) {
        if (searchBusy) return;

        if (null == hostActivity || hostActivity.isFinishing()) return;
        if (hostActivity != null && !hostActivity.isFinishing()
                && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(hostActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();
        searchBusy = true;

        handler.postDelayed(importTask, 100);
    }

    /**
     * Null until the help button has been tapped once.
     */
    @Override
    public ImageViewerDialog getViewerDialog() {
        return helpDialog;
    }

    /**
     * Shows two help images in panel mode and four otherwise, passed to the viewer as a list of
     * drawable ids.
     */
    public void btnClick_hatena(View v) {
        helpDialog = new ImageViewerDialog();
        ArrayList<Integer> resIds = new ArrayList<>();
        resIds.add(R.drawable.explain003_main1);
        resIds.add(R.drawable.explain003_main2);
        if (!panelMode) {
            resIds.add(R.drawable.explain003_main3);
            resIds.add(R.drawable.explain003_main4);
        }
        Bundle args = new Bundle();
        args.putIntegerArrayList("imageIdArray", resIds);
        helpDialog.setArguments(args);
        helpDialog.show(getSupportFragmentManager(), "");
    }

    public void btnClick_setting(View v) {
        Intent intent = new Intent(this, SettingPrefActivity.class);
        startActivity(intent);
    }

    /**
     * Camera and folder open the same activity; only the REQUEST_IMAGE extra (100 here, 101 below)
     * tells them apart.
     */
    public void btnClick_camera(View v) {
        Intent intent = new Intent(this, CameraFolderActivity.class);
        intent.putExtra("REQUEST_IMAGE", 100);
        startActivity(intent);
    }

    public void btnClick_folder(View v) {
        Intent intent = new Intent(this, CameraFolderActivity.class);
        intent.putExtra("REQUEST_IMAGE", 101);
        startActivity(intent);
    }

    /**
     * Preferences are saved first so the current page is stored under the mode being left. The
     * flag is then flipped and stored, and modeChanging makes the flip quick and shows the mode
     * explanation when it ends.
     */
    public void btnClick_panelPixel(View v) {
        savePreferences();

        panelMode = !panelMode;
        AssetImages.storePixelMode(this, panelMode);
        modeChanging = true;
        animateModeSwitch(panelMode);
    }

    /**
     * Saves the page for the current mode, then switches the palette to gallery mode and persists
     * it before flipping; the flip reads the new mode's preferences halfway through.
     */
    public void btnClick_gallery(View v) {
        savePreferences();

        ColorPalette.selectGalleryMode();
        saveModeSettings();
        animateModeSwitch(false);
    }

    /**
     * Mirror of btnClick_gallery for the way back, flipping in the reverse direction.
     */
    public void btnClick_back(View v) {
        savePreferences();

        ColorPalette.selectMainMode();
        saveModeSettings();
        animateModeSwitch(true);
    }

    /**
     * Turns the root layout 0 to 90 degrees about its center, then 270 to 360 degrees. The content
     * is swapped when the second half starts, while the view is edge-on. Normal switches take 150
     * ms per half; a panel/pixel switch takes 0 ms and then 50 ms.
     */
    private void animateModeSwitch(boolean reverse) {
        final RelativeLayout rl_root = findViewById(R.id.rlRoot);
        final int width = rl_root.getWidth();
        final int height = rl_root.getHeight();

        final Flip3dAnimation rotation = new Flip3dAnimation(0.0F, 90.0F, width / 2, height / 2, 0.0F, reverse);
        if (modeChanging) {
            rotation.setDuration(0);
        } else {
            rotation.setDuration(150);
        }
        // Fill-after keeps the 90-degree pose until the second animation replaces it, so the old
        // content does not flash back.
        rotation.setFillAfter(true);
        rotation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                final RelativeLayout rl_root = findViewById(R.id.rlRoot);

                final Flip3dAnimation rotation;
                rotation = new Flip3dAnimation(90.0F + 180.0F, 180.0F + 180.0F, width / 2, height / 2, 0.0F, reverse);
                if (modeChanging) {
                    rotation.setDuration(50);
                } else {
                    rotation.setDuration(150);
                }
                rotation.setFillAfter(true);
                rotation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                        // Jumps to page 0 before the rebuild so the current index is valid for the
                        // new mode's possibly smaller page count.
                        final ViewPager viewPager_ = findViewById(R.id.pager);
                        viewPager_.setCurrentItem(0);
                        ColorPalette.init(hostActivity);
                        updateModeButtons();
                        viewPager_.getAdapter().notifyDataSetChanged();
                        TabLayout tabs = findViewById(R.id.tabs);
                        // When the pager holds more child views than there are tabs, the items
                        // past the tab count are destroyed; failures there are ignored.
                        if (tabs.getTabCount() < viewPager_.getChildCount()) {
                            for (int i = tabs.getTabCount(); i < viewPager_.getChildCount(); i++) {
                                try {
                                    Object o = viewPager_.getAdapter().instantiateItem(viewPager_, i);
                                    if (o != null) {
                                        viewPager_.getAdapter().destroyItem(viewPager_, i, o);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Reloads the saved page for the mode just entered; unlike setupTabs, a
                        // missing value falls back to page 0 rather than the palette's initial
                        // page.
                        loadPreferences();
                        if (savedPagerPosition == -1) {
                            savedPagerPosition = 0;
                        }
                        if (savedPagerPosition < viewPager_.getAdapter().getCount()) {
                            viewPager_.setCurrentItem(savedPagerPosition);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        // Shows the explanation image for the new panel or pixel mode, then clears
                        // modeChanging so later flips run at normal speed.
                        if (modeChanging) {
                            ExplainGuide explain = new ExplainGuide(hostActivity);
                            if (panelMode) {
                                explain.showImageExplain(R.id.rlRoot, R.drawable.explain007_chose_panel_mode,
                                        R.drawable.explain007_chose_panel_mode,
                                        true, 99);
                            } else {
                                explain.showImageExplain(R.id.rlRoot, R.drawable.explain007_chose_pixel_mode,
                                        R.drawable.explain007_chose_pixel_mode,
                                        true, 99);
                            }
                            modeChanging = false;
                        }
                        // Refreshes currentPage to the page now visible and syncs its toolbar.
                        currentPage = (ImageGridFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                        if (currentPage != null) {
                            currentPage.syncToolbarOnScroll();
                        }
                    }
                });
                rl_root.startAnimation(rotation);
            }
        });
        rl_root.startAnimation(rotation);
    }

    /**
     * Sets both toggles to the pixel image in panel mode and to the panel image otherwise, then
     * shows the controls for the current palette mode. The last two checks run after the mode
     * blocks on purpose: they hide both toggles in panel mode until the pixel flag has been set,
     * and whenever pixel mode is unavailable.
     */
    private void updateModeButtons() {
        if (panelMode) {
            findViewById(R.id.btnModePanelPixel).setBackgroundResource(R.drawable.comp_btn_mode_pixel);
            findViewById(R.id.btnModePanelPixel2).setBackgroundResource(R.drawable.comp_btn_mode_pixel);
        } else {
            findViewById(R.id.btnModePanelPixel).setBackgroundResource(R.drawable.comp_btn_mode_panel);
            findViewById(R.id.btnModePanelPixel2).setBackgroundResource(R.drawable.comp_btn_mode_panel);
        }
        if (ColorPalette.getMode() == ColorPalette.MODE_FIGURE) {
            findViewById(R.id.rvIcons).setVisibility(View.VISIBLE);
            findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);

            findViewById(R.id.btnModePanelPixel).setVisibility(View.VISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);

            findViewById(R.id.txtMyGallery).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnCamera).setVisibility(View.VISIBLE);
            findViewById(R.id.btnFolder).setVisibility(View.VISIBLE);
            findViewById(R.id.btnHatena).setVisibility(View.VISIBLE);

            findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
            if (panelMode) {
                findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnCamera).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnFolder).setVisibility(View.INVISIBLE);
            }
            // In figure mode the gallery button depends on the current panel mode; in gallery mode
            // the second toggle is checked with the opposite mode.
            if (ColorPalette.isGalleryAllowed(panelMode)) {
                findViewById(R.id.btnGallery).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btnGallery).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.btnSetting).setVisibility(View.VISIBLE);
            setTabColors(R.color.lightGray);
        }
        if (ColorPalette.getMode() == ColorPalette.MODE_ORDER) {
            findViewById(R.id.rvIcons).setVisibility(View.GONE);
            findViewById(R.id.btnBack).setVisibility(View.VISIBLE);

            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            if (ColorPalette.isGalleryAllowed(!panelMode)) {
                findViewById(R.id.btnModePanelPixel2).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
            }

            findViewById(R.id.txtMyGallery).setVisibility(View.VISIBLE);
            findViewById(R.id.btnCamera).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnFolder).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnGallery).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnHatena).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnSetting).setVisibility(View.INVISIBLE);
            setTabColors(R.color.black);
        }
        if (panelMode && !pixelModeFlagShown) {
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
        }
        if (!AssetImages.isPixelAvailable(this)) {
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Paints toolbar, tabs and pager with one color and sets the tab text colors for unselected
     * and selected tabs: black and pink in figure mode, white and yellow in gallery mode.
     */
    private void setTabColors(int backgroundRes) {
        findViewById(R.id.rlToolBar).setBackgroundColor(
                ContextCompat.getColor(getApplicationContext(), backgroundRes));
        findViewById(R.id.tabs).setBackgroundColor(
                ContextCompat.getColor(getApplicationContext(), backgroundRes));
        findViewById(R.id.pager).setBackgroundColor(
                ContextCompat.getColor(getApplicationContext(), backgroundRes));
        if (ColorPalette.getMode() == ColorPalette.MODE_FIGURE) {
            TabLayout tabs = findViewById(R.id.tabs);
            tabs.setTabTextColors(
                    ContextCompat.getColor(getApplicationContext(), R.color.black),
                    ContextCompat.getColor(getApplicationContext(), R.color.pink));
        }
        if (ColorPalette.getMode() == ColorPalette.MODE_ORDER) {
            TabLayout tabs = findViewById(R.id.tabs);
            tabs.setTabTextColors(
                    ContextCompat.getColor(getApplicationContext(), R.color.white),
                    ContextCompat.getColor(getApplicationContext(), R.color.yellow));
        }
    }

    /**
     * Writes 0 under "group_mode" for every page of the current mode only, so other modes keep
     * their values, then asks every held page to reset its scroll offset.
     */
    private void resetAllPages() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        int mode = ColorPalette.getMode();
        for (int i = 0; i < ColorPalette.getPageCount(); i++) {
            edit.putInt(ColorPalette.getGroupName(i) + "_" + mode, 0);
        }
        edit.commit();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            ImageGridFragment page = (ImageGridFragment) fragments.get(i);
            if (page != null) {
                page.resetScrollOffset();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is ignored during an import and leads from gallery mode to the main mode. Otherwise
        // it shows the rating popup once if armed, or resets the pages and closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchBusy) return false;
            if (ColorPalette.getMode() == ColorPalette.MODE_ORDER) {
                btnClick_back(null);
                return false;
            }
            if (showRatingOnBack) {
                showRatingOnBack = false;
                showRatingDialog();
            } else {
                resetAllPages();
                MainActivity.this.finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Precedence runs from the stored purchase flag, to the first marker file (ads off), to the
     * second marker file (ads on), which wins over both.
     */
    private void loadNoAdsFlag() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        adsDisabled = pref.getBoolean("isNoAds", false);
        if (MarkerFiles.hasSecondMarker()) {
            adsDisabled = false;
        } else if (MarkerFiles.hasFirstMarker()) {
            adsDisabled = true;
        }
    }

    /**
     * The page index is keyed per mode, e.g. "viewPagerPage_" plus the mode number, so each mode
     * restores its own tab.
     */
    private void loadPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        currentMode = pref.getInt("mode", ColorPalette.MODE_FIGURE);
        savedPagerPosition = pref.getInt("viewPagerPage_" + currentMode, -1);
        clickCounter = pref.getInt("clickCounter", -1);
        pixelModeFlagShown = pref.getBoolean("flagShowPixelMode", false);
    }

    /**
     * Unlike savePreferences it does not store the page index. Callers run savePreferences before
     * changing the palette mode so the old mode's page is kept.
     */
    private void saveModeSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("mode", ColorPalette.getMode());
        if (!panelMode) {
            pixelModeFlagShown = true;
            edit.putBoolean("flagShowPixelMode", pixelModeFlagShown);
        }
        edit.commit();
    }

    /**
     * Needs viewPager to exist, which setupTabs provides on resume. It must run before the palette
     * mode changes, because it files the page under the mode that is current at call time.
     */
    private void savePreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        int mode = ColorPalette.getMode();
        edit.putInt("viewPagerPage_" + mode, viewPager.getCurrentItem());
        edit.putInt("clickCounter", clickCounter);
        edit.putInt("mode", mode);
        if (!panelMode) {
            pixelModeFlagShown = true;
            edit.putBoolean("flagShowPixelMode", pixelModeFlagShown);
        }
        edit.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // panelMode and completedCount are refreshed first, because updateModeButtons and the
        // reward follow-up below read them. A count of 21 or more arms the rating prompt.
        panelMode = AssetImages.isSvgMode(this);
        completedCount = countCompletedFiles(false) + countCompletedFiles(true);
        if (20 < completedCount) {
            showRatingOnBack = true;
        }
        // Set before the permission check and the posted tasks, which both need it.
        hostActivity = this;
        checkPermissions();

        // Preferences are loaded before setupTabs, which reads currentMode and savedPagerPosition.
        // Buttons are updated after it, once the palette mode is selected.
        loadPreferences();
        ColorPalette.reset();
        setupTabs();
        updateModeButtons();

        if (billingHelper != null) {
            billingHelper.refreshNoAdsDetails();
        }
        if (videoAds != null) {
            videoAds.resume();
        }
        // The no-ads flag is settled before deciding whether to start ad polling.
        loadNoAdsFlag();
        if (!adsDisabled) {
            handler.postDelayed(adPollTask, 0);
        }
        // A source-2 reward earned during the video is used once here and cleared, so a later
        // resume does not repeat it.
        if (rewardEarned && rewardSource == 2) {
            rewardEarned = false;
            if (panelMode) {
                startGenerateProgress();
            } else {
                prepareCurrentImage();
            }
        }
    }

    /**
     * Tries several sources for the stored image in order: the drawable id decoded unscaled, then
     * Zoom_view's loader by id, path and name, then for id -4 the asset PNG and finally a 240-size
     * SVG render. Each step runs only if the previous one left the bitmap null. Both bitmaps stay
     * cached on the page, so a later call reuses them.
     */
    private void prepareCurrentImage() {
        ImageGridFragment currentPage = (ImageGridFragment) viewPager.getAdapter()
                .instantiateItem(viewPager, viewPager.getCurrentItem());
        if (currentPage == null) return;

        VideoMaker vm = new VideoMaker() {
            @Override
            public void releasePreview() {
            }
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String name = prefs.getString("imageName", "");
        String filePath = prefs.getString("imagePath", "");
        int resId = prefs.getInt("imageId", -1);

        if (currentPage.cachedBitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            currentPage.cachedBitmap = BitmapFactory.decodeResource(getResources(), resId, opts);
        }
        if (currentPage.cachedBitmap == null) {
            currentPage.cachedBitmap = Zoom_view.loadFigureBitmap(resId, filePath, name);
        }
        if (currentPage.cachedBitmap == null && resId == -4) {
            currentPage.cachedBitmap = AssetImages.loadOriginalPng(name + ".png", this);
            if (currentPage.cachedBitmap == null) {
                currentPage.cachedBitmap = AssetImages.renderSvg(name + ".svg", this, false, 240, false, true);
            }
        }
        if (currentPage.cachedScaledBitmap == null) {
            // The grayscale copy is made only once per page and shows next to the full-color
            // bitmap in the popup.
            currentPage.cachedScaledBitmap = Zoom_view.toGrayscale(currentPage.cachedBitmap);
        }
        currentPage.popupDialog = vm.showVideoPopup(this, currentPage.cachedScaledBitmap,
                null, currentPage.cachedBitmap, name);
    }

    /**
     * Uses a non-cancellable spinner with a message. Removing any pending generateTask before
     * posting means quick repeated calls run it only once, 300 ms after the last call.
     */
    private void startGenerateProgress() {
        currentPage = (ImageGridFragment) viewPager.getAdapter()
                .instantiateItem(viewPager, viewPager.getCurrentItem());
        if (null == currentPage) return;

        if (hostActivity != null && !hostActivity.isFinishing()
                && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(hostActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("....");
        progressDialog.show();

        handler.removeCallbacks(generateTask);
        handler.postDelayed(generateTask, 300);
    }

    // Every third tap, or a negative counter, offers a rewarded video before the image opens.
    public void tryShowRewardAd(ImageGridFragment page, int position) {
        // Worked cycle from -1: taps give 0 and 1, which open the image, then 2, which offers a
        // video. When the counter is positive, the modulo keeps it in 0 to 2. A negative value
        // skips the first check, so the offer is made.
        clickCounter++;
        if (clickCounter > 0) {
            clickCounter %= 3;
        }
        if (adsDisabled || (0 <= clickCounter && clickCounter % 3 != 2)) {
            page.startColorActivity(position);
            return;
        }
        // Without a usable ad the counter steps back one, e.g. 2 to 1, so the image opens now and
        // the next tap offers again.
        if (null == videoAds || videoAds.hasFailed()) {
            clickCounter--;
            page.startColorActivity(position);
            return;
        }
        // No video is offered until at least two figures of the current kind are complete; the
        // counter steps back as above.
        if (!panelMode && FigureCompletionStore.loadCompleted().size() < 2
                || panelMode && FigureCompletionStore.loadSvgCompleted().size() < 2) {
            clickCounter--;
            page.startColorActivity(position);
            return;
        }
        rewardEarned = false;
        pendingPage = page;
        pendingPosition = position;
        rewardSource = 1;
        showVideoPopup();
    }

    /**
     * Prepares a source-2 reward: onVideoClosed ignores it and the next onResume uses it for
     * generation or preview.
     */
    public void setPendingRewardView(ImageGridFragment page, View anchor,
                                     int position, Activity activity, PopupHelper ph) {
        rewardEarned = false;
        pendingPage = page;
        pendingPosition = position;
        rewardSource = 2;
        pendingRewardView = anchor;
    }

    /**
     * Called only after tryShowRewardAd has checked that videoAds exists. The counter first steps
     * back, e.g. 2 to 1. Watching adds one back (2), so the next tap opens freely at 0, while
     * cancelling leaves 1, so the tap after next offers again.
     */
    private void showVideoPopup() {
        final PopupHelper popup = new PopupHelper(hostActivity);
        View view = hostActivity.getLayoutInflater().inflate(R.layout.util_popup_video, null);
        final Button videoBtn = view.findViewById(R.id.btnVideo);
        final Button cancelBtn = view.findViewById(R.id.btnCancel);
        loadingText = view.findViewById(R.id.txtloading);
        if (AppUtils.isNetworkConnected(hostActivity) && videoAds.isRewardedLoaded()) {
            loadingText.setText(" ");
        } else {
            loadingText.setText(getString(R.string.watchVideo_loading));
        }
        clickCounter--;

        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                if (null != videoAds && videoAds.isRewardedLoaded()) {
                    clickCounter++;
                    videoAds.show();
                } else {
                    ExplainGuide guide = new ExplainGuide(hostActivity);
                    guide.showTextExplain("4m", "center", getString(R.string.noVideoAds),
                            R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                    // The floor keeps the counter from going below -2 when taps are declined or
                    // fail from a negative value, e.g. -2 minus 1 gives -3, raised back to -2.
                    clickCounter = Math.max(-2, clickCounter);
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                clickCounter = Math.max(-2, clickCounter);
            }
        });

        popup.setContentView(view);
        popup.setGravity(Gravity.CENTER);
        popup.setHeightRatio(-1.0);
        popup.getPopupWindow().setOutsideTouchable(true);
        popup.getPopupWindow().setFocusable(true);
        popup.attachToLayout(R.id.rlRoot);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Preferences are saved first, while viewPager still holds this visit's page.
        savePreferences();

        // An import still pending is cancelled, and searchBusy is cleared so the search button
        // works again after resume.
        handler.removeCallbacks(importTask);
        if (hostActivity != null && !hostActivity.isFinishing()
                && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        searchBusy = false;
        // Ad polling, ad loading and generation are cancelled too; onResume starts polling again
        // when ads are on.
        handler.removeCallbacks(adPollTask);
        handler.removeCallbacks(adLoadTask);
        handler.removeCallbacks(generateTask);
        if (billingHelper != null) {
            billingHelper.onPause();
        }
        if (videoAds != null) {
            videoAds.pause();
        }
        ExplainGuide.removeTaggedView(this, R.id.rlRoot, 100);
    }

    @Override
    public void onDestroy() {
        // Closes the billing connection opened in onCreate and destroys the ad manager if one was
        // built.
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.endConnection();
        }
        if (videoAds != null) {
            videoAds.destroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches checkPermissions. The storage mode is reset whatever the
            // answer, and a denial shows the permission toast.
            case 1:
                AppUtils.storageMode = 0;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_permission_required),
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void checkPermissions() {
        // Any result from the helper other than 1 counts as missing. The first time a request is
        // made; on later resumes the screen closes after 3 s, because the counter is never reset.
        if (PermissionHelper.checkStoragePermission(this) != 1) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_permission_required),
                    Toast.LENGTH_LONG).show();
            if (permissionRequestCount == 0) {
                permissionRequestCount++;
                ActivityCompat.requestPermissions(this,
                        PermissionHelper.permissions,
                        1);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.finish();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Each answer logs an analytics event with the completed count, and a yes opens the store page
     * only when getAnswer returns 1. When the popup was last shown 7 or fewer days ago it is
     * skipped: back is replayed, and since the flag is already clear, the pages are reset and the
     * screen closes.
     */
    private void showRatingDialog() {
        showRatingOnBack = false;
        RatingPopup rp = new RatingPopup(this) {
            @Override
            public void onLater() {
                super.onLater();
                logAnalyticsEvent(completedCount, "fbEvent_askForRating_later");
            }

            @Override
            public void onNo() {
                super.onNo();
                logAnalyticsEvent(completedCount, "fbEvent_askForRating_no");
            }

            @Override
            public void onMail() {
                super.onMail();
                AppUtils.sendMail(hostActivity, "feedback@app.example",
                        getString(R.string.app_name), "", null);
                logAnalyticsEvent(completedCount, "fbEvent_askForRating_mail");
            }

            @Override
            public void onYes() {
                if (getAnswer() == 1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog"));
                    startActivity(intent);
                    logAnalyticsEvent(completedCount, "fbEvent_askForRating_rate");
                }
                super.onYes();
            }
        };
        if (7 < rp.getDaysSinceAsked()) {
            rp.show("4m", getString(R.string.explain_rate_yesNo4m_q_rate1),
                    22, R.id.rlRoot, 4444);
        } else {
            onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    private void logAnalyticsEvent(int fileCount, String eventTag) {
        // No events are logged while the first marker file exists.
        if (MarkerFiles.hasFirstMarker()) return;
        Bundle p = new Bundle();
        p.putInt("value", fileCount);
        FirebaseAnalytics.getInstance(this).logEvent(eventTag, p);
    }

    /**
     * Counts non-blank lines of the chosen completion file; for example lines "a", "" and " b"
     * give 2. A missing file gives 0, and a read error keeps the count reached so far.
     */
    private int countCompletedFiles(boolean svg) {
        String name = svg ? "comp_svg.txt" : "comp.txt";
        File f = new File(AppUtils.getAppDataPath() + "comp/" + name);
        int count = 0;
        if (f.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(f));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (!line.trim().isEmpty()) {
                            count++;
                        }
                    }
                } finally {
                    br.close();
                }
            } catch (Exception ignored) {
            }
        }
        return count;
    }
}
