/*
 * Reads the panel-mode preference once, in onCreate, and from then on routes every lifecycle call,
 * back key and dialog dismissal to the one zoom view it picked. Ads are built only when neither
 * the no-ads preference nor the first marker is present. Otherwise adManager and videoAds stay
 * null, which is why each later ad call is guarded by adsDisabled. A rewarded video sets
 * rewardEarned, and closing that video then runs onDialogDismissed.
 */
package com.galratix.ColorNo33_dog.galratixColorByNumber;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.ads.AdManager;
import com.galratix.ColorNo33_dog.ads.RewardedAdManager;
import com.galratix.ColorNo33_dog.dialog.DismissListener;
import com.galratix.ColorNo33_dog.marker.MarkerFiles;
import com.galratix.ColorNo33_dog.util.AppUtils;

/**
 * Colours one figure: Zoom_view in pixel mode, Zoom_view_svg in panel mode. The figure comes in the
 * extras imageId, imageName and imagePath. The figure is set up on resume and released on pause.
 */
public class ColorByNumberActivity extends AppCompatActivity implements DismissListener {
    private Zoom_view zoomView;
    private Zoom_view_svg zoomViewSvg;
    /**
     * Assigned only in onCreate, so a change of the preference while this activity lives has no
     * effect until a new activity is created.
     */
    private boolean svgMode;
    private int imageId;
    private String imageName;
    private String imagePath;

    private boolean adsDisabled;
    private AdManager adManager;
    private RewardedAdManager videoAds;
    /**
     * Set by onRewardGranted and cleared in onVideoClosed, so closing a video runs
     * onDialogDismissed once per earned reward and not at all after a video closed without one.
     */
    private boolean rewardEarned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_by_number);

        imageId = getIntent().getIntExtra("imageId", -1);
        imageName = getIntent().getStringExtra("imageName");
        imagePath = getIntent().getStringExtra("imagePath");

        svgMode = AssetImages.isSvgMode(this);
        zoomView = findViewById(R.id.zoomView);
        zoomViewSvg = findViewById(R.id.zoomViewSvg);
        // The view that is not used stays out of drawing, since its first draw would load a figure.
        if (svgMode) {
            zoomView.setVisibility(View.GONE);
            zoomViewSvg.setParentActivity(this);
        } else {
            zoomViewSvg.setVisibility(View.GONE);
            zoomView.setParentActivity(this);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Either source turns every ad off for the life of this activity; the managers below are
        // then never created, and onResume, onPause and onDestroy check this flag before touching
        // them.
        adsDisabled = pref.getBoolean("isNoAds", false) || MarkerFiles.hasFirstMarker();
        if (!adsDisabled) {
            adManager = new AdManager(this);
            adManager.setupAds();
            videoAds = new RewardedAdManager(this) {
                @Override
                public void onRewardGranted() {
                    rewardEarned = true;
                }

                @Override
                public void onVideoClosed() {
                    if (rewardEarned) {
                        rewardEarned = false;
                        onDialogDismissed();
                    }
                }

                @Override
                public void checkAdState() {
                    // The popup text of whichever view is in use; when it is null the state check
                    // changes nothing.
                    TextView txtLoading = svgMode ? zoomViewSvg.getPopup_video_txt() : zoomView.getPopup_video_txt();
                    if (txtLoading != null) {
                        // The loading message is blanked only when a network is connected and a
                        // rewarded video is loaded; any other case shows the loading text.
                        if (AppUtils.isNetworkConnected(ColorByNumberActivity.this) && isRewardedLoaded()) {
                            txtLoading.setText(" ");
                        } else {
                            txtLoading.setText(getString(R.string.watchVideo_loading));
                        }
                    }
                }
            };
            videoAds.initialize();
        } else {
            // With ads off the banner view is hidden as well.
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    public RewardedAdManager getRewardedAdManager() {
        return videoAds;
    }

    /** After the check video closes or a rewarded video was watched, the video popup opens again. */
    @Override
    public void onDialogDismissed() {
        if (svgMode) {
            zoomViewSvg.showLoadingDialog();
        } else {
            zoomView.shareFigure();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting up turns the grid toggle on, from the off state it has after inflation.
        ((ToggleButton) findViewById(R.id.togGridShowHide)).setChecked(false);
        if (svgMode) {
            // Each resume sets the figure up afresh from the same extras, matching the release in
            // onPause.
            zoomViewSvg.open(imageId, imageName, imagePath);
        } else {
            zoomView.setupFigure(imageId, imageName, imagePath);
        }
        if (!adsDisabled) {
            adManager.resumeAds();
            videoAds.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (svgMode) {
            // Undoes the set-up of onResume; the next resume builds the figure again.
            zoomViewSvg.release();
        } else {
            zoomView.release();
        }
        if (!adsDisabled) {
            adManager.pauseAds();
            videoAds.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!adsDisabled) {
            adManager.destroyAds();
            videoAds.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (svgMode) {
                zoomViewSvg.onKeyDown(keyCode, event);
            } else {
                zoomView.onKeyDown(keyCode, event);
            }
            // The back key goes to the view and the default handling of super.onKeyDown is
            // skipped, so the view alone decides what back does.
            return false;
        }
        // Every other key gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
