package com.galratix.ColorNo33_dog.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.galratix.ColorNo33_dog.R;

/**
 * Shows contentView in a PopupWindow sized from a RelativeLayout anchor, only after the anchor has
 * been laid out. popupShowing is static, so all instances share it.
 */
public class PopupHelper {

    private Activity activity;

    private PopupWindow popupWindow;
    private View contentView;

    private AlertDialog dialog;

    private int anchorId;
    private int gravity = Gravity.BOTTOM;

    private Handler handler = new Handler();

    /**
     * Only set back to false here; nothing in this class sets it to true.
     */
    public static boolean popupShowing;

    /**
     * The popup defaults to 90% of the anchor in both directions. For example, a 1000x2000 anchor
     * gives a 900x1800 popup.
     */
    private double portraitHeightRatio = 0.9;
    private double landscapeHeightRatio = 0.9;

    private double portraitWidthRatio = 0.9;
    private double landscapeWidthRatio = 0.9;

    private boolean touchable = false;
    private boolean reshowOnDismiss = false;

    private Runnable showTask = new Runnable() {
        @Override
        public void run() {
            // Get anchor view
            RelativeLayout anchor = activity.findViewById(anchorId);
            if (anchor == null) {
                return;
            }
            // Read when the task runs, not when it is posted, so the size is the one after layout.
            int width = anchor.getWidth();
            int height = anchor.getHeight();

            // Clear the background drawable
            popupWindow.setBackgroundDrawable(
                    ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nothing, null));

            // Set popup view
            popupWindow.setContentView(contentView);

            // If the width and height ratios were set in any orientation
            if (0 < landscapeHeightRatio
                    && 0 < landscapeWidthRatio
                    && 0 < portraitHeightRatio
                    && 0 < portraitWidthRatio) {
                // If the anchor is taller than wide, apply ratios for portrait
                if (width < height) {
                    // The portrait ratios apply only when the anchor is strictly taller than wide;
                    // a square anchor uses the landscape ratios.
                    popupWindow.setHeight((int) (height * portraitHeightRatio));
                    popupWindow.setWidth((int) (width * portraitWidthRatio));
                }
                // Otherwise, apply ratios for landscape
                else {
                    popupWindow.setHeight((int) (height * landscapeHeightRatio));
                    popupWindow.setWidth((int) (width * landscapeWidthRatio));
                }
            }
            // Otherwise, wrap content
            else {
                popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // Show the popup window
            popupWindow.showAtLocation(anchor, gravity, 0, 0);
        }
    };

    /**
     * offset is not read anywhere in this class.
     */
    int offset = 150;

    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            // Ignore if popup is not showing
            if (!popupWindow.isShowing()) {
                return;
            }

            // Dismiss the popup window
            popupWindow.dismiss();
        }
    };

    public void onPopupDismissed() {
        // Perform actions when popup window is dismissed
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * If activity is null, popupWindow stays null, and setTouchable and the show task would then
     * throw.
     */
    public PopupHelper(Activity activity) {
        // Ignore if the context is null
        this.activity = activity;
        if (this.activity == null) {
            return;
        }

        // Hide any popups
        hidePopup();

        // Initialize helper states
        reshowOnDismiss = false;

        // Initialize the popup
        popupWindow = new PopupWindow(this.activity);

        // Prepare dismiss handling
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Show the dialog if necessary
                if (reshowOnDismiss) {
                    // showPopup resets reshowOnDismiss to false, so this runs once per flag and
                    // does not loop.
                    showPopup();
                    PopupHelper.popupShowing = false;
                    reshowOnDismiss = false;
                }

                onPopupDismissed();
            }
        });
    }

    public void setContentView(View view) {
        // Set the content view
        this.contentView = view;
    }

    /**
     * Focusable together with outside-touchable lets a tap outside the popup dismiss it.
     */
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
        if (this.touchable) {
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
        } else {
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
        }
    }

    /**
     * Sets only the portrait height ratio; the landscape ratio and both width ratios keep their
     * values.
     */
    public void setHeightRatio(double ratio) {
        // Set the ratio for height
        this.portraitHeightRatio = ratio;
    }

    public void setGravity(int gravity) {
        // Set the position of the popup window
        this.gravity = gravity;
    }

    public void hidePopup() {
        // Hide the popup if it's showing
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        reshowOnDismiss = false;
        popupShowing = false;
    }

    /**
     * The dialog field is never assigned in this class, so here this only dismisses the popup.
     */
    public void showPopup() {
        // Dismiss the popup and show the dialog instead
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (dialog != null) {
            dialog.show();
        }
        reshowOnDismiss = false;
        popupShowing = false;
    }

    public void attachToLayout(final int id) {
        // If context is not initialized, return
        if (activity == null) {
            return;
        }

        // Update anchor view ID
        anchorId = id;

        // Obtain the anchor view
        RelativeLayout anchor = activity.findViewById(anchorId);

        // Stop here if anchor is null
        if (anchor == null) {
            return;
        }

        // Show popup when the view is successfully laid out
        if (anchor.getWidth() == 0 ||
                anchor.getHeight() == 0 ||
                !anchor.isShown()) {
            ViewTreeObserver vto = anchor.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing first keeps several triggers from stacking more than one show.
                    handler.removeCallbacks(showTask);
                    handler.postDelayed(showTask, 0);

                    // Remove the listener after its first use
                    RelativeLayout anchor = activity.findViewById(anchorId);
                    if (anchor == null) {
                        return true;
                    }
                    // The anchor is looked up again because the ViewTreeObserver captured earlier
                    // may no longer be alive.
                    anchor.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Returning true lets the current frame draw.
                    return true;
                }
            });
        } else {
            handler.removeCallbacks(showTask);
            handler.postDelayed(showTask, 0);
        }
    }
}
