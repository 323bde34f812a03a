/*
 * Runs a zoomable, pannable color-by-number page: the view draws a page bitmap with a palette
 * number on each unfilled region, turns taps into region fills, and keeps the palette buttons,
 * overall progress text and completion flow in step. Loading happens in stages driven by onDraw.
 * The first frame without a model posts initRunnable to the worker handler, which runs
 * setupCanvasModel and then finishes on the main thread. A later frame without pixelIndex posts
 * drawRunnable, which computes counts and builds the buttons. The shared busy flag is written from
 * both threads, and while it is set drawing, touches and button clicks do nothing. When the last
 * color is done, refreshColorButton leads to onAllRegionsCompleted, zoomRunnable, fireworks and
 * then the completion popup; release() cancels queued work and saves before the page closes.
 */
package com.galratix.ColorNo33_dog.galratixColorByNumber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.ads.RewardedAdManager;
import com.galratix.ColorNo33_dog.drawable.AnimationEndCallback;
import com.galratix.ColorNo33_dog.marker.MarkerFiles;
import com.galratix.ColorNo33_dog.explain.ExplainGuide;
import com.galratix.ColorNo33_dog.galratixPushButton.PushButton;
import com.galratix.ColorNo33_dog.popup.PopupHelper;
import com.galratix.ColorNo33_dog.util.AppUtils;
import com.galratix.ColorNo33_dog.util.ClipboardHelper;
import com.galratix.ColorNo33_dog.progress.VideoMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Zoom_view_svg extends View {

    /**
     * Gesture states for onTouchEvent. MODE_NONE lasts until a move or a second pointer. A
     * single-finger move sets MODE_DRAG and a second pointer sets MODE_ZOOM. On ACTION_UP,
     * MODE_NONE or a drag shorter than 10 px counts as a tap.
     */
    private static int MODE_NONE=0;
    private static int MODE_DRAG = 1;
    private static int MODE_ZOOM = 2;

    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * A new thread is created in open(). release() stops it with a runnable posted to its own
     * handler, so work already queued there runs before it quits.
     */
    private HandlerThread workerThread;
    private ScaleGestureDetector scaleDetector;

    private String svgName;
    private int pageId;
    private String pagePath;

    /**
     * Read again on every onDraw. setupCanvasModel derives ratio, fitScale and the touch threshold
     * from these, so it only gives sensible values after the view has been laid out and drawn
     * once.
     */
    float viewWidth, viewHeight;
    private boolean gridVisible;
    /**
     * Index into pageModel.colors. Labels of this color are drawn red, and findNearestIndex only
     * accepts regions whose palette index equals it.
     */
    private int selectedIndex = 0;
    private int viewState = 0;

    private AnimationDrawable fireworkAnimation;
    private Toast toast;
    /**
     * View pixels per canvas pixel at scale 1, set to viewWidth / canvasSize in setupCanvasModel.
     * For example, a 1440 px wide view with canvasSize 1080 gives about 1.333, so the picture
     * fills the view width.
     */
    private float ratio = 1f;
    /**
     * Per-tick change of scale used by zoomRunnable. startZoomAnimation always makes it at most
     * -0.1, so each tick shrinks the picture.
     */
    private float zoomStep;
    float density;
    /**
     * Side of the overview thumbnail in px (70 dp). onDraw also uses it as the lowest position the
     * picture's top edge may be dragged down to.
     */
    float bigSize;
    private Paint bitmapPaint;

    /**
     * scale is clamped to [minScale * fitScale, maxScale * fitScale], so the picture never gets
     * smaller than the fit size or larger than 30 times it. lastScale is the scale of the previous
     * frame, and onDraw uses it to keep the zoom focus fixed.
     */
    private float baseScale = 1f;
    private float minScale = 1f;
    private float maxScale = 30f;
    private float fitScale = 1f;
    private float scale = 1f;
    private float lastScale = 1f;
    private int touchMode;
    /**
     * Finger position minus the offset at ACTION_DOWN, so during a drag offset = current finger
     * position - touchDown.
     */
    private float touchDownX = 0f;
    private float touchDownY = 0f;
    /**
     * Untrimmed picture translation in view pixels. translateX/translateY hold the same value
     * after onDraw has clamped it to the view edges.
     */
    private float offsetX = 0f;
    private float offsetY = 0f;
    private boolean dragged = false;
    private float lastOffsetX = 0f;
    private float lastOffsetY = 0f;
    /**
     * Straight-line distance in px from the touch-down point to the latest move. ACTION_UP still
     * treats a drag shorter than 10 px as a tap.
     */
    private double dragDistance = 0;
    private boolean multiTouch = false;
    /**
     * Zoom focus in view coordinates: the pinch midpoint, or the last tapped point. onDraw shifts
     * the picture so the picture point under it stays put while scale changes. It is reset to 0
     * when the view snaps back to the fit size.
     */
    private float focusX = 0f;
    private float focusY = 0f;
    private ColorByNumberActivity parentActivity = null;
    /**
     * Starts as a main-thread handler. open() replaces it with one bound to workerThread, and
     * initRunnable, drawRunnable and saveRunnable are posted to it.
     */
    private Handler handler = new Handler();
    private boolean vibrationEnabled = true;
    /**
     * Set when the opened page is already complete. onDraw then skips posting drawRunnable, so no
     * color buttons are built until completeRunnable clears it after a reset.
     */
    private boolean pageLoading = false;
    ArrayList<TextView> colorTexts;
    ArrayList<PushButton> colorButtons;
    /**
     * Minimum move in px before a single-finger move pans. setupCanvasModel recomputes it within
     * 10..20.
     */
    int touchThreshold = 10;
    private AssetImages pageModel = null;
    /**
     * Side in pixels of the square page canvas. setupCanvasModel sets it to 1080, or to 720 on
     * low-memory devices.
     */
    private int canvasSize = 1080;
    /**
     * False while zoomRunnable is shrinking the picture, and true during the 700 ms pause after
     * it; the next run then takes the finishing branch and clears it again.
     */
    private boolean animating = false;
    /**
     * Runs on the main thread and adds the negative zoomStep to scale on each tick, reposting
     * every 5 ms while scale is more than 0.11 from fitScale and the next step keeps it positive.
     * For example, with scale 3 and fitScale 1, zoomStep is -0.1 and 19 ticks reach 1.1. It then
     * pauses 700 ms and snaps to the fit size, centered.
     */
    private Runnable zoomRunnable = new Runnable() {
        @Override
        public void run() {
            scale += zoomStep;
            invalidate();
            if (!animating && 0.11 < Math.abs(fitScale - scale) && 0 < scale + zoomStep) {
                // 充分小さくなるまではこのrunnableを繰り返す
                mainHandler.postDelayed(this, 5);
            } else if (!animating) {
                // 充分小さくなったら少し待ってから仕上げる
                animating = true;
                mainHandler.postDelayed(this, 700);
            } else {
                // アニメーション終了
                scale = fitScale;
                // 座標は左右中央・上下中央にしてしまう
                if (!multiTouch) {
                    focusX = 0f;
                    focusY = 0f;
                }
                // Centers the canvas in the view. For example, canvasSize 1080, ratio 1, scale 1
                // and a 1080×1920 view give offsetX = -540 + 540 = 0 and offsetY = -540 + 960 =
                // 420.
                float centerX = pageModel.canvasSize / 2f;
                float centerY = pageModel.canvasSize / 2f;
                offsetX = -centerX * ratio * scale + viewWidth / 2f;
                offsetY = -centerY * ratio * scale + viewHeight / 2f;
                panX = 0f;
                panY = 0f;
                translateX = offsetX;
                translateY = offsetY;

                lastOffsetX = offsetX;
                lastOffsetY = offsetY;
                lastScale = scale;

                invalidate();
                // Fireworks play only if a tap or the auto-fill armed them. Their last frame opens
                // the completion popup, so a completion reached without that flag shows only the
                // toast.
                if (pendingFireworks) {
                    pendingFireworks = false;
                    playFireworks();
                }
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(activity, activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT);
                toast.show();
                animating = false;
            }
        }
    };
    /**
     * Armed by handleTap and scheduleFillSort, and consumed once by zoomRunnable when the
     * completion animation ends.
     */
    boolean pendingFireworks = false;
    /**
     * Set when a rewarded ad is shown from the video popup. release() then keeps the model and
     * bitmaps for the return from the ad, and open() clears it.
     */
    private boolean videoAdWatched = false;
    private TextView videoLoadingText = null;

    /**
     * Both constructors go through init, which casts the context to Activity. The view must
     * therefore be created with an Activity context, or the cast throws ClassCastException.
     */
    public Zoom_view_svg(Context context) {
        super(context);
        init(context);
    }

    public Zoom_view_svg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The parent supplies the RewardedAdManager used by the completion popup's video sharing, so
     * this must be set before that popup is used.
     */
    public void setParentActivity(ColorByNumberActivity activity) {
        this.parentActivity = activity;
    }

    // 外部から画像のIDと保存フォルダパスを指定してロード
    public void open(int pageId, String svgName, String path) {
        vibrationEnabled = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("flagVibration", true);
        activity.findViewById(R.id.iv_fireworks).setVisibility(INVISIBLE);

        workerThread = new HandlerThread("other");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());

        handler.removeCallbacks(initRunnable);
        handler.removeCallbacks(drawRunnable);

        videoAdWatched = false;
        this.pageId = pageId;
        this.svgName = svgName;
        this.pagePath = path;

        Button btnComp = activity.findViewById(R.id.btnComp);
        btnComp.setVisibility(INVISIBLE);
        btnComp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every top-bar action is ignored while busy, so a popup cannot open or the
                // activity close in the middle of a load, save or fill.
                if (busy) return;
                showCompletePopup();
            }
        });

        Button btnBack = activity.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                activity.finish();
            }
        });
        // The toggle has already flipped its checked state when the click arrives, so on a busy
        // click it is flipped back to cancel the change.
        final ToggleButton togGridShowHide = activity.findViewById(R.id.togGridShowHide);
        togGridShowHide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                ToggleButton tb = (ToggleButton) v;
                // Before setupCanvasModel has created a model there is nothing to highlight. The
                // toggle keeps its new state, and gridVisible is left unchanged.
                if (pageModel == null) return;
                busy = true;
                if (tb.isChecked()) {
                    gridVisible = true;
                    // patternを表示する
                    pageModel.highlightColor(selectedIndex);
                } else {
                    gridVisible = false;
                    // patternを表示しない
                    pageModel.highlightColor(-1);
                }
                busy = false;
                invalidate();
            }
        });
        togGridShowHide.setVisibility(View.VISIBLE);
        // Flipped once when the page opens; gridVisible is forced true on the next line regardless
        // of the toggle's resulting checked state.
        togGridShowHide.toggle();
        gridVisible = true;
        invalidate();
        // A page already listed as completed opens with the completion button shown and the grid
        // toggle hidden. pageLoading then stops onDraw from starting the counting pass.
        if (FigureCompletionStore.loadSvgCompleted().contains(svgName)) {
            pageLoading = true;
            btnComp.setVisibility(VISIBLE);
            activity.findViewById(R.id.togGridShowHide).setVisibility(INVISIBLE);
        }
    }

    // ページを閉じる(戻る)時の処理を行う
    public void release() {
        // 待機中の処理があればキャンセル
        mainHandler.removeCallbacks(completeRunnable);
        handler.removeCallbacks(initRunnable);
        mainHandler.removeCallbacks(zoomRunnable);


        mainHandler.removeCallbacks(fillRunnable);

        handler.removeCallbacks(drawRunnable);

        handler.removeCallbacks(saveRunnable);
        mainHandler.removeCallbacks(saveRunnable);

        if ((activity != null) && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // workerThreadを終了する
        handler.post(new Runnable() {
            @Override
            public void run() {
                workerThread.quit();
                workerThread = null;
            }
        });
        busy = false;

        // needsRefresh is set only at the end of drawRunnable, so pageModel and its counts exist
        // here. Save and export run only when the stored progress line count does not exceed
        // fillOrder.size().
        if (needsRefresh) {
            if (pageModel.countProgressLines(svgName) <= pageModel.fillOrder.size()) {
                pageModel.saveProgress(svgName + ".txt");
                // The pattern highlight is cleared before the 240 px export, so the saved
                // thumbnail shows no grid.
                pageModel.highlightColor(-1);         // グリッドを消す

                pageModel.exportSvg(svgName + ".svg", activity, 240);
            }
            needsRefresh = false;
        }

        if (videoAdWatched == false) {
            releaseResources();
        }
    }

    /**
     * updateProgressText saves progress periodically only when this flag is true.
     */
    private boolean saveFlag = false;
    // 非ui保存runnable
    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            // 進捗を保存する
            if (pageModel.fillOrder != null && pageModel.countProgressLines(svgName) < pageModel.fillOrder.size()) {
                pageModel.saveProgress(svgName + ".txt");
            }

            pageModel.loadSvg(svgName + ".svg", 480);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VideoMaker videoMaker = new VideoMaker() {
                        @Override
                        public void releasePreview() {
                            showCompletePopup();
                        }
                    };
                    videoMaker.showVideoPopup((AppCompatActivity) activity, pageModel.lineArt, pageModel.colorMap, pageModel.colorArt, svgName, pageModel.paintCoords, pageModel.keyframes);
                    if ((activity != null) && !activity.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    // busy is cleared only after the popup is open and the spinner dismissed,
                    // which keeps popup buttons inert until the video data is ready.
                    busy = false;
                }
            });
        }
    };
    /**
     * Runs on the main thread after a long press on Reset. It clears the stored figure and the
     * model's progress, then clears pageLoading so the page behaves like a fresh one.
     */
    private Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            busy = true;

            FigureCompletionStore.resetFigure(svgName, activity);
            resetPage();
            pageLoading = false;

            if ((activity != null) && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            busy = false;
            // 初期画面と同じ機能状態
            selectColorButton(colorButtons.get(0));
        }
    };
    /**
     * Queue of {gridX, gridY, regionIndex} entries built by scheduleFillSort in fill order. null
     * means no auto-fill is running.
     */
    private ArrayList<int[]> sortedPixels = null;
    /**
     * Auto-fill runs in batches on the main thread. Each pass handles at most 30 queue entries and
     * then reposts itself with no delay, so the view can redraw between batches. Because cnt is
     * incremented in the loop test, entries that were already filled (for example as another
     * region's neighbours) still count toward the 30.
     */
    private Runnable fillRunnable = new Runnable() {
        @Override
        public void run() {
            int cnt = 0;
            busy = true;

            Iterator<int[]> iter = sortedPixels.iterator();
            // 1回に30領域まで塗る
            while (iter.hasNext() && 30 >= ++cnt) {
                int[] v = iter.next();
                int index = v[2];

                if (pageModel.filled[index]) {
                    iter.remove();
                    continue;
                }
                // 自動ぬりつぶし。タッチカウントに含めてカウント
                actionCount++;
                pageModel.fillRegion(index);
                // neighbors maps a region to regions that are filled together with it; any that
                // are already filled are skipped.
                if (pageModel.neighbors.containsKey(index)) {
                    for (int i = 0; i < pageModel.neighbors.get(index).size(); i++) {
                        int neighbor = pageModel.neighbors.get(index).get(i);
                        if (!pageModel.filled[neighbor]) {
                            pageModel.fillRegion(neighbor);
                        }
                    }
                }

                // This can finish the selected color and move the selection, or trigger completion
                // mid-batch.
                refreshColorButton(selectedIndex);
                iter.remove();
            }
            busy = false;
            // Once the queue is empty, every color's counter is refreshed so the OK states are
            // current, and the queue is dropped so a later long press builds a new one.
            if (sortedPixels.size() > 0) {
                mainHandler.postDelayed(this, 0);
            } else {
                for (int i = 0; i < pageModel.colors.size(); i++) {
                    refreshColorButton(i);
                }
                sortedPixels.clear();
                sortedPixels = null;
            }
            invalidate();
        }
    };

    /**
     * Clamped picture translation from onDraw. ACTION_DOWN copies it back into offsetX/offsetY, so
     * a new drag starts from what is actually shown.
     */
    private float translateX = 0f;
    private float translateY = 0f;
    int hitCountA = 0;
    int hitCountB = 0;
    float dragDeltaX = 0;
    float dragDeltaY = 0;
    /**
     * Counts taps and auto-filled regions. updateProgressText saves on every 50th action once the
     * count is above 10.
     */
    int actionCount = 0;

    /**
     * Zoom-anchor correction computed in onDraw so the point under focusX/focusY does not move on
     * screen when scale changes.
     */
    float panX = 0f;
    float panY = 0f;
    /**
     * The hardware layer is requested only once, on the first draw, and only above API 10.
     */
    boolean layerTypeSet = false;

    /**
     * Multiplies scale by the pinch factor and clamps it to the allowed range. For example,
     * fitScale 1, scale 29 and factor 1.1 give 31.9, which is clamped to 30. It returns true even
     * while busy, so the detector keeps consuming the gesture.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (busy) return true;
            scale *= detector.getScaleFactor();
            scale = Math.max(minScale * fitScale, Math.min(scale, maxScale * fitScale));
            invalidate();
            return true;
        }
    }

    /**
     * Created while the view is constructed on the UI thread, so it posts to the main looper. It
     * is used for UI updates, animation ticks and auto-fill batches.
     */
    private Handler mainHandler = new Handler();
    /**
     * Set while the model loads, counts are computed, video data is saved, the page resets or a
     * tap is processed. onDraw returns without drawing, touches are swallowed and buttons ignore
     * clicks. It is written from both the worker and the main thread.
     */
    private boolean busy = false;
    /**
     * Runs on the worker thread. busy stays set until setupCanvasModel's main-thread part clears
     * it.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            busy = true;
            setupCanvasModel();
        }
    };

    /**
     * Becomes true once drawRunnable has built the buttons. It enables the vibration on finishing
     * a color, and the save and export in release().
     */
    boolean needsRefresh = false;
    /**
     * Worker part: computes per-color counts. Main-thread part: builds the buttons, writes each
     * color's count as "done/total", hides colors that are already complete, and applies the grid
     * highlight. Only then does it clear busy.
     */
    private Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            busy = true;
            pageModel.computeCounts();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    createColorButtons();
                    for (int i = 0; i < pageModel.colors.size(); i++) {
                        colorTexts.get(i).setText(String.valueOf(pageModel.doneCounts.get(i)) + "/" + String.valueOf(pageModel.totals.get(i)));
                        if (pageModel.doneCounts.get(i).intValue() == pageModel.totals.get(i).intValue()) {
                            colorTexts.get(i).setBackgroundColor(Color.BLACK);
                            colorTexts.get(i).setTextColor(Color.WHITE);
                            colorButtons.get(i).setText("OK");
                            colorTexts.get(i).setVisibility(View.GONE);
                            colorButtons.get(i).setVisibility(View.GONE);
                        }
                    }
                    if (gridVisible == true) {
                        pageModel.highlightColor(selectedIndex);
                    }
                    if ((activity != null) && !activity.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    busy = false;
                    // Runs after busy is cleared, so the overall progress text is written and
                    // completion can be detected for a page that is already full.
                    refreshColorButton(0);
                    needsRefresh = true;
                    invalidate();
                }
            });
        }
    };
    /**
     * Frame, source and interior rectangles of the overview thumbnail, set in
     * loadPerspectiveBitmap.
     */
    private Rect magnifierDst = null;
    private Rect magnifierSrc = null;
    private Rect magnifierArea = null;
    Bitmap perspectiveBitmap = null;

    /**
     * Each frame works in stages. With no bitmap, it shows a spinner and posts initRunnable. Next
     * it clamps scale, computes the zoom anchor and edge limits, and draws the page. Without
     * pixelIndex it posts drawRunnable. Then it draws the number labels of visible unfilled
     * regions and, when zoomed in, the overview thumbnail.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!layerTypeSet) {
            layerTypeSet = true;
            if (Build.VERSION.SDK_INT > 10) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
        viewWidth = getWidth();
        viewHeight = getHeight();

        if (busy == true) {
            return;
        }

        // busy is set together with the posting, so the frames drawn while loading return early
        // instead of queuing initRunnable again.
        if (pageModel == null || pageModel.bitmap == null) {
            if ((activity == null) || activity.isFinishing()) {
                return;
            }
            if ((activity != null) && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(".");
            progressDialog.show();
            busy = true;

            Log.i("hogehoge", ":" + String.format("java 1(MB) allnow:%.1f used:%.1f free:%.1f all:%.1f", Runtime.getRuntime().totalMemory() / 1000000.0, (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000000.0, Runtime.getRuntime().freeMemory() / 1000000.0, Runtime.getRuntime().maxMemory() / 1000000.0));
            handler.removeCallbacks(initRunnable);
            handler.postDelayed(initRunnable, 0);
        }
        if (busy == true) {
            return;
        }
        // Clamped every frame because zoomRunnable and the scale listener write scale without any
        // other bounds.
        scale = Math.max(minScale * fitScale, Math.min(scale, maxScale * fitScale));
        lastScale = Math.max(minScale * fitScale, Math.min(lastScale, maxScale * fitScale));

        // ratioX * viewWidth is just focusX, so lastPanX/lastPanY are the focus point in view
        // pixels.
        float ratioX = focusX / viewWidth;
        float ratioY = focusY / viewHeight;
        float lastPanX = ratioX * viewWidth;
        float lastPanY = ratioY * viewHeight;
        float lastMapWidth = bitmapWidth * lastScale;
        float lastMapHeight = bitmapHeight * lastScale;
        float newMapWidth = bitmapWidth * scale;
        float newMapHeight = bitmapHeight * scale;

        float lastStartX = offsetX;
        float lastStartY = offsetY;
        // Fraction of the previous picture size that lies under the focus point. The pan is chosen
        // so the same fraction is under it at the new size. For example, offsetX 0, panX 0, focusX
        // 500, bitmapWidth 1000 and lastScale 1 give 0.5. At scale 2 this gives panX = 500 - 1000
        // = -500, so that picture point stays at x = 500.
        float dragRatioX = (-panX + focusX - lastStartX) / lastMapWidth;
        float dragRatioY = (-panY + focusY - lastStartY) / lastMapHeight;

        // 拡大縮小の中心点が画面上で動かないようにずらす
        panX = lastPanX - (lastStartX + dragRatioX * newMapWidth);
        panY = lastPanY - (lastStartY + dragRatioY * newMapHeight);

        translateX = offsetX;
        translateY = offsetY;
        // 端がはみ出しすぎたらもどす
        float mw = newMapWidth;
        float mh = newMapHeight;
        float limit = 0;

        // Horizontal limits: the left edge may not move right of the view's left edge, and the
        // right edge may not pass the view's right edge. limit is half the spare width when the
        // picture is narrower than the view, which centers it.
        limit = Math.max((viewWidth - mw) / 2f, 0f);
        if (0 < panX + offsetX) {
            translateX = -panX;
        }
        if (panX + offsetX + mw < viewWidth - limit) {
            translateX = viewWidth - panX - mw - limit;
        }
        // Vertical limits: the top edge may come down no further than bigSize, and the bottom edge
        // may not rise above viewHeight - limit. When the picture is shorter than the view, the
        // bottom rule runs last and wins.
        limit = Math.max((viewHeight - mh) / 2f, 0f);

        if (0 < panY + offsetY - bigSize) {
            translateY = -panY + bigSize;
        }
        if (panY + offsetY + mh <= viewHeight - limit) {
            translateY = viewHeight - panY - mh - limit;
        }

        lastScale = scale;

        // The net mapping is screen = pan + translate + scale × p, where p is in dstRect units
        // (canvas pixels × ratio).
        canvas.save();
        canvas.translate(panX, panY);
        canvas.scale(scale, scale);
        canvas.translate(translateX / scale, translateY / scale);

        // The visible area is converted to canvas pixels and padded by one pixel on each side.
        // Labels just outside the view are then still drawn and do not pop in at the edge.
        float cornerLeftX = -(panX + translateX);
        float cornerTopY = -(panY + translateY);

        float cellScale = ratio * scale;
        float cellLeft = cornerLeftX / cellScale;
        float cellTop = cornerTopY / cellScale;
        float cellWidth = viewWidth / cellScale;
        float cellHeight = viewHeight / cellScale;
        float cellRight = cellLeft + cellWidth + 1;
        float cellBottom = cellTop + cellHeight + 1;
        cellLeft -= 1;
        cellTop -= 1;
        if (pageModel == null || pageModel.bitmap == null) {
            return;
        }
        canvas.drawBitmap(pageModel.bitmap, srcRect, dstRect, bitmapPaint);
        if (busy) return;

        // pixelIndex is absent until the counting pass has run, so drawRunnable is posted once,
        // guarded by busy. A completed page (pageLoading) skips it and shows only the bitmap.
        if (pageModel.pixelIndex == null) {
            if (pageLoading) return;
            if ((activity == null) || activity.isFinishing()) {
                return;
            }
            if ((activity != null) && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("..");
            progressDialog.show();
            busy = true;
            handler.removeCallbacks(drawRunnable);
            handler.postDelayed(drawRunnable, 0);
        }

        if (busy) return;
        // Back to dstRect units, which is the space that positions uses (x, y and maximum label
        // size per region).
        float left = cellLeft * ratio;
        float right = cellRight * ratio;
        float top = cellTop * ratio;
        float bottom = cellBottom * ratio;

        // 画面内の未塗り領域に番号を描画
        int color = 0;
        float x = 0, y = 0;
        float size = 0;
        // Caps label size at 199 screen px. For example, at scale 2 the cap is 99.5 units, which
        // the canvas scale doubles back to 199 px.
        float bigTextSize = 199 / scale;
        for (int i = 0; i < pageModel.filled.length; i++) {
            if (pageModel.filled[i] == false && pageModel.skipped[i] == false) {
                if (pageModel.positions[i * 3] < left) continue;
                if (right < pageModel.positions[i * 3]) continue;
                if (pageModel.positions[i * 3 + 1] < top) continue;
                if (bottom < pageModel.positions[i * 3 + 1]) continue;
                x = pageModel.positions[i * 3];
                y = pageModel.positions[i * 3 + 1];
                size = pageModel.positions[i * 3 + 2];

                // The label is the palette index of the region's color, which matches the text on
                // the color buttons.
                color = pageModel.colorToIndex.get(pageModel.pixelColor[i]);
                if (color == selectedIndex) {
                    fillPaint.setColor(Color.RED);
                } else {
                    fillPaint.setColor(Color.BLACK);
                }
                fillPaint.setTextSize(Math.min(bigTextSize, size));
                drawLabel(canvas, (int) x, (int) y, String.valueOf(color));
            }
        }

        canvas.restore();


        // cellWidth is canvasSize / scale here, so the thumbnail appears, and Back hides, once
        // less than 90% of the canvas width is visible. That is above about 1.11 times the fit
        // scale.
        if ((cellWidth * 1) < bitmapWidth/ratio * 0.9) {
            drawMagnifier(canvas);
            activity.findViewById(R.id.btnBack).setVisibility(INVISIBLE);
        } else {
            activity.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drawn after canvas.restore(), in plain view pixels. The frame image is drawn first, then the
     * whole page shrunk into the frame's interior, then the box for the visible area.
     */
    private void drawMagnifier(Canvas canvas) {
        bitmapPaint.setAlpha(255);
        canvas.drawBitmap(perspectiveBitmap, magnifierSrc, magnifierDst, bitmapPaint);
        canvas.drawBitmap(pageModel.bitmap, srcRect, magnifierArea, bitmapPaint);
        drawSelectionBox(canvas);
    }

    private Paint strokePaint;

    // 全体図の上に現在の表示範囲の枠を描く
    private void drawSelectionBox(Canvas canvas) {

        float dstRatio = ratio * scale;
        float boxWidth = pageModel.canvasSize * dstRatio;
        float boxHeight = pageModel.canvasSize * dstRatio;

        //view上での座標
        float viewFigureLeft = -(panX + translateX);
        float viewFigureTop = -(panY + translateY);
        float viewFigureRight = viewWidth + viewFigureLeft;
        float viewFigureBottom = viewHeight + viewFigureTop;

        float padding = density * 5;
        float inset = 0.4f * padding;
        float roiLeft = padding + inset;
        float roiRight = bigSize + padding;
        float roiTop = padding + inset;
        float roiBottom = padding + bigSize;

        float roiMargin = inset * 1.8f;
        roiRight -= roiMargin;
        roiBottom -= roiMargin;
        float roiWidth = roiRight - roiLeft;
        float roiHeight = roiBottom - roiTop;
        float ratioFigureToView = viewFigureLeft / boxWidth;
        float strokeLeft = Math.max(ratioFigureToView * roiWidth + roiLeft, roiLeft);
        ratioFigureToView = viewFigureTop / boxHeight;
        float strokeTop = Math.max(ratioFigureToView * roiHeight + roiTop, roiTop);

        ratioFigureToView = (viewFigureRight / boxWidth);
        float strokeRight = Math.min(roiWidth * ratioFigureToView + roiLeft, roiRight);
        ratioFigureToView = (viewFigureBottom / boxHeight);
        float strokeBottom = Math.min(roiHeight * ratioFigureToView + roiTop, roiBottom);

        //二重表示
        strokePaint.setStrokeWidth(3);
        strokePaint.setColor(Color.argb(255,255,200,0));
        canvas.drawRect(strokeLeft, strokeTop, strokeRight, strokeBottom, strokePaint);
        //黒いふち
        strokePaint.setStrokeWidth(1);
        strokePaint.setColor(Color.argb(255,0,0,0));
        canvas.drawRect(strokeLeft - 1.5f, strokeTop - 1.5f, strokeRight + 1.5f, strokeBottom + 1.5f, strokePaint);
        canvas.drawRect(strokeLeft + 1.5f, strokeTop + 1.5f, strokeRight - 1.5f, strokeBottom - 1.5f, strokePaint);
    }

    private Paint fillPaint;

    private void init(Context context) {
        activity = (Activity) context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    // タッチ操作(塗り・ドラッグ・ピンチ)の処理
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (busy) return true;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // The drag base is taken from the clamped translation, not the raw offset, so the
            // picture does not jump when the previous drag was trimmed at an edge.
            case MotionEvent.ACTION_DOWN:
                multiTouch = false;
                touchMode = MODE_NONE;
                offsetX = translateX;
                offsetY = translateY;
                lastOffsetX = offsetX;
                lastOffsetY = offsetY;
                touchDownX = event.getX() - lastOffsetX;
                touchDownY = event.getY() - lastOffsetY;
                break;
            // A second finger starts a pinch around the midpoint of the first two pointers.
            // multiTouch stays true until the next ACTION_DOWN, so the rest of that gesture can
            // neither pan nor tap.
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                touchMode = MODE_ZOOM;
                focusX = (event.getX(0) + event.getX(1)) / 2f;
                focusY = (event.getY(0) + event.getY(1)) / 2f;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (gridVisible == true) {
                    invalidate();
                }
                touchMode = MODE_NONE;
                break;
            case MotionEvent.ACTION_UP:
                // A gesture counts as a tap if it never moved, or moved less than 10 px, and never
                // had a second finger.
                if ((touchMode == MODE_NONE) || (touchMode == MODE_DRAG && dragDistance < 10.0)) {
                    if (multiTouch == false) {
                        handleTap(event);
                    }
                }
                touchMode = MODE_NONE;
                dragged = false;
                lastOffsetX = offsetX;
                lastOffsetY = offsetY;
                dragDeltaX = 0;
                dragDeltaY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch) break;
                touchMode = MODE_DRAG;
                // touchDownX + lastOffsetX is the raw touch-down point. Moves within
                // touchThreshold put the offset back, so small jitter does not pan the page.
                offsetX = event.getX() - touchDownX;
                offsetY = event.getY() - touchDownY;
                dragDistance = Math.sqrt(Math.pow(event.getX() - (touchDownX + lastOffsetX), 2) + Math.pow(event.getY() - (touchDownY + lastOffsetY), 2));
                if (touchThreshold < dragDistance) {
                    dragged = true;
                } else {
                    offsetX = lastOffsetX;
                    offsetY = lastOffsetY;
                }
                break;
        }
        // The scale detector is fed only during a pinch, so single-finger events never reach it.
        if (touchMode == MODE_ZOOM) {
            scaleDetector.onTouchEvent(event);
        }
        // The view is redrawn for panning or pinching only above the fit scale. At exactly
        // fitScale (where the clamp leaves it), the page is re-centered instead, so it cannot be
        // dragged.
        if (((touchMode == MODE_DRAG && dragged) || touchMode == MODE_ZOOM) && fitScale < scale) {
            invalidate();
        } else if (fitScale == scale) {
            if (multiTouch == false) {
                focusX = 0;
                focusY = 0;
            }
            if (pageModel.bitmap == null) {
                activity.finish();
            } else {
                float cellCenterX = pageModel.canvasSize / 2f;
                float cellCenterY = pageModel.canvasSize / 2f;
                offsetX = -cellCenterX * ratio * scale + viewWidth / 2f;
                offsetY = -cellCenterY * ratio * scale + viewHeight / 2f;
                panX = 0f;
                panY = 0f;
                translateX = offsetX;
                translateY = offsetY;

                lastOffsetX = offsetX;
                lastOffsetY = offsetY;
                lastScale = scale;

                invalidate();
            }
        }
        return true;
    }

    /**
     * Converts the tap to canvas pixels by taking its fraction across the on-screen picture. For
     * example, with the picture at x 0..2160 (offset 0, pan 0, lastScale 2, bitmapWidth 1080) and
     * canvasSize 1080, a tap at 540 is fraction 0.25, which is canvas x 270. The nearest matching
     * region and its neighbours are filled while busy is held.
     */
    private void handleTap(MotionEvent event) {
        if (busy) return;
        busy = true;
        actionCount++;

        float effectiveStartX = offsetX;
        float effectiveStartY = offsetY;

        focusX = event.getX();
        focusY = event.getY();

        float mapWidth = bitmapWidth * lastScale;
        float mapHeight = bitmapHeight * lastScale;
        float ratioX = (-panX + focusX - effectiveStartX) / mapWidth;
        float ratioY = (-panY + focusY - effectiveStartY) / mapHeight;
        int centerX, centerY;
        if (pageModel.bitmap == null) {
            busy = false;
            return;
        }
        centerX = (int) (pageModel.canvasSize * ratioX);
        centerY = (int) (pageModel.canvasSize * ratioY);

        // The tap is clamped into 0..canvasSize-1 on both axes before the search, so a tap outside
        // the picture still searches from the nearest edge pixel. The bitmap width is passed as
        // the row stride for pixelIndex.
        int index = findNearestIndex(Math.max(Math.min(pageModel.canvasSize - 1, centerX), 0), Math.max(Math.min(pageModel.canvasSize - 1, centerY), 0), pageModel.bitmap.getWidth());
        if (index == -1) {
            busy = false;
            return;
        }
        pageModel.fillRegion(index);

        if (pageModel.neighbors.containsKey(index)) {
            for (int i = 0; i < pageModel.neighbors.get(index).size(); i++) {
                int neighbor = pageModel.neighbors.get(index).get(i);
                if (pageModel.filled[neighbor] != true) {
                    pageModel.fillRegion(neighbor);
                    Log.i("hogehoge", "small:" + neighbor);
                }else{
                    Log.i("hogehoge", "small:done error");
                }
            }
        }

        // Arms the fireworks, so if this tap completes the page, the completion animation ends
        // with them.
        pendingFireworks = true;
        busy = false;
        // Called after busy is cleared because selectColorButton, reached through
        // refreshColorButton, returns early while busy.
        refreshColorButton(selectedIndex);

        invalidate();
    }

    // タップ位置から外側へ順に、選択中の色の未塗り領域を探す
    private int findNearestIndex(int x, int y, int width) {
        int index = -1;

        if (pageModel.pixelIndex == null) {
            return -1;
        }

        float scaleableRatio = ratio * scale;
        int radius = (int) (Math.min(viewWidth / scaleableRatio, viewHeight / scaleableRatio) / 7f / 2f);
        // One bound serves both axes because the canvas is square.
        int last = width - 1;

        int newX = x;
        int newY = y;
        if (0 <= newX && newX <= last && 0 <= newY && newY <= last) {
            index = pageModel.pixelIndex[newX + newY * width];
            if (index != 0xFFFFFF) {
                if (pageModel.filled[index] == false && pageModel.skipped[index] == false && pageModel.colorToIndex.get(pageModel.pixelColor[index]) == selectedIndex) {
                    return index;
                }
            }
        }
        for (int i = 1; i < radius; i++) {
            int down = y + i;
            int right = x + i;
            int up = y - i;
            int leftX = x - i;

            newX = x;
            newY = down;
            if (0 <= newX && newX <= last && 0 <= newY && newY <= last) {
                index = pageModel.pixelIndex[newX + newY * width];
                if (index != 0xFFFFFF) {
                    if (pageModel.filled[index] == false && pageModel.skipped[index] == false && pageModel.colorToIndex.get(pageModel.pixelColor[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            newX = right;
            newY = down;
            if (0 <= newX && newX <= last && 0 <= newY && newY <= last) {
                index = pageModel.pixelIndex[newX + newY * width];
                if (index != 0xFFFFFF) {
                    if (pageModel.filled[index] == false && pageModel.skipped[index] == false && pageModel.colorToIndex.get(pageModel.pixelColor[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            newX = right;
            newY = y;
            if (0 <= newX && newX <= last && 0 <= newY && newY <= last) {
                index = pageModel.pixelIndex[newX + newY * width];
                if (index != 0xFFFFFF) {
                    if (pageModel.filled[index] == false && pageModel.skipped[index] == false && pageModel.colorToIndex.get(pageModel.pixelColor[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            newX = right;
            newY = up;
            if (0 <= newX && newX <= last && 0 <= newY && newY <= last) {
                index = pageModel.pixelIndex[newX + newY * width];
                if (index != 0xFFFFFF) {
                    if (pageModel.filled[index] == false && pageModel.skipped[index] == false && pageModel.colorToIndex.get(pageModel.pixelColor[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            newX = x;
            newY = up;
            if (0 <= newX && newX <= last && 0 <= newY && newY <= last) {
                index = pageModel.pixelIndex[newX + newY * width];
                if (index != 0xFFFFFF) {
                    if (pageModel.filled[index] == false && pageModel.skipped[index] == false && pageModel.colorToIndex.get(pageModel.pixelColor[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            newX = leftX;
            newY = up;
            if (0 <= newX && newX <= last && 0 <= newY && newY <= last) {
                index = pageModel.pixelIndex[newX + newY * width];
                if (index != 0xFFFFFF) {
                    if (pageModel.filled[index] == false && pageModel.skipped[index] == false && pageModel.colorToIndex.get(pageModel.pixelColor[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            newX = leftX;
            newY = y;
            if (0 <= newX && newX <= last && 0 <= newY && newY <= last) {
                index = pageModel.pixelIndex[newX + newY * width];
                if (index != 0xFFFFFF) {
                    if (pageModel.filled[index] == false && pageModel.skipped[index] == false && pageModel.colorToIndex.get(pageModel.pixelColor[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            newX = leftX;
            newY = down;
            if (0 <= newX && newX <= last && 0 <= newY && newY <= last) {
                index = pageModel.pixelIndex[newX + newY * width];
                if (index != 0xFFFFFF) {
                    if (pageModel.filled[index] == false && pageModel.skipped[index] == false && pageModel.colorToIndex.get(pageModel.pixelColor[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Set in setupCanvasModel. bitmapWidth is the on-screen picture width at scale 1 (canvasSize ×
     * ratio).
     */
    private Rect srcRect = null, dstRect = null;
    private float bitmapWidth = 0f;
    private float bitmapHeight = 0f;

    /**
     * The loading label of the ad popup, or null before showVideoAdPopup has run.
     */
    public TextView getPopup_video_txt() {
        return videoLoadingText;
    }
    /**
     * Offers a rewarded ad before the video is made. The label reads as loading when offline or
     * when no ad is loaded yet. Showing the ad sets videoAdWatched so release() keeps the page
     * resources. With no ad available, an explanation is shown instead, and Cancel returns to the
     * completion popup.
     */
    private void showVideoAdPopup() {
        final RewardedAdManager rewardedAdManager = parentActivity.getRewardedAdManager();
        final PopupHelper popup = new PopupHelper(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.popup_make_video_ad, null);
        Button btnVideo = view.findViewById(R.id.btnVideo);
        Button btnCancel = view.findViewById(R.id.btnCancel);
        videoLoadingText = view.findViewById(R.id.txtloading);
        if (AppUtils.isNetworkConnected(activity) && rewardedAdManager.isRewardedLoaded()) {
            videoLoadingText.setText(" ");
        } else {
            videoLoadingText.setText(activity.getString(R.string.watchVideo_loading));
        }

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                if (rewardedAdManager != null && rewardedAdManager.isRewardedLoaded()) {
                    videoAdWatched = true;
                    rewardedAdManager.show();
                } else {
                    ExplainGuide dialog = new ExplainGuide(activity);
                    dialog.showTextExplain("4m", "center", activity.getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                showCompletePopup();
            }
        });

        popup.setContentView(view);
        popup.setGravity(Gravity.CENTER);
        popup.setHeightRatio(-1.0);
        popup.getPopupWindow().setOutsideTouchable(true);
        popup.getPopupWindow().setFocusable(true);
        popup.attachToLayout(R.id.rlRoot);
    }

    /**
     * Builds the completion popup. Each action closes the popup before acting, and most are
     * ignored while busy.
     */
    private void showCompletePopup() {
        final Activity act = activity;
        final PopupHelper popup = new PopupHelper(act);

        LayoutInflater inflater = act.getLayoutInflater();
        final View view = inflater.inflate(R.layout.popup_comp, null);
        LinearLayout ll1 = view.findViewById(R.id.ll1);
        Button btnInfo = view.findViewById(R.id.btnInfo);
        Button btnShareVideo = view.findViewById(R.id.btnShareVideo);
        Button btnSharePicture = view.findViewById(R.id.btnSharePicture);
        Button btnDownloadPicture = view.findViewById(R.id.btnDownloadPicture);
        Button btnReset = view.findViewById(R.id.btnReset);
        Button btnBack = view.findViewById(R.id.btnBack);
        Button btnClose = view.findViewById(R.id.btnClose);

        // Video sharing is offered only with at least three filled regions and API 16 or higher.
        if (pageModel.fillOrder != null && pageModel.fillOrder.size() >= 3 && Build.VERSION.SDK_INT >= 16) {
            ll1.setVisibility(View.VISIBLE);
        } else {
            ll1.setVisibility(View.GONE);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                activity.finish();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
            }
        });

        // -1 hides Reset, and -2 hides the info button.
        if (pageId == -1) {
            btnReset.setVisibility(View.INVISIBLE);
        }
        if (pageId != -2 && TagInfoHelper.hasTagInfo(svgName, act)) {
            btnInfo.setVisibility(View.VISIBLE);
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup.getPopupWindow().isShowing()) {
                        popup.getPopupWindow().dismiss();
                    }
                    TagInfoHelper.showTagInfo(svgName, act);
                }
            });
        } else {
            btnInfo.setVisibility(View.GONE);
        }


        //動画作成
        btnShareVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();

                }
                // The stored setting is read first, then the marker files override it. The first
                // marker is checked last, so it wins when both exist.
                Boolean isNoAds = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("isNoAds", false);
                if (MarkerFiles.hasSecondMarker()) {
                    isNoAds = false;
                }
                if (MarkerFiles.hasFirstMarker()) {
                    isNoAds = true;
                }
                File file = new File(AppUtils.getAppDataPath() + "share/" + svgName + ".mp4");
                RewardedAdManager rewardedAdManager = parentActivity.getRewardedAdManager();

                // The ad popup comes first only when ads are on, at least two figures are
                // completed, no shared video file exists yet, and the ad manager is present and
                // has not failed. Otherwise the video data is prepared on the worker behind a
                // spinner.
                if (!isNoAds && FigureCompletionStore.loadSvgCompleted().size() >= 2 && !file.exists() && rewardedAdManager != null && !rewardedAdManager.hasFailed()) {
                    showVideoAdPopup();
                } else {
                    if ((activity == null) || activity.isFinishing()) {
                        return;
                    }
                    if ((activity != null) && !activity.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("...");
                    progressDialog.show();
                    busy = true;

                    handler.removeCallbacks(saveRunnable);
                    handler.postDelayed(saveRunnable, 0);
                }
            }
        });
        btnSharePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                // The shared file name svgName_720.png matches the 720 size passed to exportPng.
                pageModel.exportPng(svgName + ".svg", 720);
                shareImage(svgName + "_720.png");
            }
        });
        btnDownloadPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                pageModel.exportPng(svgName + ".svg", 720);

                String savePath = AppUtils.getAppDataPath() + "share";
                Toast.makeText(act, act.getString(R.string.view_popup_long_click_downloaded_at,savePath), Toast.LENGTH_LONG).show();
            }
        });
        // A short press only shows a hint; resetting needs a long press.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                Toast.makeText(act, act.getString(R.string.view_popup_long_click_short_reset), Toast.LENGTH_LONG).show();
            }
        });
        // Shows the spinner and sets busy, then runs completeRunnable on the main thread 100 ms
        // later, after this click has returned.
        btnReset.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                if ((activity == null) || activity.isFinishing()) {
                    return true;
                }
                if ((activity != null) && !activity.isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(".");
                progressDialog.show();
                busy = true;
                mainHandler.removeCallbacks(completeRunnable);
                mainHandler.postDelayed(completeRunnable, 100);
                return true;
            }
        });


        popup.setContentView(view);
        popup.setGravity(Gravity.CENTER);
        popup.setHeightRatio(-1.0);
        popup.attachToLayout(R.id.rlRoot);
        popup.setTouchable(true);
    }

    /**
     * Frees the model and the thumbnail frame bitmap, and empties the color button row. A later
     * page load creates all of them again.
     */
    public void releaseResources() {
        if (pageModel != null) {
            pageModel.release();
        }
        if (perspectiveBitmap != null) {
            perspectiveBitmap.recycle();
            perspectiveBitmap = null;
        }
        LinearLayout llBtn = activity.findViewById(R.id.llBtn);
        llBtn.removeAllViews();
    }

    /**
     * Runs on the worker thread. It picks the canvas size, creates the model if it has none or no
     * bitmap, and loads the page. If there is still no bitmap, it finishes the activity. Rects,
     * paints, scales, the thumbnail and the touch threshold are set on the main thread, where busy
     * is finally cleared.
     */
    private void setupCanvasModel() {
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.argb(255, 255, 0, 255));
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        Log.i("hogehoge", "id:" + pageId + " path:" + pagePath + " name:" + svgName);
        // 空きメモリが少ない端末では小さいキャンバスにする
        long availableMemory = AssetImages.availableMemory(activity);
        int width = 1080;
        // 1080 × 1080 × 4 × 10 is 46,656,000 bytes, the size of ten 4-byte-per-pixel 1080 px
        // canvases. Less memory than that selects 720.
        if (availableMemory < width * width * 4 * 10) {
            width = 720;
        }
        canvasSize = width;
        // 横幅に合わせたスケールを計算
        ratio = baseScale * viewWidth / canvasSize;

        if (pageModel == null || pageModel.bitmap == null) {
            pageModel = new AssetImages(activity, canvasSize, ratio);
        }
        pageModel.loadSvg(svgName + ".svg");

        if (pageModel.bitmap == null) {
            activity.finish();
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout llBtn = activity.findViewById(R.id.llBtn);
                llBtn.removeAllViews();
                srcRect = new Rect(0, 0, canvasSize, canvasSize);
                dstRect = new Rect(0, 0, (int) (canvasSize * ratio), (int) (canvasSize * ratio));
                bitmapWidth = canvasSize * ratio;
                bitmapHeight = canvasSize * ratio;

                fillPaint = new Paint();
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setAntiAlias(false);
                fillPaint.setColor(Color.argb(255, 0, 0, 0));

                strokePaint = new Paint();
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(3);
                strokePaint.setAntiAlias(false);
                strokePaint.setColor(Color.argb(255, 0, 200, 0));

                // bitmapWidth equals viewWidth here (canvasSize × viewWidth / canvasSize), so
                // fitScale starts at about 1.
                fitScale = viewWidth / bitmapWidth;
                scale = fitScale;
                setTextScale(ratio);

                density = activity.getResources().getDisplayMetrics().density;
                bigSize = density * 70;
                loadPerspectiveBitmap();
                // Scales with the smaller screen side in dp, then is clamped to 10..20 px. For
                // example, 411 dp gives (51 / 240) × 5 + 10 ≈ 11, and 600 dp gives 15.
                touchThreshold = (int) ((Math.min(viewWidth, viewHeight) / density - 360f) / 240f * 5f + 10f);
                touchThreshold = Math.max(10, touchThreshold);
                touchThreshold = Math.min(20, touchThreshold);

                if ((activity != null) && !activity.isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                busy = false;
                invalidate();
            }
        });
    }

    /**
     * Sums done and total over all colors and shows "done/total(pct%)" with the percentage
     * floored; for example, 37/120 shows 30%. With a total of 0, the double division gives NaN,
     * which the int cast turns into 0%.
     */
    private void updateProgressText() {

        int done = 0;
        int total = 0;
        for (int i = 0; i < pageModel.doneCounts.size(); i++) {
            done += pageModel.doneCounts.get(i);
            total += pageModel.totals.get(i);
        }
        ((TextView) activity.findViewById(R.id.txtTotalCount)).setText(done + "/" + total + "(" + (int) Math.floor(done * 100. / total) + "%)");
        // With saving enabled, progress is written on the 50th, 100th and later actions, and only
        // when the stored file has fewer lines than fillOrder.
        if (saveFlag == true && (actionCount % 50) == 0 && 10 < actionCount) {
            if (pageModel.countProgressLines(svgName) < pageModel.fillOrder.size()) {
                pageModel.saveProgress(svgName + ".txt");
            }
        }
    }

    /**
     * Updates one color's counter and the overall progress. When that color is complete, it
     * switches to the OK style and is hidden. The device vibrates only if the counter was still
     * visible (just finished, not finished on load) and buttons are built. Then the first
     * unfinished color is selected, or completion starts if none is left.
     */
    private void refreshColorButton(int iUpdate) {
        colorTexts.get(iUpdate).setText(String.valueOf(pageModel.doneCounts.get(iUpdate)) + "/" + String.valueOf(pageModel.totals.get(iUpdate)));

        updateProgressText();

        if (pageModel.doneCounts.get(iUpdate).intValue() == pageModel.totals.get(iUpdate).intValue()) {

            colorTexts.get(iUpdate).setBackgroundColor(Color.BLACK);
            colorTexts.get(iUpdate).setTextColor(Color.WHITE);
            colorButtons.get(iUpdate).setText("OK");
            if (colorTexts.get(iUpdate).getVisibility() == View.VISIBLE && needsRefresh && vibrationEnabled == true) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300);
            }
            colorTexts.get(iUpdate).setVisibility(View.GONE);
            colorButtons.get(iUpdate).setVisibility(View.GONE);

            // While createColorButtons is still adding buttons, the list is shorter than the
            // palette. This return stops selection or completion from indexing a button that does
            // not exist yet.
            if (colorButtons.size() != pageModel.colors.size()) return;
            boolean allDone = true;
            for (int i = 0; i < pageModel.colors.size(); i++) {
                int done = pageModel.doneCounts.get(i);
                int total = pageModel.totals.get(i);
                if (done != total) {
                    selectColorButton(colorButtons.get(i));
                    allDone = false;
                    break;
                }
            }
            if (allDone) {
                onAllRegionsCompleted();
            }
        }
    }

    /**
     * A visible completion button means completion was already handled, so repeated calls do
     * nothing. Otherwise it saves the result, records the figure as completed and starts the
     * zoom-out.
     */
    private void onAllRegionsCompleted() {
        Button btnComp = activity.findViewById(R.id.btnComp);
        if (btnComp.getVisibility() == View.VISIBLE) return;
        pageModel.saveCompleted(svgName + ".svg", activity);
        Log.i("hogehoge", "ccccomp");
        btnComp.setVisibility(VISIBLE);
        activity.findViewById(R.id.togGridShowHide).setVisibility(INVISIBLE);

        FigureCompletionStore.markSvgCompleted(svgName);
        startZoomAnimation();
    }

    /**
     * The step is one thirtieth of the distance to fitScale, but always a shrink of at least 0.1
     * per tick. For example, from 4 to 1 it is -0.1, and from 10 to 1 it is -0.3.
     */
    private void startZoomAnimation() {
        if (pageModel.bitmap == null) return;
        zoomStep = (fitScale - scale) / 30f;
        zoomStep = Math.min(zoomStep, -0.1f);
        // 充分に絵が小さくなるまでrunnableを繰り返す
        mainHandler.removeCallbacks(zoomRunnable);
        mainHandler.postDelayed(zoomRunnable, 10);
    }

    /**
     * The animation is taken from the view background. It is stopped and set back to frame 0
     * before start, so it always plays from the beginning. On its last frame it hides itself and
     * opens the completion popup.
     */
    private void playFireworks() {
        final ImageView iv_fireworks = activity.findViewById(R.id.iv_fireworks);
        iv_fireworks.setVisibility(View.VISIBLE);
        iv_fireworks.setBackgroundResource(R.drawable.animation_list);
        fireworkAnimation = (AnimationDrawable) iv_fireworks.getBackground();
        fireworkAnimation.setCallback(new AnimationEndCallback(fireworkAnimation, iv_fireworks) {
            @Override
            public void onLastFrame() {
                if (fireworkAnimation.isRunning()) {
                    fireworkAnimation.stop();
                }
                iv_fireworks.setVisibility(View.INVISIBLE);
                showCompletePopup();
            }
        });
        fireworkAnimation.stop();
        fireworkAnimation.selectDrawable(0);
        fireworkAnimation.start();
        Log.i("hogehoge", "firework:start");
    }

    /**
     * Cancels saveRunnable on both handlers so only one copy runs. It then runs the video
     * preparation on the main thread 300 ms later, behind a spinner.
     */
    public void showLoadingDialog() {
        if ((activity != null) && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("....");
        progressDialog.show();
        busy = true;
        handler.removeCallbacks(saveRunnable);
        mainHandler.removeCallbacks(saveRunnable);
        mainHandler.postDelayed(saveRunnable, 300);
    }

    // 塗り状態を初期化してボタン表示を戻す
    private void resetPage() {
        pageModel.resetProgress();
        if (colorTexts == null) {
            createColorButtons();
            needsRefresh = true;
        }
        for (int i = 0; i < pageModel.colors.size(); i++) {
            colorTexts.get(i).setVisibility(View.VISIBLE);
            colorButtons.get(i).setVisibility(View.VISIBLE);
            colorTexts.get(i).setBackgroundColor(Color.WHITE);
            colorTexts.get(i).setTextColor(Color.BLACK);
            colorButtons.get(i).setText(String.valueOf(i));
            refreshColorButton(i);
        }
        refreshColorButton(0);
        activity.findViewById(R.id.btnComp).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.togGridShowHide).setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Adds one column per palette color: a count label above a numbered button. Each column is a
     * fifth of the width left beside the tool button; for example, a 1080 px view with a 180 px
     * tool button gives 180 px columns. The button height is the row height ÷ 1.3.
     */
    private void createColorButtons() {
        final LinearLayout llBtn = activity.findViewById(R.id.llBtn);

        colorButtons = new ArrayList<PushButton>();
        colorTexts = new ArrayList<TextView>();
        float sideLength = (viewWidth - activity.findViewById(R.id.btnTool).getLayoutParams().width) / 5;
        int btnWidth = (int) sideLength;
        int btnHeight = (int) (llBtn.getHeight() / 1.3);
        for (int i = 0; i < pageModel.colors.size(); i++) {
            LinearLayout ll = new LinearLayout(activity);            // Btnと進捗率を縦に入れるLinear作成

            ll.setOrientation(LinearLayout.VERTICAL);
            TextView textView = new TextView(activity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeight / 5);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setIncludeFontPadding(false);
            PushButton button = new PushButton(activity);

            if (i == selectedIndex) {
                button.setBackgroundResource(R.drawable.comp_btn_color_big);
            } else {
                button.setBackgroundResource(R.drawable.comp_btn_color_small);
            }
            // The drawable is mutated so each button's color filter does not change the drawable
            // shared with other buttons.
            button.getBackground().mutate();
            button.getBackground().setColorFilter(pageModel.colors.get(i), PorterDuff.Mode.MULTIPLY);
            if (pageModel.darkText.get(i) == true) {
                button.setTextColor(Color.WHITE);
            } else {
                button.setTextColor(Color.BLACK);
            }
            ll.addView(textView);
            ll.addView(button);
            llBtn.addView(ll);
            colorTexts.add(textView);
            colorButtons.add(button);
            textView.getLayoutParams().width = btnWidth;
            textView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            button.getLayoutParams().width = btnWidth;
            button.getLayoutParams().height = btnHeight;

            button.setText(String.valueOf(i));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeight / 2.5f);


            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) return;
                    selectColorButton(v);
                }
            });
            // Refreshed while the list is still growing, so the completion check in
            // refreshColorButton waits until the last button exists.
            refreshColorButton(i);
        }

        Button btnTool = activity.findViewById(R.id.btnTool);
        btnTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                jumpToRegion(v);
                Log.i("hogehoge", ":" + String.format("java t(MB) allnow:%.1f used:%.1f free:%.1f all:%.1f", Runtime.getRuntime().totalMemory() / 1000000.0, (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000000.0, Runtime.getRuntime().freeMemory() / 1000000.0, Runtime.getRuntime().maxMemory() / 1000000.0));
                // A tap on the tool button jumps to a region of the selected color. A long press
                // starts auto-fill, but only when the first marker file exists.
                System.gc();

            }
        });
        btnTool.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (busy) return true;
                if (MarkerFiles.hasFirstMarker()) {
                    scheduleFillSort(v);
                }
                return true;
            }
        });
    }

    // 未塗り領域を上から順に並べて自動で塗る
    private void scheduleFillSort(View v) {
        Button btnComp = activity.findViewById(R.id.btnComp);
        refreshColorButton(0);
        if (btnComp.getVisibility() == View.VISIBLE) return;

        if (sortedPixels == null) {
            pendingFireworks = true;
            sortedPixels = new ArrayList<int[]>();
            for (int i = 0; i < pageModel.filled.length; i++) {
                if (pageModel.filled[i] == true || pageModel.skipped[i] == true) continue;
                float x = pageModel.positions[i * 3];
                float y = pageModel.positions[i * 3 + 1];
                // The sort keys are grid cells on a 10x10 grid over the canvas, so filling
                // proceeds row band by row band, then left to right. For example, with canvasSize
                // 1080, y = 540 falls in row 5.
                int[] pixel = {(int) (x * 10 / pageModel.canvasSize), (int) (y * 10 / pageModel.canvasSize), i};
                sortedPixels.add(pixel);
            }
            // Orders by row cell, then column cell. Collections.sort is stable, so regions in the
            // same cell keep their index order.
            Collections.sort(sortedPixels, new Comparator<int[]>() {
                @Override
                public int compare(int[] lhs, int[] rhs) {
                    if (lhs[1] < rhs[1]) return -1;
                    if (lhs[1] > rhs[1]) return 1;
                    if (lhs[0] < rhs[0]) return -1;
                    if (lhs[0] > rhs[0]) return 1;
                    return 0;
                }
            });
        }
        mainHandler.removeCallbacks(fillRunnable);
        mainHandler.postDelayed(fillRunnable, 100);

    }

    /**
     * Enlarges the chosen button and shrinks the others. setBackgroundResource replaces the
     * drawable, so each button's color filter is applied again. With the grid on, the new color's
     * pattern is highlighted.
     */
    private void selectColorButton(View view) {
        if (busy) return;
        for (int i = 0; i < pageModel.colors.size(); i++) {
            if (colorButtons.get(i) == view) {
                if (view.equals("OK")) {
                    continue;
                }
                colorButtons.get(i).setBackgroundResource(R.drawable.comp_btn_color_big);
                selectedIndex = i;
                if (gridVisible == true) {
                    Log.i("hogehoge", "ppppattern:" + i);
                    pageModel.highlightColor(i);
                }
            } else {
                colorButtons.get(i).setBackgroundResource(R.drawable.comp_btn_color_small);
            }
            colorButtons.get(i).getBackground().mutate();
            colorButtons.get(i).getBackground().setColorFilter(pageModel.colors.get(i), PorterDuff.Mode.MULTIPLY);
        }
        invalidate();
    }

    // 選択中の色の未塗り領域へ表示を移動する
    private void jumpToRegion(View view) {
        if (busy) return;
        if (pageModel.bitmap == null) return;
        int color = pageModel.colors.get(selectedIndex);
        for (int i = 0; i < pageModel.pixelColor.length; i++) {
            if (pageModel.filled[i] != false || pageModel.skipped[i] != false) {
                continue;
            }
            if (color != pageModel.pixelColor[i]) {
                continue;
            }
            float x = pageModel.positions[i * 3];
            float y = pageModel.positions[i * 3 + 1];
            focusX = 0;
            focusY = 0;
            offsetX = -x * scale + viewWidth / 2;
            offsetY = -y * scale + viewHeight / 2;
            panX = 0f;
            panY = 0f;
            translateX = offsetX;
            translateY = offsetY;
            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
            lastScale = scale;
            invalidate();
            return;
        }
    }

    /**
     * Lays out the thumbnail. For example, density 2 gives padding 10 and bigSize 140, so the
     * frame is drawn at (10,10)-(150,150). With inset 4 and margin 10, the page is drawn at
     * (14,14)-(140,140).
     */
    private void loadPerspectiveBitmap() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Without density scaling the overlay keeps its pixel size, so magnifierSrc matches the
        // bitmap.
        opts.inScaled = false; // opt out of density scaling
        perspectiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_perspective, opts);
        magnifierSrc = new Rect(0, 0, perspectiveBitmap.getWidth(), perspectiveBitmap.getHeight());

        float padding = density * 5;
        int start = (int) padding;
        magnifierDst = new Rect(start, start, (int) (bigSize + padding), (int) (bigSize + padding));

        float inset = 0.4f * padding;
        float margin = inset * 2.5f;
        int areaStart = (int) (padding + inset);
        magnifierArea = new Rect(areaStart, areaStart, (int) (bigSize + padding - margin), (int) (padding + bigSize - margin));
    }
    /**
     * Only a starting size: onDraw sets each label's size itself. Center alignment puts the
     * label's middle on the region's x position.
     */
    private void setTextScale(float ratio) {
        fillPaint.setTextSize(ratio * 0.5f);

        fillPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * y is the text baseline, not its center.
     */
    private void drawLabel(Canvas canvas, int x, int y, String value) {
        canvas.drawText(value, x, y, fillPaint);
    }

    /**
     * Back finishes the activity unless busy; both paths return false.
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                if (busy) return false;
                activity.finish();
                return false;
        }
        return super.onKeyDown(code, e);
    }

    /**
     * Copies the hashtag text to the clipboard and shares it. If the PNG exists, API 24+ shares a
     * FileProvider content URI with read permission and starts the intent directly, without a
     * chooser. Older versions attach a file URI, and a missing file falls back to text only.
     */
    private void shareImage(String sharePngFileName) {
        String appName = activity.getString(R.string.app_name);
        String text = AppUtils.buildShareHashtags(activity) + "\nhttps://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog";
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
        builder.setChooserTitle(activity.getString(R.string.setting_share) + ":" + activity.getString(R.string.app_name));
        builder.setSubject(appName);
        builder.setText(text);
        (new ClipboardHelper(activity)).copyText(null, text);
        File shareFile = new File(AppUtils.getAppDataPath() + "share/" + sharePngFileName);
        if (shareFile.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri fileUri = FileProvider.getUriForFile(activity, "com.galratix.ColorNo33_dog.fileprovider", shareFile);
                builder.setStream(fileUri);
                builder.setType("image/png");
                Intent intent = builder.getIntent();
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                return;
            } else {
                Uri uri = Uri.fromFile(shareFile);
                builder.setStream(uri);
                builder.setType("image/png");
            }
        } else {
            builder.setType("text/plain");
        }
        builder.startChooser();
    }
}
