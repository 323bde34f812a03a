/*
 * Turns a photo into a square pixel image with a small palette. Before a result exists, it shows
 * the source bitmap under a fixed square frame that the user pans and pinch-zooms. Each render
 * crops what lies in the frame, scales it to gridSize cells and quantizes it, then layers on
 * merges, an outline, a transparent background, recolors and noise-cleaning overrides. Renders and
 * cleaning run as Runnables on a worker HandlerThread and post view updates back through
 * mainHandler; the busy flag turns away new requests until a task ends. Palette edits live in two
 * maps with a bounded undo history, and results are written through BitmapStore from a name dialog
 * or from a batch list read from the app's assets.
 */
package com.galratix.ColorNo33_dog.galratixCameraFolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.marker.MarkerFiles;
import com.galratix.ColorNo33_dog.galratixPushButton.PushButton;
import com.galratix.ColorNo33_dog.popup.PopupHelper;
import com.galratix.ColorNo33_dog.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The fields are shared without locks between the main thread (touch, buttons, drawing) and the
 * worker thread that runs processTask and cleanTask. Ordering between the two comes from the busy
 * flag, which most input handlers check, and from UI work being posted through mainHandler.
 */
public class Zoom_preview extends View {
    /**
     * Values held in touchMode. After the gesture detector runs, onTouchEvent redraws only in
     * MODE_ZOOM, or in MODE_DRAG once the finger has actually moved.
     */
    private static int MODE_IDLE = 0;
    private static int MODE_DRAG = 1;
    private static int MODE_ZOOM = 2;
    private Activity activity;
    private Paint outlinePaint;
    /**
     * Multiplier in updateFitScale: fitScale = fitFactor × shorter view side / shorter bitmap
     * side. Example: view 1080×1920 and bitmap 4000×3000 give fitScale = 3 × 1080 / 3000 = 1.08,
     * so scaledWidth = 4320 and scaledHeight = 3240.
     */
    private float fitFactor = 3.0f;
    /**
     * minZoom and maxZoom are multiples of baseScale. ScaleListener and onDraw both clamp to them.
     * With baseScale 1/3, zoomScale stays between 0.333 and 10.
     */
    private float minZoom = 1.0f;
    private float maxZoom = 30.0f;
    /**
     * True shows the result in grayscale and skips building the palette list in processTask. False
     * shows colors, with one palette button per colorList entry. updateToolbarVisibility takes
     * this value as its crop-mode flag.
     */
    private boolean meshMode = true;
    /**
     * When set, processTask paints the flood-mask cells transparent or black after quantizing and
     * merging. Both are cleared by resetEditing, so a new crop, grid size or rotation turns them
     * off.
     */
    private boolean backgroundOn = false, outlineOn = false;
    private Paint bitmapPaint;
    /**
     * While true, processTask and both save paths replay pixelOverrides onto the fresh render. The
     * cleaning runs set it, and clearPixelOverrides(true) clears it.
     */
    private boolean cleanPending = false;
    private HandlerThread workerThread;
    /**
     * False means updateFitScale measures originalBitmap and onDraw shows it with the crop frame
     * and pan/zoom. True means workingBitmap is measured and drawn at baseScale with no frame.
     */
    private boolean showingResult = false;
    /**
     * Written by updateFitScale for whichever bitmap showingResult selects. cropToGrid reads
     * scaledWidth and scaledHeight as the original's size, so every render sets showingResult
     * false and calls updateFitScale before cropping.
     */
    private float fitScale = 0;
    private float scaledWidth = 0, scaledHeight = 0;
    /**
     * Source and destination rectangles for drawBitmap. The destination is the bitmap size times
     * fitScale in canvas units before the zoom transform.
     */
    private Rect resultSrcRect = null, resultDstRect = null;
    private Rect originalSrcRect = null, originalDstRect = null;
    /**
     * baseScale makes the shorter scaled side equal the view's shorter side: 1080 / min(4320,
     * 3240) = 1/3 in the example above. zoomScale is the live pinch scale. lastZoomScale is the
     * scale of the frame last drawn, and cropToGrid reads it.
     */
    private float baseScale = 1.0f, zoomScale = 1.0f, lastZoomScale = 1.0f;
    /**
     * touchOffset is the finger position minus the pan at ACTION_DOWN, so the pan follows the
     * finger without jumping. panX and panY are the unclamped pan that onDraw then bounds.
     */
    private float touchOffsetX = 0, touchOffsetY = 0;
    private float panX = 0, panY = 0;
    private int touchMode;
    private boolean moved = false;
    /**
     * Pan value when the gesture started. moveDistance is measured from here, and any non-zero
     * distance counts as a move.
     */
    private float gestureStartX = 0, gestureStartY = 0;
    private double moveDistance = 0.0;
    private boolean multiTouch = false;
    /**
     * Midpoint of the first two pointers, taken when the second finger lands. onDraw keeps the
     * image point under it fixed while zooming.
     */
    private float pinchCenterX = 0, pinchCenterY = 0;
    /**
     * Output of the last render or crop, gridSize × gridSize. Most steps replace it with a new
     * bitmap, while replaceColors, the mask steps and the override step write into it in place.
     */
    private Bitmap workingBitmap = null;
    private Bitmap originalBitmap = null;
    /**
     * Cells that cleaning and findDarkestColor skip, gridSize on each side. cleanNoise indexes it
     * as [x][y].
     */
    boolean[][] coloredMask = null;
    /**
     * Built on the thread that constructs the view, so until initRendering swaps in a handler on
     * workerThread, posted jobs run on that thread's looper.
     */
    private Handler workHandler = new Handler();
    /**
     * Neighbourhood used when cleanNoise floods a region: 8 lets diagonals join, any other value
     * keeps four sides only.
     */
    private int colorLumpDirs = 4;
    /**
     * Neighbourhood used when a region is split into same-color lumps, with the same 8-or-4 rule
     * as colorLumpDirs.
     */
    private int monoLumpDirs = 4;
    /**
     * -1 sends a noise lump to the region's most common color. 4 or 8 sends it to the color most
     * often seen around the lump, counted over 4 or 8 neighbours.
     */
    private int noiseTargetMode = -1;
    /**
     * In denoise mode, a lump with fewer cells than this is always noise. Larger lumps can still
     * be noise when their neighbours are mixed.
     */
    private int smallNoiseSize = 10;
    /**
     * The sign picks the cleanNoise mode: positive removes lumps of the noise color up to this
     * many cells, while zero or negative runs denoise. Handlers store the magnitude as a negative
     * number, so the popup can still show the last choice.
     */
    private int removeDotsSize = -1;
    /**
     * When positive, cleanNoise fills whole regions that avoid the noise color and have at most
     * this many cells. Negative values keep their magnitude for the popup, as removeDotsSize does.
     */
    private int removeHolesSize = -1;
    /**
     * Chooses floodBorder's rule. When false, the flood passes cells equal to the top-left corner
     * color. When true, it passes every cell that is not the darkest color.
     */
    private boolean bgLongPressed = false;
    /**
     * When true, cleaning treats the selected palette entry, as shown after recoloring, as the
     * noise color instead of the darkest color in the image.
     */
    private boolean useLastClickedColor = false;
    /**
     * Kept in 0..270 by rotateImage. The bitmap itself turns a fixed 90 degrees per tap.
     */
    private int rotationDegrees = 0;
    /**
     * Width and height in cells of every render. cropToGrid scales the crop to this size with
     * nearest-neighbour sampling.
     */
    private int gridSize = 240;
    /**
     * Palette size handed to ColorQuantizer on each render.
     */
    private int colorCount = 3;
    /**
     * Indices into colorList ticked in the multi-choice dialog. When non-empty and
     * useLastClickedColor is set, cleanTask runs one cleaning pass per ticked index.
     */
    HashSet<Integer> selectedIndices = new HashSet<Integer>();//チェックされたアイテム
    /**
     * Chosen in the clean popup and read by cleanTask. cleanWithOutline runs runSimpleClean.
     * cleanMode 1 runs the per-color dot pass, and cleanMode 2 adds the hole and second dot
     * passes. cleanTask resets both after use.
     */
    private boolean cleanWithOutline = false;
    private int cleanMode = 0;
    /**
     * gridSize at the last cleanNoise call. startCleanTask drops the overrides when it differs,
     * because override keys are cell coordinates of that grid.
     */
    private int cachedGridSize = 100;
    /**
     * Runs on the worker thread. Branches are checked in order: simple clean, multi-pass clean,
     * per-ticked-color clean, then a plain clean with the current popup settings. Afterwards it
     * clears busy and either continues the batch or posts a full re-render, which replays the
     * overrides because cleanPending is set.
     */
    private Runnable cleanTask = new Runnable() {
        @Override
        public void run() {

            if (cleanWithOutline) {
                runSimpleClean();
                cleanWithOutline = false;
                cleanMode = 0;
            } else if (cleanMode != 0) {
                runMultiPassClean();
                cleanWithOutline = false;
                cleanMode = 0;
            } else if (useLastClickedColor && selectedIndices != null && selectedIndices.size() > 0) {
                // Each ticked color becomes the noise color in turn. Its overrides are written
                // into workingBitmap before the next pass, so later colors see the earlier
                // changes.
                for (int i = 0; i < colorList.size(); i++) {
                    if (selectedIndices.contains(i) == true) {
                        selectedColorIndex = i;
                        cleanNoise(workingBitmap);
                        applyPixelOverrides(workingBitmap);
                    }
                }
            } else {
                cleanNoise(workingBitmap);
            }
            // Cleared before posting, so the startProcessTask posted below passes its busy guard.
            busy = false;
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            needsButtonRebuild = true;
            needsInvalidate = true;
            // Goes back into the batch only when the list is loaded, MarkerFiles.hasFirstMarker()
            // holds and autoModeEnabled is false. Otherwise the cleaned state is re-rendered
            // normally.
            if (autoConvertLines != null && MarkerFiles.hasFirstMarker() && autoModeEnabled == false) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runAutoConvert();
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startProcessTask();
                    }
                });
            }
        }
    };
    /**
     * gridSize used by the last floodBorder. resetEditing sets it to -1, so the next outline or
     * background request floods again.
     */
    private int analyzedGridSize = 100;
    /**
     * Cleaning results keyed "x_y" with the replacement ARGB color. They stay outside the render
     * pipeline and are replayed on each render while cleanPending is set.
     */
    private HashMap<String, Integer> pixelOverrides = null;
    /**
     * Every cell the border flood queued, whether it passed or not. buildColorList leaves these
     * cells out whenever the set is non-empty.
     */
    private HashSet<String> floodVisited = null;
    /**
     * Serves as both the flood queue, read by index while it grows, and the record of visit order.
     * An empty queue tells prepareOutline and prepareBackground to flood again.
     */
    private ArrayList<int[]> floodQueue = null;
    /**
     * transparentPixels holds the cells the flood passed. foregroundPixels holds the cells it
     * reached and stopped at, which form a one-cell ring just inside the background.
     */
    private ArrayList<int[]> transparentPixels = null;
    private ArrayList<int[]> foregroundPixels = null;
    private ProgressDialog progressDialog;
    /**
     * Source of the photo. showSaveDialog uses its display name to prefill the file name when
     * MarkerFiles.hasFirstMarker() holds.
     */
    public Uri imageUri = null;
    /**
     * Bound to the main looper because the view is built there. Worker code posts every view
     * change through it.
     */
    private Handler mainHandler = new Handler();
    /**
     * Set by startProcessTask and startCleanTask, cleared when the task or its main-thread
     * callback ends. While set, touches are swallowed and most buttons do nothing.
     */
    private boolean busy = false;
    /**
     * Requests collected before a render, acted on once in processTask's main-thread callback and
     * then reset. needsHistoryPush makes an edit land in the undo history only after its render
     * finishes.
     */
    private boolean needsButtonRebuild = false;
    private boolean needsInvalidate = false;
    private boolean needsHistoryPush = false;
    /**
     * Full render pipeline on the worker thread. The order matters. Crop and scale come before
     * quantizing. Merges come before outline and background, which must see merged colors. The
     * color list is built before the recoloredColors replacement, so its entries stay the
     * original quantized colors used as map keys. Overrides come last, then the grayscale
     * conversion for mesh mode.
     */
    private Runnable processTask = new Runnable() {
        // Runs on the worker thread. The closing callback runs on the main thread, where the views
        // are touched.
        @Override
        public void run() {
            // Measuring the original first gives cropToGrid the scaledWidth and scaledHeight it
            // divides by.
            showingResult = false;
            updateFitScale();
            cropToGrid(originalBitmap);
            quantizeColors(workingBitmap);
            if (mergedColors != null && !mergedColors.isEmpty()) {
                replaceColors(workingBitmap, mergedColors);
            }
            // These steps run after the merge so the outline and background test merged colors.
            // They run before buildColorList so the palette sees the outline and the transparency.
            if (outlineOn) {
                prepareOutline(workingBitmap);
                applyBlackOutline(workingBitmap);
            }
            if (backgroundOn) {
                prepareBackground(workingBitmap);
                applyTransparentBg(workingBitmap);
            }
            if (!meshMode) {
                buildColorList(workingBitmap);
            }
            if (recoloredColors != null && !recoloredColors.isEmpty()) {
                replaceColors(workingBitmap, recoloredColors);
            }
            if (cleanPending) {
                applyPixelOverrides(workingBitmap);
            }
            if (meshMode) {
                workingBitmap = toGrayscale(workingBitmap);
            }
            // Re-measuring for the gridSize result moves fitScale and the result rectangles to the
            // new bitmap before the redraw.
            showingResult = true;
            updateFitScale();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                    activity.findViewById(R.id.togModeColorMesh).setVisibility(VISIBLE);
                    if (meshMode) {
                        activity.findViewById(R.id.togModeMeshMask).setVisibility(VISIBLE);
                    } else {
                        activity.findViewById(R.id.togModeMeshMask).setVisibility(INVISIBLE);
                    }
                    // Buttons are rebuilt here, on the main thread, because rebuildColorButtons
                    // reads colorList and adds views.
                    if (needsButtonRebuild) rebuildColorButtons();
                    if (needsInvalidate) invalidate();
                    if (needsHistoryPush) pushHistory();
                    busy = false;
                    needsButtonRebuild = false;
                    needsInvalidate = false;
                    needsHistoryPush = false;
                    if (activity != null && !activity.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    // Set by runAutoConvert, so a batch item moves from its first render straight
                    // into cleaning without a tap.
                    if (autoRunPending) {
                        autoRunPending = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startCleanTask();
                            }
                        });
                    }
                }
            });
        }
    };
    /**
     * Pan after onDraw has clamped it. It is used both for the canvas translation and by
     * cropToGrid to find which bitmap area lies under the frame.
     */
    private float boundedOffsetX = 0, boundedOffsetY = 0;
    /**
     * Zoom when the finger went down. A different value at ACTION_UP means a pinch changed the
     * crop.
     */
    private float scaleAtDown = 0;
    Long gestureStartTime;
    /**
     * Translation computed in onDraw so the point under the pinch centre stays put while zoomScale
     * changes.
     */
    float translateX = 0;
    float translateY = 0;
    /**
     * Space left around the image when it is smaller than the view, used as a bound when clamping
     * the pan.
     */
    float paddingLeft = 0;
    float paddingTop = 0;
    float density;
    float minTouchSize;
    boolean layerTypeSet = false;
    float viewWidth, viewHeight;
    /**
     * Kept parallel to colorList: button i stands for colorList entry i, and click handlers find
     * the index by comparing the view with each button.
     */
    ArrayList<PushButton> colorButtons;
    /**
     * Distinct visible colors of the render after merging, in row-major order and before
     * recoloring, so the entries stay the keys of recoloredColors. colorIndexMap maps a color to
     * its index, and colorIsDark marks entries with luma under 127.
     */
    ArrayList<Integer> colorList = null;
    HashMap<Integer, Integer> colorIndexMap = null;
    ArrayList<Boolean> colorIsDark = null;
    /**
     * Palette entry being edited. UI handlers and the cleaning passes on the worker thread both
     * write it.
     */
    private int selectedColorIndex = 0;
    /**
     * recoloredColors maps an original palette color to the user's chosen color, which can be
     * fully transparent. mergedColors maps an original color to another original color and is
     * applied right after quantizing.
     */
    HashMap<Integer, Integer> recoloredColors = new HashMap<Integer, Integer>();
    HashMap<Integer, Integer> mergedColors = new HashMap<Integer, Integer>();
    /**
     * Parallel snapshots of the two maps. historyIndex counts the entries up to the current state,
     * so entry historyIndex − 1 is what is shown. updateHistoryButtons seeds an empty first entry.
     */
    private List<HashMap<Integer, Integer>> colorMapHistory = new ArrayList<HashMap<Integer, Integer>>();
    private List<HashMap<Integer, Integer>> mergeMapHistory = new ArrayList<HashMap<Integer, Integer>>();
    private int historyIndex = 0;
    /**
     * Set to -1 before the picker opens and replaced by the picker's listener. applyPickedColor
     * writes whatever value it holds.
     */
    private int pickedColor;
    private ScaleGestureDetector scaleDetector;
    /**
     * Non-empty lines of the batch asset. Each line is split on single spaces into grid size,
     * color count, a mode token where "auto_long" selects cleanMode 2, and a source path.
     * autoConvertIndex points at the line being processed.
     */
    private ArrayList<String> autoConvertLines = null;
    private int autoConvertIndex = 0;
    private boolean autoRunPending = false;
    private boolean autoModeEnabled = true;

    /**
     * The context must be an Activity, since bindActivity casts it. Many methods later look up the
     * activity's views by id.
     */
    public Zoom_preview(Context context) {
        super(context);
        bindActivity(context);
    }

    public Zoom_preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindActivity(context);
    }

    /**
     * Returns the framed area scaled to gridSize and converted to grayscale, with no quantizing.
     * viewWidth, viewHeight and lastZoomScale must already be set by a draw.
     */
    public Bitmap getBmpArt() {
        showingResult = false;
        updateFitScale();
        cropToGrid(originalBitmap);
        workingBitmap = toGrayscale(workingBitmap);
        return workingBitmap;
    }

    /**
     * The -1 sentinels make the next outline or background request flood again and make the next
     * clean discard its overrides. Called whenever crop, grid or rotation changes, so the cleaning
     * overrides, which belong to the old cells, are dropped too.
     */
    public void resetEditing() {
        analyzedGridSize = -1;
        cachedGridSize = -1;
        backgroundOn = false;
        outlineOn = false;
        coloredMask = null;
        // Passing true also clears cleanPending, so renders stop replaying overrides. The cast
        // below requires the host to be CameraFolderActivity.
        clearPixelOverrides(true);
        ((CameraFolderActivity) activity).resetMask();
    }

    /**
     * A new source always starts in crop mode. The mode toggles and the clean, outline and
     * background buttons stay hidden until processTask's callback shows the toggles.
     */
    public void setBmpArt_org(Bitmap b) {
        originalBitmap = b;
        meshMode = true;
        updateToolbarVisibility(meshMode);
        activity.findViewById(R.id.togModeColorMesh).setVisibility(INVISIBLE);
        activity.findViewById(R.id.togModeMeshMask).setVisibility(INVISIBLE);
        activity.findViewById(R.id.tog_outline).setVisibility(INVISIBLE);
        activity.findViewById(R.id.tog_backgroud).setVisibility(INVISIBLE);
        activity.findViewById(R.id.btn_clean).setVisibility(INVISIBLE);
    }

    /**
     * Copies a gridSize × gridSize block, so the argument must be at least that large in both
     * dimensions. Nothing changes while no source bitmap is set, and the previous mask, if any,
     * stays.
     */
    public void setArrIsColored(boolean[][] arrIsColored) {
        if (originalBitmap != null && arrIsColored != null) {
            coloredMask = new boolean[gridSize][gridSize];
            for (int x = 0; x < gridSize; x++) {
                for (int y = 0; y < gridSize; y++) {
                    coloredMask[y][x] = arrIsColored[y][x];
                }
            }
        }
    }

    /**
     * Crop (mesh) mode shows tl1 and hides the palette strip and history controls; color mode does
     * the reverse. The outline and background toggles are shown only when the source's four
     * corners share one color, and are otherwise left as they were.
     */
    private void updateToolbarVisibility(boolean isCropMode) {
        activity.findViewById(R.id.btn_ok).setVisibility(VISIBLE);
        activity.findViewById(R.id.btn_rotate).setVisibility(VISIBLE);
        activity.findViewById(R.id.togModeColorMesh).setVisibility(VISIBLE);
        activity.findViewById(R.id.togModeMeshMask).setVisibility(VISIBLE);
        if (isCropMode) {
            activity.findViewById(R.id.tl1).setVisibility(VISIBLE);
            activity.findViewById(R.id.hscroll).setVisibility(INVISIBLE);
            activity.findViewById(R.id.btn_reset).setVisibility(INVISIBLE);
            activity.findViewById(R.id.btn_undo).setVisibility(INVISIBLE);
            activity.findViewById(R.id.btn_redo).setVisibility(INVISIBLE);
            activity.findViewById(R.id.txtInfo).setVisibility(INVISIBLE);
            activity.findViewById(R.id.txtHistoryCount).setVisibility(INVISIBLE);
            activity.findViewById(R.id.txtButtonCount).setVisibility(INVISIBLE);
            activity.findViewById(R.id.tog_outline).setVisibility(INVISIBLE);
            activity.findViewById(R.id.tog_backgroud).setVisibility(INVISIBLE);
            activity.findViewById(R.id.btn_clean).setVisibility(INVISIBLE);
        } else {
            activity.findViewById(R.id.tl1).setVisibility(INVISIBLE);
            activity.findViewById(R.id.hscroll).setVisibility(VISIBLE);
            activity.findViewById(R.id.btn_reset).setVisibility(VISIBLE);
            activity.findViewById(R.id.btn_undo).setVisibility(VISIBLE);
            activity.findViewById(R.id.btn_redo).setVisibility(VISIBLE);
            activity.findViewById(R.id.txtInfo).setVisibility(VISIBLE);
            activity.findViewById(R.id.txtHistoryCount).setVisibility(VISIBLE);
            activity.findViewById(R.id.txtButtonCount).setVisibility(VISIBLE);
            if (hasUniformBorder(originalBitmap)) {
                activity.findViewById(R.id.tog_outline).setVisibility(VISIBLE);
                activity.findViewById(R.id.tog_backgroud).setVisibility(VISIBLE);
            }
            activity.findViewById(R.id.btn_clean).setVisibility(VISIBLE);
        }
    }

    /**
     * Used by onDraw while there is no source bitmap.
     */
    private void hideToolbar() {
        activity.findViewById(R.id.btn_ok).setVisibility(INVISIBLE);
        activity.findViewById(R.id.btn_rotate).setVisibility(INVISIBLE);
        activity.findViewById(R.id.togModeColorMesh).setVisibility(INVISIBLE);
        activity.findViewById(R.id.togModeMeshMask).setVisibility(INVISIBLE);
        activity.findViewById(R.id.tl1).setVisibility(INVISIBLE);
        activity.findViewById(R.id.hscroll).setVisibility(INVISIBLE);
        activity.findViewById(R.id.btn_reset).setVisibility(INVISIBLE);
        activity.findViewById(R.id.btn_undo).setVisibility(INVISIBLE);
        activity.findViewById(R.id.btn_redo).setVisibility(INVISIBLE);
        activity.findViewById(R.id.txtInfo).setVisibility(INVISIBLE);
        activity.findViewById(R.id.txtHistoryCount).setVisibility(INVISIBLE);
        activity.findViewById(R.id.txtButtonCount).setVisibility(INVISIBLE);
        activity.findViewById(R.id.tog_outline).setVisibility(INVISIBLE);
        activity.findViewById(R.id.tog_backgroud).setVisibility(INVISIBLE);
        activity.findViewById(R.id.btn_clean).setVisibility(INVISIBLE);
    }

    /**
     * Drops queued jobs. When the screen is finishing or being remade, the quit is queued behind a
     * running job so the task finishes before the thread stops; a mere pause keeps the thread for
     * the jobs after the resume.
     */
    public void stopWorker() {
        // removeCallbacks drops only jobs not yet started. A task already running on the worker
        // continues.
        workHandler.removeCallbacks(processTask);
        workHandler.removeCallbacks(cleanTask);
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        if (workHandler != null) {
            // The quit is posted rather than called directly, so it runs after any job already
            // running on the worker.
            if (workerThread != null && (activity.isFinishing() || activity.isChangingConfigurations())) {
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        workerThread.quit();
                        workerThread = null;
                    }
                });
            }
        }
        busy = false;
    }

    /**
     * Needs viewWidth, viewHeight and originalBitmap, so it is first called from onDraw. Also
     * called again by runAutoConvert, which starts a new worker thread each time and quits the
     * previous one.
     */
    private void initRendering() {
        // quitSafely lets jobs already due on the old looper run before it stops.
        if (workerThread != null) workerThread.quitSafely();
        workerThread = new HandlerThread("other");
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper());
        // Filtering is off so the small result is enlarged with hard cell edges instead of being
        // blurred.
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.argb(255, 255, 0, 255));
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(false);
        showingResult = false;
        updateFitScale();
        // For the 1080×1920 view example: min(1080, 1920) / min(4320, 3240) = 1/3, so the image's
        // shorter side exactly spans the view's shorter side at the start.
        baseScale = Math.min(viewWidth, viewHeight) / Math.min(scaledWidth, scaledHeight);
        zoomScale = baseScale;
        density = getResources().getDisplayMetrics().density;
        // Seventy density-independent pixels converted to pixels. onDraw sets this to zero each
        // frame before using it as a bound.
        minTouchSize = 70f * density;
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.argb(255, 255, 0, 255));
        outlinePaint.setAntiAlias(false);
        outlinePaint.setStyle(Paint.Style.STROKE);
        bindButtons();
    }

    /**
     * Callable from either thread. The OK button change is posted to the main thread, while the
     * size math runs in place and needs the bitmap chosen by showingResult to be non-null.
     */
    private void updateFitScale() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!showingResult) {
                    activity.findViewById(R.id.btn_ok).setVisibility(INVISIBLE);
                } else {
                    activity.findViewById(R.id.btn_ok).setVisibility(VISIBLE);
                }
            }
        });
        // Example for a 240-cell result in the 1080×1920 view: fitScale = 3 × 1080 / 240 = 13.5,
        // so resultDstRect is 3240×3240.
        int w, h;
        if (!showingResult) {
            w = originalBitmap.getWidth();
            h = originalBitmap.getHeight();
        } else {
            w = workingBitmap.getWidth();
            h = workingBitmap.getHeight();
        }
        if (viewWidth < viewHeight) {
            if (w < h) {
                fitScale = fitFactor * viewWidth / (float) w;
            } else {
                fitScale = fitFactor * viewWidth / (float) h;
            }
        } else {
            if (w < h) {
                fitScale = fitFactor * viewHeight / (float) w;
            } else {
                fitScale = fitFactor * viewHeight / (float) h;
            }
        }
        if (!showingResult) {
            originalSrcRect = new Rect(0, 0, w, h);
            originalDstRect = new Rect(0, 0, (int) (w * fitScale), (int) (h * fitScale));
        } else {
            resultSrcRect = new Rect(0, 0, w, h);
            resultDstRect = new Rect(0, 0, (int) (w * fitScale), (int) (h * fitScale));
        }
        scaledWidth = w * fitScale;
        scaledHeight = h * fitScale;
    }

    /**
     * Also creates the pinch detector, which onTouchEvent feeds with every event.
     */
    private void bindActivity(Context context) {
        activity = (Activity) context;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each pinch step multiplies the zoom and clamps it. Example with baseScale 1/3: 9.9 ×
            // 1.1 = 10.89 becomes 10, the 30 × baseScale ceiling.
            gestureStartTime = System.nanoTime();
            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(minZoom * baseScale, Math.min(zoomScale, maxZoom * baseScale));

            invalidate();
            return true;

        }

    }

    /**
     * Wires the activity's fixed controls. It is called once from initRendering on the first draw
     * and again from every batch step.
     */
    private void bindButtons() {
        ((Button) activity.findViewById(R.id.btn_ok))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (busy) return;
                        // OK either advances the batch or opens the save dialog, which re-renders
                        // and writes the result.
                        if (autoConvertLines != null&&MarkerFiles.hasFirstMarker()&&autoModeEnabled==true) {
                            runAutoConvert();
                        } else {
                            showSaveDialog();
                        }
                    }
                });

        ((ToggleButton) activity.findViewById(R.id.tog_outline))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The toggle has already flipped its checked state, so flipping it back
                        // keeps it matching the unchanged flags while a task runs.
                        if (busy) {
                            ((ToggleButton) v).toggle();
                            return;
                        }
                        if (((ToggleButton) v).isChecked()) {
                            outlineOn = true;
                            // The masks are built here from the bitmap on screen. processTask's
                            // own prepareOutline then reuses them, because the queue is no longer
                            // empty.
                            prepareOutline(workingBitmap);
                        } else {
                            outlineOn = false;
                        }
                        needsButtonRebuild = true;
                        needsInvalidate = true;
                        startProcessTask();
                    }
                });

        ((ToggleButton) activity.findViewById(R.id.tog_backgroud))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (busy) {
                            ((ToggleButton) v).toggle();
                            return;
                        }
                        ToggleButton b = (ToggleButton) v;
                        // Switching between click and long press resets the masks, so the next
                        // flood uses the other rule: corner color on click, darkest color on long
                        // press.
                        if (bgLongPressed) {
                            resetMasks();
                        }
                        bgLongPressed = false;
                        if (b.isChecked()) {
                            backgroundOn = true;
                            prepareBackground(workingBitmap);
                        } else {
                            backgroundOn = false;
                        }
                        needsButtonRebuild = true;
                        needsInvalidate = true;
                        startProcessTask();
                    }
                });

        ((ToggleButton) activity.findViewById(R.id.tog_backgroud))
                .setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        if (busy) {
                            ((ToggleButton) v).toggle();
                            return true;
                        }
                        ToggleButton b = (ToggleButton) v;
                        // A consumed long press does not flip a toggle, so it is flipped here by
                        // hand.
                        b.toggle();
                        if (!bgLongPressed) {
                            resetMasks();
                        }
                        bgLongPressed = true;
                        if (b.isChecked()) {
                            backgroundOn = true;
                            prepareBackground(workingBitmap);
                        } else {
                            backgroundOn = false;
                        }
                        needsButtonRebuild = true;
                        needsInvalidate = true;
                        startProcessTask();
                        return true;
                    }
                });

        ((Button) activity.findViewById(R.id.btn_clean))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final PopupHelper helper = new PopupHelper(activity);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View popupView = inflater.inflate(R.layout.popup_clean_mode, null);

                        // The first button runs the simple two-pass clean, the second runs the
                        // per-color dot pass, and a long press on the second adds the hole and
                        // second dot passes.
                        popupView.findViewById(R.id.btnPopupCleanerWithOutline).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (helper.getPopupWindow().isShowing() == true) {
                                    helper.getPopupWindow().dismiss();
                                }
                                cleanWithOutline = true;
                                cleanMode = 0;
                                startCleanTask();
                            }
                        });

                        popupView.findViewById(R.id.btnPopupCleanerWithoutOutline).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (helper.getPopupWindow().isShowing() == true) {
                                    helper.getPopupWindow().dismiss();
                                }
                                cleanWithOutline = false;
                                cleanMode = 1;
                                startCleanTask();
                            }
                        });

                        popupView.findViewById(R.id.btnPopupCleanerWithoutOutline).setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (helper.getPopupWindow().isShowing() == true) {
                                    helper.getPopupWindow().dismiss();
                                }
                                cleanWithOutline = false;
                                cleanMode = 2;
                                startCleanTask();
                                return true;
                            }
                        });

                        // Clears the overrides and re-renders, then restores the default cleaning
                        // parameters. processTask does not read those parameters, so their order
                        // after the request does not change this render.
                        popupView.findViewById(R.id.btnReset).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (helper.getPopupWindow().isShowing() == true) {
                                    helper.getPopupWindow().dismiss();
                                }
                                clearPixelOverrides(true);
                                needsButtonRebuild = true;
                                needsInvalidate = true;
                                startProcessTask();
                                colorLumpDirs = 4;
                                monoLumpDirs = 4;
                                noiseTargetMode = -1;
                                smallNoiseSize = 10;
                                removeDotsSize = -1;
                                removeHolesSize = -1;
                                useLastClickedColor = false;
                            }
                        });
                        helper.setContentView(popupView);
                        helper.setGravity(Gravity.CENTER);
                        helper.setHeightRatio(-1.0);
                        helper.getPopupWindow().setOutsideTouchable(true);
                        helper.getPopupWindow().setFocusable(true);
                        helper.attachToLayout(R.id.rlRoot);
                    }
                });


        ((Button) activity.findViewById(R.id.btn_clean))
                .setOnLongClickListener(new View.OnLongClickListener() {
                    // A long press reuses the same layout but retargets its two buttons to the
                    // manual popups and relabels them.
                    public boolean onLongClick(View v) {

                        final PopupHelper helper = new PopupHelper(activity);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View popupView = inflater.inflate(R.layout.popup_clean_mode, null);
                        popupView.findViewById(R.id.btnPopupCleanerWithOutline).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (helper.getPopupWindow().isShowing() == true) {
                                    helper.getPopupWindow().dismiss();
                                }
                                showDenoisePopup();
                            }
                        });

                        popupView.findViewById(R.id.btnPopupCleanerWithoutOutline).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (helper.getPopupWindow().isShowing() == true) {
                                    helper.getPopupWindow().dismiss();
                                }
                                showRemoveDotsPopup();
                            }
                        });

                        ((TextView) popupView.findViewById(R.id.txtPopupCleanerWithOutline)).setText(activity.getString(R.string.view_popupPick_clean_fig_with_outline_manual));
                        ((TextView) popupView.findViewById(R.id.txtPopupCleanerWithoutOutline)).setText(activity.getString(R.string.view_popupPick_clean_fig_without_outline_manual));

                        helper.setContentView(popupView);
                        helper.setGravity(android.view.Gravity.CENTER);
                        helper.setHeightRatio(-1.0);
                        helper.getPopupWindow().setOutsideTouchable(true);
                        helper.getPopupWindow().setFocusable(true);
                        helper.attachToLayout(R.id.rlRoot);
                        return true;
                    }
                });

        ((Button) activity.findViewById(R.id.btn_reset))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (busy) return;
                        // A history entry is added only when a map was actually non-empty, so
                        // repeated resets do not stack identical snapshots. pushHistory records
                        // the maps as already cleared.
                        boolean changed = resetColorEdits();
                        if (changed) {
                            pushHistory();
                        }
                    }
                });
        ((Button) activity.findViewById(R.id.btn_undo))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (busy) return;
                        undo();
                        updateHistoryButtons();
                    }
                });
        ((Button) activity.findViewById(R.id.btn_redo))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (busy) return;
                        redo();
                        updateHistoryButtons();
                    }
                });

        ((ToggleButton) activity.findViewById(R.id.togModeColorMesh))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (busy) {
                            ((ToggleButton) v).toggle();
                            return;
                        }
                        // Checked means color mode: the palette is built and needsButtonRebuild
                        // makes the callback create its buttons. Unchecked means a grayscale
                        // render.
                        if (((ToggleButton) v).isChecked()) {
                            meshMode = false;
                            updateToolbarVisibility(meshMode);
                            needsButtonRebuild = true;
                            startProcessTask();
                        } else {
                            meshMode = true;
                            updateToolbarVisibility(meshMode);
                            startProcessTask();
                        }

                    }
                });

        ((Button) activity.findViewById(R.id.btn_rotate))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (busy) return;
                        // The overrides and masks belong to the cells of the old orientation, so
                        // they are dropped before turning. The new bitmap is then shown in crop
                        // mode and is not rendered.
                        resetEditing();
                        rotationDegrees = (rotationDegrees + 90);
                        rotateImage();
                    }
                });

        // Each grid button changes the cell coordinates, so it resets the masks and overrides
        // before re-rendering at the new size.
        activity.findViewById(R.id.btn_pixel016).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                resetEditing();
                gridSize = 16;
                startProcessTask();
            }
        });
        activity.findViewById(R.id.btn_pixel032).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                resetEditing();
                gridSize = 32;
                startProcessTask();
            }
        });

        activity.findViewById(R.id.btn_pixel064).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                resetEditing();
                gridSize = 64;
                startProcessTask();
            }
        });

        activity.findViewById(R.id.btn_pixel100).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                resetEditing();
                gridSize = 100;
                startProcessTask();
            }
        });

        activity.findViewById(R.id.btn_pixel240).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                resetEditing();
                gridSize = 240;
                startProcessTask();
            }
        });

        activity.findViewById(R.id.btn_pixel320).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                resetEditing();
                gridSize = 320;
                startProcessTask();
            }
        });

        activity.findViewById(R.id.btn_color004).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                // Cleaning results depend on the palette, so a new color count drops them. Unlike
                // a grid change, the flood masks stay because gridSize is unchanged.
                if (cleanPending) {
                    clearPixelOverrides(true);
                }
                colorCount = 4;
                startProcessTask();
            }
        });
        activity.findViewById(R.id.btn_color008).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                if (cleanPending) {
                    clearPixelOverrides(true);
                }
                colorCount = 8;
                startProcessTask();
            }
        });

        activity.findViewById(R.id.btn_color016).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                if (cleanPending) {
                    clearPixelOverrides(true);
                }
                colorCount = 16;
                startProcessTask();
            }
        });

        activity.findViewById(R.id.btn_color032).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                if (cleanPending) {
                    clearPixelOverrides(true);
                }
                colorCount = 32;
                startProcessTask();
            }
        });
        activity.findViewById(R.id.btn_color064).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (busy) return;
                if (cleanPending) {
                    clearPixelOverrides(true);
                }
                colorCount = 64;
                startProcessTask();
            }
        });

        activity.findViewById(R.id.btn_color100).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (busy) return;
                if (cleanPending) {
                    clearPixelOverrides(true);
                }
                // Gives 100 colors, or 24 when MarkerFiles.hasFirstMarker() holds.
                colorCount = 100;

                if (MarkerFiles.hasFirstMarker()) {
                    colorCount = 24;
                }
                startProcessTask();
            }
        });
        // A long press starts or continues the batch, but only when MarkerFiles.hasFirstMarker()
        // holds.
        activity.findViewById(R.id.btn_color100).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                if (MarkerFiles.hasFirstMarker()) {
                    runAutoConvert();
                }
                return true;
            }
        });

    }

    /**
     * Runs on the worker thread and does two passes. The first recolors small lumps of non-dark
     * colors to their region's main color and writes them into the bitmap. The second uses the
     * most common of four neighbours on the cleaned bitmap. The second pass's overrides reach the
     * screen through the re-render cleanTask posts.
     */
    private void runSimpleClean() {
        int noiseSize;
        cleanPending = true;


        // Lump size by grid: below 100 gives 1, exactly 100 gives 5, 101 to 240 gives 10, above
        // 240 gives 15. Example: grid 320 gives 15, so lumps under 15 cells are always noise.
        if (gridSize < 100) {
            noiseSize = 1;
        } else {
            noiseSize = 10;
        }
        if (gridSize == 100) {
            noiseSize = 5;
        }
        if (240 < gridSize) {
            noiseSize = 15;
        }
        colorLumpDirs = 4;
        monoLumpDirs = 4;
        noiseTargetMode = -1;
        smallNoiseSize = noiseSize;
        // Making both sizes non-positive selects denoise mode without losing the magnitudes the
        // popup shows.
        removeDotsSize = -Math.abs(removeDotsSize);
        removeHolesSize = -Math.abs(removeHolesSize);
        useLastClickedColor = false;
        // The dialog text is set through mainHandler because this method runs on the worker
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(activity.getString(R.string.view_clean_progress, 1, 2));
            }
        });
        cleanNoise(workingBitmap);
        applyPixelOverrides(workingBitmap);
        colorLumpDirs = 4;
        monoLumpDirs = 4;
        noiseTargetMode = 4;
        smallNoiseSize = noiseSize;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(activity.getString(R.string.view_clean_progress, 2, 2));
            }
        });
        cleanNoise(workingBitmap);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("");
            }
        });
    }

    /**
     * Runs on the worker thread. It needs colorList from a color-mode render, and
     * mergeSimilarColors may re-render several times first. Each color then becomes the noise
     * color in turn, and its small lumps are recolored to the neighbours' majority.
     */
    private void runMultiPassClean() {
        mergeSimilarColors();
        colorLumpDirs = 8;
        monoLumpDirs = 8;
        noiseTargetMode = 8;
        int smallNoiseSize;
        // Dot limit by grid: below 100 gives 1, exactly 100 gives 2, 101 to 240 gives 5, above 240
        // gives 7.
        if (gridSize < 100) {
            smallNoiseSize = 1;
        } else {
            smallNoiseSize = 5;
        }
        if (gridSize == 100) {
            smallNoiseSize = 2;
        }
        if (240 < gridSize) {
            smallNoiseSize = 7;
        }
        cleanPending = true;
        useLastClickedColor = true;
        removeDotsSize = smallNoiseSize;
        removeHolesSize = -1;
        for (int i = 0; i < colorList.size(); i++) {
            selectedColorIndex = i;
            // The message reads selectedColorIndex when it runs on the main thread, so it can show
            // a later index than the pass that posted it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cleanMode == 2) {
                        progressDialog.setMessage(activity.getString(R.string.view_clean_progress_with_sub, 1, 3, selectedColorIndex, colorList.size() - 1));
                    } else {
                        progressDialog.setMessage(activity.getString(R.string.view_clean_progress, selectedColorIndex, colorList.size() - 1));
                    }
                }
            });
            cleanNoise(workingBitmap);
            applyPixelOverrides(workingBitmap);
        }
        if (cleanMode != 2) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage("");
                }
            });
            return;
        }
        cleanPending = true;
        useLastClickedColor = true;
        removeDotsSize = -1;
        // With dots off and holes positive, cleanNoise floods regions that avoid the selected
        // color and fills any region of at most twice the dot limit with that color. Example: grid
        // 240 fills regions of up to 10 cells.
        removeHolesSize = smallNoiseSize * 2;
        for (int i = 0; i < colorList.size(); i++) {
            selectedColorIndex = i;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(activity.getString(R.string.view_clean_progress_with_sub, 2, 3, selectedColorIndex, colorList.size() - 1));
                }
            });
            cleanNoise(workingBitmap);
            applyPixelOverrides(workingBitmap);
        }
        cleanPending = true;
        useLastClickedColor = true;
        removeDotsSize = smallNoiseSize;
        removeHolesSize = -1;
        for (int i = 0; i < colorList.size(); i++) {
            selectedColorIndex = i;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(activity.getString(R.string.view_clean_progress_with_sub, 3, 3, selectedColorIndex, colorList.size() - 1));
                }
            });
            cleanNoise(workingBitmap);
            applyPixelOverrides(workingBitmap);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("");
            }
        });
    }

    /**
     * Each radio group is checked from the current parameter and writes the parameter back on
     * change. The Denoise button then starts a clean in denoise mode with the darkest color as the
     * noise color.
     */
    private void showDenoisePopup() {
        final PopupHelper helper = new PopupHelper(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View popupView = inflater.inflate(R.layout.popup_denoise, null);

        popupView.findViewById(R.id.btnReset).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper.getPopupWindow().isShowing() == true) {
                    helper.getPopupWindow().dismiss();
                }
                clearPixelOverrides(true);
                needsButtonRebuild = true;
                needsInvalidate = true;
                startProcessTask();
                colorLumpDirs = 4;
                monoLumpDirs = 4;
                noiseTargetMode = -1;
                smallNoiseSize = 10;
                removeDotsSize = -1;
                removeHolesSize = -1;
                useLastClickedColor = false;
            }
        });

        popupView.findViewById(R.id.btnDenoise).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper.getPopupWindow().isShowing() == true) {
                    helper.getPopupWindow().dismiss();
                }
                if (busy) return;
                cleanPending = true;
                // Negative sizes select denoise mode in cleanNoise while keeping the magnitudes
                // for the other popup.
                removeDotsSize = -Math.abs(removeDotsSize);
                removeHolesSize = -Math.abs(removeHolesSize);
                useLastClickedColor = false;
                startCleanTask();
            }
        });

        RadioGroup radg_01NoiseLumpDetection = popupView.findViewById(R.id.radg_01noise_lump_detection);
        if (colorLumpDirs == 4) {
            radg_01NoiseLumpDetection.check(R.id.rad_01noise_lump_detection_4_direction);
        }
        if (colorLumpDirs == 8) {
            radg_01NoiseLumpDetection.check(R.id.rad_01noise_lump_detection_8_direction);
        }

        radg_01NoiseLumpDetection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rad = popupView.findViewById(checkedId);
                // Options are told apart by their displayed text, so each option needs a distinct
                // string resource.
                if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_01noise_lump_detection_4)) == true) {
                    colorLumpDirs = 4;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_01noise_lump_detection_8)) == true) {
                    colorLumpDirs = 8;
                }
            }
        });

        RadioGroup radg_02MonoNoiseCheck = popupView.findViewById(R.id.radg_02mono_noise_lump_detection);
        if (monoLumpDirs == 4) {
            radg_02MonoNoiseCheck.check(R.id.rad_02mono_noise_lump_detection_4_direction);
        }
        if (monoLumpDirs == 8) {
            radg_02MonoNoiseCheck.check(R.id.rad_02mono_noise_lump_detection_8_direction);
        }

        radg_02MonoNoiseCheck.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rad = popupView.findViewById(checkedId);
                if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_02mono_noise_lump_detection_4)) == true) {
                    monoLumpDirs = 4;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_02mono_noise_lump_detection_8)) == true) {
                    monoLumpDirs = 8;
                }
            }
        });

        RadioGroup radg_03NoiseColorChange = popupView.findViewById(R.id.radg_03noise_color_to);
        if (noiseTargetMode == -1) {
            radg_03NoiseColorChange.check(R.id.rad_03noise_color_to_lump_major_color);
        }
        if (noiseTargetMode == 4) {
            radg_03NoiseColorChange.check(R.id.rad_03noise_color_to_4surround_major_color);
        }
        if (noiseTargetMode == 8) {
            radg_03NoiseColorChange.check(R.id.rad_03noise_color_to_8surround_major_color);
        }

        radg_03NoiseColorChange.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rad = popupView.findViewById(checkedId);
                if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_03noise_color_to_lump_major_color)) == true) {
                    noiseTargetMode = -1;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_03noise_color_to_4surround_major_color)) == true) {
                    noiseTargetMode = 4;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_03noise_color_to_8surround_major_color)) == true) {
                    noiseTargetMode = 8;
                }
            }
        });

        // Only 3, 5, 10, 20 and 30 have a button. A value of 1 or 15 left by runSimpleClean leaves
        // the group unchecked.
        RadioGroup radg_04smallNoiseSize = popupView.findViewById(R.id.radg_04small_noise_size);
        if (smallNoiseSize == 3) {
            radg_04smallNoiseSize.check(R.id.rad_04small_noise_size_3);
        }

        if (smallNoiseSize == 5) {
            radg_04smallNoiseSize.check(R.id.rad_04small_noise_size_5);
        }
        if (smallNoiseSize == 10) {
            radg_04smallNoiseSize.check(R.id.rad_04small_noise_size_10);
        }
        if (smallNoiseSize == 20) {
            radg_04smallNoiseSize.check(R.id.rad_04small_noise_size_20);
        }
        if (smallNoiseSize == 30) {
            radg_04smallNoiseSize.check(R.id.rad_04small_noise_size_30);
        }
        radg_04smallNoiseSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rad = popupView.findViewById(checkedId);
                if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_3)) == true) {
                    smallNoiseSize = 3;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_5)) == true) {
                    smallNoiseSize = 5;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_10)) == true) {
                    smallNoiseSize = 10;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_20)) == true) {
                    smallNoiseSize = 20;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_30)) == true) {
                    smallNoiseSize = 30;
                }
            }
        });
        helper.setContentView(popupView);
        helper.setGravity(Gravity.CENTER);
        helper.setHeightRatio(-1.0);
        helper.attachToLayout(R.id.rlRoot);
        helper.setTouchable(true);
    }

    /**
     * Sets the dot and hole sizes and the noise color choice. The two action buttons set opposite
     * signs on removeDotsSize and removeHolesSize, so each clean runs either the dot pass or the
     * hole pass.
     */
    private void showRemoveDotsPopup() {
        final PopupHelper helper = new PopupHelper(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View popupView = inflater.inflate(R.layout.popup_denoise2, null);

        popupView.findViewById(R.id.btnReset).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper.getPopupWindow().isShowing() == true) {
                    helper.getPopupWindow().dismiss();
                }
                clearPixelOverrides(true);
                needsButtonRebuild = true;
                needsInvalidate = true;
                startProcessTask();
                colorLumpDirs = 4;
                monoLumpDirs = 4;
                noiseTargetMode = -1;
                smallNoiseSize = 10;
                removeDotsSize = -1;
                removeHolesSize = -1;
                useLastClickedColor = false;

            }
        });
        popupView.findViewById(R.id.btnRemoveDots).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper.getPopupWindow().isShowing() == true) {
                    helper.getPopupWindow().dismiss();
                }
                if (busy) return;
                cleanPending = true;
                // Math.abs turns the stored size positive to select dot mode. The initial -1
                // becomes 1.
                removeDotsSize = Math.abs(removeDotsSize);
                removeHolesSize = -Math.abs(removeHolesSize);
                startCleanTask();
            }
        });

        popupView.findViewById(R.id.btnRemoveHoles).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper.getPopupWindow().isShowing() == true) {
                    helper.getPopupWindow().dismiss();
                }
                if (busy) return;
                cleanPending = true;
                removeDotsSize = -Math.abs(removeDotsSize);
                removeHolesSize = Math.abs(removeHolesSize);
                startCleanTask();
            }
        });
        RadioGroup radg_05RemoveDotsColor = popupView.findViewById(R.id.radg_05remove_dots_color);
        final TextView label = popupView.findViewById(R.id.txt_05remove_dots_color_last_clicked_button);
        // The darkest color is computed from the bitmap now on screen and is only used to preview
        // the darkest option's swatch.
        int[] pixels = new int[workingBitmap.getWidth() * workingBitmap.getHeight()];
        workingBitmap.getPixels(pixels, 0, workingBitmap.getWidth(), 0, 0, workingBitmap.getWidth(), workingBitmap.getHeight());
        final int darkestColor = findDarkestColor(pixels, workingBitmap.getWidth(), workingBitmap.getHeight());
        if (useLastClickedColor == false) {
            radg_05RemoveDotsColor.check(R.id.rad_05remove_dots_color_darkest);
            label.setBackgroundColor(darkestColor);
        }
        if (useLastClickedColor == true) {
            radg_05RemoveDotsColor.check(R.id.rad_05remove_dots_color_last_clicked_button);
            int shownColor = colorList.get(selectedColorIndex);
            if (recoloredColors != null && recoloredColors.containsKey(shownColor)) {
                shownColor = recoloredColors.get(shownColor);
            }
            label.setBackgroundColor(shownColor);
        }
        Button btn = (RadioButton) (popupView.findViewById(R.id.rad_05remove_dots_color_last_clicked_button));
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Only available in last-clicked mode. It lists one row per palette index, tinted
                // with its shown color, clears the previous ticks and records each tick or untick
                // in selectedIndices as it happens.
                if (useLastClickedColor == true) {
                    List<String> items = new ArrayList<String>();
                    for (int i = 0; i < colorList.size(); i++) {
                        items.add(String.valueOf(i));
                    }
                    if (selectedIndices == null) {
                        selectedIndices = new HashSet<Integer>();
                    } else {
                        selectedIndices.clear();
                    }
                    String[] item = items.toArray(new String[0]);
                    ListAdapter adapter = new ArrayAdapter<String>(activity.getApplicationContext(), R.layout.alertdialog_custom_listitem_multi, item) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            int shownColor = colorList.get(position);
                            if (recoloredColors != null && recoloredColors.containsKey(shownColor)) {
                                shownColor = recoloredColors.get(shownColor);
                            }
                            view.setBackgroundColor(shownColor);
                            return view;
                        }
                    };

                    final AlertDialog dialog = new AlertDialog.Builder(activity).setAdapter(adapter, null).setPositiveButton(activity.getString(R.string.alertDialog_common_ok), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After confirming a non-empty selection, the swatch is replaced by a
                            // checked label, because more than one color may be chosen.
                            if (selectedIndices.size() > 0) {
                                label.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.tra));
                                label.setText(activity.getString(R.string.alertDialog_common_checked));
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(activity.getString(R.string.alertDialog_common_cancel), null).create();
                    dialog.getListView().setItemsCanFocus(false);
                    dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            ListView listView = dialog.getListView();
                            SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
                            boolean checkState = false;
                            // Looks up the clicked row's state in the list's sparse checked array.
                            // A row absent from the array counts as unticked.
                            for (int j = 0; j < checkedPositions.size(); j++) {
                                if (checkedPositions.keyAt(j) == position) {
                                    checkState = checkedPositions.valueAt(j);
                                }
                            }
                            if (checkState == true) {
                                if (selectedIndices.contains(position) == false) {
                                    selectedIndices.add(position);
                                }
                            } else {
                                if (selectedIndices.contains(position) == true) {
                                    selectedIndices.remove(position);
                                }
                            }
                        }
                    });
                    dialog.show();
                }
                return true;
            }
        });
        // Opening the popup and changing the color option both clear the ticks, so cleanTask falls
        // back to a single pass unless new ones are ticked.
        if (selectedIndices != null) {
            selectedIndices.clear();
        }
        radg_05RemoveDotsColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (selectedIndices != null) {
                    selectedIndices.clear();

                }

                RadioButton rad = popupView.findViewById(checkedId);
                if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_color_darkest)) == true) {
                    useLastClickedColor = false;
                    label.setBackgroundColor(darkestColor);
                    label.setText("");
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_color_last_clicked_button)) == true) {
                    useLastClickedColor = true;
                    int shownColor = colorList.get(selectedColorIndex);
                    if (recoloredColors != null && recoloredColors.containsKey(shownColor)) {
                        shownColor = recoloredColors.get(shownColor);
                    }
                    label.setBackgroundColor(shownColor);
                    label.setText("");
                }
            }
        });
        RadioGroup radg_05remov_dots = popupView.findViewById(R.id.radg_05remove_dots);
        if (Math.abs(removeDotsSize) == 1) {
            radg_05remov_dots.check(R.id.rad_05remove_dots_1);
        }
        if (Math.abs(removeDotsSize) == 3) {
            radg_05remov_dots.check(R.id.rad_05remove_dots_3);
        }
        if (Math.abs(removeDotsSize) == 5) {
            radg_05remov_dots.check(R.id.rad_05remove_dots_5);
        }

        if (Math.abs(removeDotsSize) == 10) {
            radg_05remov_dots.check(R.id.rad_05remove_dots_10);
        }
        if (Math.abs(removeDotsSize) == 20) {
            radg_05remov_dots.check(R.id.rad_05remove_dots_20);
        }
        if (Math.abs(removeDotsSize) == 30) {
            radg_05remov_dots.check(R.id.rad_05remove_dots_30);
        }
        // With MarkerFiles.hasFirstMarker(), the 30 option stores 300000 and that value is shown
        // back as 30. The largest grid, 320, has 102400 cells, so this limit admits every lump.
        if (MarkerFiles.hasFirstMarker() && Math.abs(removeDotsSize) == 300000) {
            radg_05remov_dots.check(R.id.rad_05remove_dots_30);
        }
        radg_05remov_dots.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rad = popupView.findViewById(checkedId);
                if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_1)) == true) {
                    removeDotsSize = 1;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_3)) == true) {
                    removeDotsSize = 3;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_5)) == true) {
                    removeDotsSize = 5;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_10)) == true) {
                    removeDotsSize = 10;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_20)) == true) {
                    removeDotsSize = 20;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_30)) == true) {
                    if (MarkerFiles.hasFirstMarker()) {
                        removeDotsSize = 300000;
                    } else {
                        removeDotsSize = 30;
                    }
                }
            }
        });

        RadioGroup radg_06RemoveHoles = popupView.findViewById(R.id.radg_06remove_holes);
        if (Math.abs(removeHolesSize) == 1) {
            radg_06RemoveHoles.check(R.id.rad_06remove_holes_1);
        }
        if (Math.abs(removeHolesSize) == 3) {
            radg_06RemoveHoles.check(R.id.rad_06remove_holes_3);
        }
        if (Math.abs(removeHolesSize) == 5) {
            radg_06RemoveHoles.check(R.id.rad_06remove_holes_5);
        }
        if (Math.abs(removeHolesSize) == 10) {
            radg_06RemoveHoles.check(R.id.rad_06remove_holes_10);
        }
        if (Math.abs(removeHolesSize) == 20) {
            radg_06RemoveHoles.check(R.id.rad_06remove_holes_20);
        }
        if (Math.abs(removeHolesSize) == 30) {
            radg_06RemoveHoles.check(R.id.rad_06remove_holes_30);
        }
        radg_06RemoveHoles.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rad = popupView.findViewById(checkedId);
                if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_1)) == true) {
                    removeHolesSize = 1;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_3)) == true) {
                    removeHolesSize = 3;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_5)) == true) {
                    removeHolesSize = 5;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_10)) == true) {
                    removeHolesSize = 10;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_20)) == true) {
                    removeHolesSize = 20;
                } else if (rad.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_30)) == true) {
                    removeHolesSize = 30;
                }
            }
        });
        helper.setContentView(popupView);
        helper.setGravity(Gravity.CENTER);
        helper.setHeightRatio(-1.0);
        helper.attachToLayout(R.id.rlRoot);
        helper.setTouchable(true);
    }

    /**
     * Overrides from a different grid size are dropped before the busy check, so the drop happens
     * even when the request is then refused. The job is posted 100 ms later to the worker.
     */
    private void startCleanTask() {
        if (cachedGridSize != gridSize) {
            clearPixelOverrides(false);
        }
        if (pixelOverrides == null) {
            pixelOverrides = new HashMap<String, Integer>();
        }
        if (busy) return;
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled, so it stays until cleanTask or stopWorker dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

            }
        });
        progressDialog.setOnCancelListener(new
                                                   DialogInterface.OnCancelListener() {

                                                       @Override
                                                       public void onCancel(DialogInterface arg0) {
                                                           Log.i("hogehoge", "onCancel");
                                                       }
                                                   }

        );

        busy = true;
        workHandler.postDelayed(cleanTask, 100);
    }

    /**
     * Floods again when the grid size changed or no flood is stored. When the corners differ it
     * returns early, leaving the masks as they are. prepareBackground below follows the same
     * rules.
     */
    private void prepareOutline(Bitmap bitmap) {
        if (analyzedGridSize != gridSize) {
            resetMasks();
        }
        if (!hasUniformBorder(bitmap)) return;
        if (floodQueue == null || floodQueue.isEmpty()) {
            resetMasks();
            floodBorder(bitmap);
        }
    }

    private void prepareBackground(Bitmap bitmap) {
        if (analyzedGridSize != gridSize) {
            resetMasks();
        }
        if (!hasUniformBorder(bitmap)) return;
        if (floodQueue == null || floodQueue.isEmpty()) {
            resetMasks();
            floodBorder(bitmap);
        }
    }

    /**
     * Entries are [x, y] pairs into a row-major array, at index y × w + x. The masks must come
     * from a bitmap of this size.
     */
    private void applyTransparentBg(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int transparent = Color.argb(0, 0, 0, 0);
        for (int i = 0; i < transparentPixels.size(); i++) {
            pixels[transparentPixels.get(i)[1] * w + transparentPixels.get(i)[0]] = transparent;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Paints the ring of cells where the border flood stopped, so the outline traces the edge of
     * the background region.
     */
    private void applyBlackOutline(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int black = Color.argb(255, 0, 0, 0);
        for (int i = 0; i < foregroundPixels.size(); i++) {
            pixels[foregroundPixels.get(i)[1] * w + foregroundPixels.get(i)[0]] = black;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Keys are "x_y". Example: "12_7" on a 240-wide bitmap writes index 7 × 240 + 12 = 1692.
     * pixelOverrides must be non-null.
     */
    private void applyPixelOverrides(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (Map.Entry<String, Integer> e : pixelOverrides.entrySet()) {
            String[] keys = e.getKey().split("_");
            int[] ary = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                ary[i] = Integer.parseInt(keys[i]);
            }
            pixels[ary[1] * w + ary[0]] = e.getValue();
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }


    /**
     * false empties the map but keeps cleanPending, so a new clean on a changed grid can still
     * refill and replay it.
     */
    private void clearPixelOverrides(boolean resetResolution) {
        if (pixelOverrides != null) {
            pixelOverrides.clear();
        } else {
            pixelOverrides = new HashMap<String, Integer>();
        }
        if (cleanPending && resetResolution) {
            cleanPending = false;
        }
    }

    /**
     * Empties the four flood collections in place, creating any that are null, so later code can
     * use them without null checks.
     */
    private void resetMasks() {
        if (floodVisited != null) {
            floodVisited.clear();
        } else {
            floodVisited = new HashSet<String>();
        }
        if (floodQueue != null) {
            floodQueue.clear();
        } else {
            floodQueue = new ArrayList<int[]>();
        }
        if (transparentPixels != null) {
            transparentPixels.clear();
        } else {
            transparentPixels = new ArrayList<int[]>();
        }
        if (foregroundPixels != null) {
            foregroundPixels.clear();
        } else {
            foregroundPixels = new ArrayList<int[]>();
        }

    }

    /**
     * Compares the four corner pixels exactly, alpha included. Cells between the corners are not
     * checked.
     */
    private boolean hasUniformBorder(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int a = bitmap.getPixel(0, 0);
        if (a != bitmap.getPixel(0, h - 1)) return false;
        if (a != bitmap.getPixel(w - 1, 0)) return false;
        if (a != bitmap.getPixel(w - 1, h - 1)) return false;
        return true;
    }

    /**
     * Counts cells over every color in the region. Example: removeHolesSize 10 with 4 red and 3
     * blue cells gives 7 ≤ 10, so all seven cells are overridden with selectedColor.
     */
    private void markRemovableRegions(HashMap<Integer, ArrayList<int[]>> regionByColor, int selectedColor) {
        int regionSize = 0;
        for (Map.Entry<Integer, ArrayList<int[]>> e : regionByColor.entrySet()) {
            regionSize += e.getValue().size();
        }
        if (regionSize <= removeHolesSize) {
            for (Map.Entry<Integer, ArrayList<int[]>> e : regionByColor.entrySet()) {
                ArrayList<int[]> colorPixels = e.getValue();
                for (int k = 0; k < colorPixels.size(); k++) {
                    int[] xy = colorPixels.get(k);
                    pixelOverrides.put(String.valueOf(xy[0]) + "_" + String.valueOf(xy[1]), selectedColor);
                }
            }
        }
    }

    /**
     * Finds connected regions, splits each into same-color lumps, decides which lumps are noise
     * and records their new color in pixelOverrides. Pixels are only read, so every lump in one
     * call is judged against the same unchanged image. Callers apply the overrides when later
     * passes must see them.
     */
    private void cleanNoise(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (pixelOverrides == null) clearPixelOverrides(true);
        cachedGridSize = gridSize;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int maxX = w - 1, maxY = h - 1;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        HashSet<String> visited = new HashSet<String>();
        int white = Color.argb(255, 255, 255, 255);
        // The noise color works as a wall in denoise mode and as the target in dot mode. In
        // last-clicked mode it is the shown (recolored) palette color.
        int noiseColor = 0;
        if (useLastClickedColor == true) {
            int buttonColor = colorList.get(selectedColorIndex);
            if (recoloredColors != null && recoloredColors.containsKey(buttonColor)) {
                buttonColor = recoloredColors.get(buttonColor);
            }
            noiseColor = buttonColor;
        } else {
            noiseColor = findDarkestColor(pixels, w, h);
        }
        Queue<int[]> queue = new ArrayDeque<int[]>();
        // Scans column by column. Every cell not yet visited, not masked and passing the mode test
        // seeds one region.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (visited.contains(String.valueOf(x) + "_" + String.valueOf(y)) == true) continue;
                if (coloredMask != null && coloredMask[x][y]) continue;
                int seedColor = pixels[y * w + x];
                // Denoise mode (dots ≤ 0) seeds only on other colors. Dot mode seeds only on the
                // noise color.
                if (removeDotsSize <= 0) {
                    if (seedColor == noiseColor) continue;
                } else {
                    if (seedColor != noiseColor) continue;
                }
                queue.add(new int[]{x, y});
                HashMap<Integer, ArrayList<int[]>> regionByColor = new HashMap<Integer, ArrayList<int[]>>();
                // Breadth-first flood. A cell can be queued several times before its first visit,
                // hence the visited check when it is taken from the queue.
                while (queue.size() > 0) {
                    final int[] xy = queue.poll();
                    int color = pixels[xy[1] * w + xy[0]];
                    if (visited.contains(String.valueOf(xy[0]) + "_" + String.valueOf(xy[1])) == true) continue;
                    visited.add(String.valueOf(xy[0]) + "_" + String.valueOf(xy[1]));
                    // Cells that fail the mode test are marked visited but join no region, so the
                    // region stops at them.
                    if (removeDotsSize <= 0) {
                        if (color == noiseColor) continue;
                    } else {
                        if (color != noiseColor) continue;
                    }
                    if (regionByColor.containsKey(color) == true) {
                        regionByColor.get(color).add(xy);
                    } else {
                        regionByColor.put(color, new ArrayList<int[]>());
                        regionByColor.get(color).add(xy);
                    }
                    // Diagonal offsets have x_ × y_ ≠ 0 and are skipped unless colorLumpDirs is 8.
                    // The (0, 0) offset is already visited, so the check below drops it.
                    for (int x_ = -1; x_ <= 1; x_++) {
                        for (int y_ = -1; y_ <= 1; y_++) {
                            if (xy[0] + x_ < 0) continue;
                            if (maxX < xy[0] + x_) continue;
                            if (xy[1] + y_ < 0) continue;
                            if (maxY < xy[1] + y_) continue;
                            if (coloredMask != null && coloredMask[xy[0] + x_][xy[1] + y_]) continue;
                            if (8 != colorLumpDirs && Math.abs(x_ * y_) != 0) {
                                continue;
                            }
                            if (visited.contains(String.valueOf(xy[0] + x_) + "_" + String.valueOf(xy[1] + y_)) == true)
                                continue;
                            queue.add(new int[]{xy[0] + x_, xy[1] + y_});
                        }
                    }
                }
                if (removeHolesSize > 0) {
                    markRemovableRegions(regionByColor, noiseColor);
                } else {
                    // The region's most common color. Ties go to whichever entry the HashMap
                    // yields first.
                    int maxPixels = 0;
                    int mainColor = 0;
                    for (Map.Entry<Integer, ArrayList<int[]>> e : regionByColor.entrySet()) {
                        if (maxPixels < e.getValue().size()) {
                            maxPixels = e.getValue().size();
                            mainColor = e.getKey();
                        }
                    }
                    // Each color's cells are split into connected lumps. colorPixelKeys keeps the
                    // walk inside one color, and monoLumpDirs picks 4 or 8 neighbours.
                    ArrayList<ArrayList<int[]>> lumps = new ArrayList<ArrayList<int[]>>();
                    ArrayList<int[]> newLump = null;
                    Queue<int[]> lumpQueue = new ArrayDeque<int[]>();
                    for (Map.Entry<Integer, ArrayList<int[]>> e : regionByColor.entrySet()) {
                        ArrayList<int[]> colorPixels = e.getValue();
                        HashSet<String> lumpVisited = new HashSet<String>();
                        HashSet<String> colorPixelKeys = new HashSet<String>();
                        for (int k = 0; k < colorPixels.size(); k++) {
                            int[] xy0 = colorPixels.get(k);
                            colorPixelKeys.add(String.valueOf(xy0[0]) + "_" + String.valueOf(xy0[1]));
                        }
                        for (int k = 0; k < colorPixels.size(); k++) {
                            int[] xy = colorPixels.get(k);
                            if (lumpVisited.contains(String.valueOf(xy[0]) + "_" + String.valueOf(xy[1])) == true) continue;
                            lumpQueue.add(new int[]{xy[0], xy[1]});
                            newLump = new ArrayList<int[]>();
                            while (lumpQueue.size() > 0) {
                                final int[] xy1 = lumpQueue.poll();
                                if (lumpVisited.contains(String.valueOf(xy1[0]) + "_" + String.valueOf(xy1[1])) == true)
                                    continue;
                                lumpVisited.add(String.valueOf(xy1[0]) + "_" + String.valueOf(xy1[1]));
                                newLump.add(xy1);
                                for (int x2 = -1; x2 <= 1; x2++) {
                                    for (int y2 = -1; y2 <= 1; y2++) {
                                        if (xy1[0] + x2 < 0) continue;
                                        if (maxX < xy1[0] + x2) continue;
                                        if (xy1[1] + y2 < 0) continue;
                                        if (maxY < xy1[1] + y2) continue;
                                        if (8 != monoLumpDirs && Math.abs(x2 * y2) != 0) {
                                            continue;
                                        }
                                        if (coloredMask != null && coloredMask[xy1[0] + x2][xy1[1] + y2]) continue;
                                        if (colorPixelKeys.contains(String.valueOf(xy1[0] + x2) + "_" + String.valueOf(xy1[1] + y2)) == false) {
                                            continue;
                                        }
                                        if (lumpVisited.contains(String.valueOf(xy1[0] + x2) + "_" + String.valueOf(xy1[1] + y2)) == true)
                                            continue;
                                        lumpQueue.add(new int[]{xy1[0] + x2, xy1[1] + y2});
                                    }
                                }
                            }
                            lumps.add(newLump);
                        }
                    }
                    for (int k = 0; k < lumps.size(); k++) {
                        ArrayList<int[]> lump = lumps.get(k);
                        HashMap<Integer, ArrayList<int[]>> neighbourColors = new HashMap<Integer, ArrayList<int[]>>();
                        boolean findNoise = false;
                        for (int k1 = 0; k1 < lump.size(); k1++) {
                            int[] xy0 = lump.get(k1);
                            int lumpColor = pixels[xy0[1] * w + xy0[0]];
                            // In dot mode, a lump larger than the limit is rejected before any
                            // neighbour is examined.
                            if (0 < removeDotsSize) {
                                if (removeDotsSize < lump.size()) {
                                    findNoise = false;
                                    break;
                                }
                            }
                            findNoise = false;
                            // findNoise becomes true when the neighbours around the current cell
                            // show more than one color. neighbourColors counts each contact with a
                            // color other than the noise color and the lump's own color.
                            int firstNeighbourColor = 0;
                            for (int x_ = -1; x_ <= 1; x_++) {
                                for (int y_ = -1; y_ <= 1; y_++) {
                                    // noiseTargetMode 8 includes diagonal neighbours. Every other
                                    // value, including -1, checks four sides.
                                    if (8 != noiseTargetMode && Math.abs(x_ * y_) != 0) {
                                        continue;
                                    }
                                    if (xy0[0] + x_ < 0) continue;
                                    if (maxX < xy0[0] + x_) continue;
                                    if (xy0[1] + y_ < 0) continue;
                                    if (maxY < xy0[1] + y_) continue;
                                    if (coloredMask != null && coloredMask[xy0[0] + x_][xy0[1] + y_]) continue;
                                    int neighbourColor = pixels[(xy0[1] + y_) * w + (xy0[0] + x_)];
                                    if (firstNeighbourColor == 0) {
                                        firstNeighbourColor = neighbourColor;
                                    } else {
                                        if (firstNeighbourColor != neighbourColor) {
                                            findNoise = true;
                                        }
                                    }
                                    if (neighbourColor == noiseColor) continue;
                                    if (neighbourColor == lumpColor) continue;
                                    if (neighbourColors.containsKey(neighbourColor) == true) {
                                        neighbourColors.get(neighbourColor).add(xy0);
                                    } else {
                                        neighbourColors.put(neighbourColor, new ArrayList<int[]>());
                                        neighbourColors.get(neighbourColor).add(xy0);
                                    }
                                }
                            }
                            // In denoise mode, a lump at least smallNoiseSize big whose cell has a
                            // uniform ring is settled as kept, so the scan stops.
                            if (removeDotsSize < 0 && findNoise == false && smallNoiseSize <= lump.size()) {
                                break;
                            }
                        }
                        // Dot mode decides by size alone. In denoise mode a lump under
                        // smallNoiseSize is always noise, and a larger one keeps the findNoise of
                        // the last cell examined. Example with smallNoiseSize 10: a 4-cell lump is
                        // noise, a 12-cell lump only if its last scanned cell saw mixed
                        // neighbours.
                        if (0 < removeDotsSize) {
                            if (lump.size() <= removeDotsSize) {
                                findNoise = true;
                            } else {
                                findNoise = false;
                            }
                        } else {
                            if (lump.size() < smallNoiseSize) {
                                findNoise = true;
                            }
                        }
                        if (findNoise == true) {
                            int maxNeighbourPixels = 0;
                            // The target is the most frequent neighbour contact in dot mode or
                            // with noiseTargetMode 4 or 8, otherwise the region's main color. With
                            // no contacts counted it stays the main color.
                            int selectedColor = mainColor;
                            if (removeDotsSize > 0 || noiseTargetMode != -1) {
                                for (Map.Entry<Integer, ArrayList<int[]>> e : neighbourColors.entrySet()) {
                                    if (maxNeighbourPixels < e.getValue().size()) {
                                        maxNeighbourPixels = e.getValue().size();
                                        selectedColor = e.getKey();
                                    }
                                }
                            } else {
                                selectedColor = mainColor;
                            }
                            for (int k2 = 0; k2 < lump.size(); k2++) {
                                int[] xy0 = lump.get(k2);
                                pixelOverrides.put(String.valueOf(xy0[0]) + "_" + String.valueOf(xy0[1]), selectedColor);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Luma = 0.30 R + 0.59 G + 0.11 B. Masked and not fully opaque cells are skipped. Example:
     * (40, 40, 40) has luma 40 and (0, 0, 200) has luma 22, so the blue wins. With no opaque cell
     * darker than 255, opaque white is returned.
     */
    private int findDarkestColor(int[] pixels, int w, int h) {
        int minLuma = 255;
        int darkest = Color.argb(255, 255, 255, 255);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (coloredMask != null && coloredMask[x][y]) continue;
                int col = pixels[y * w + x];
                // Strict < keeps the first darkest cell in column-major order when several tie.
                if ((col >> 24 & 0xFF) != 255) continue;
                int cr = col >> 16 & 0xFF;
                int cg = col >> 8 & 0xFF;
                int cb = col & 0xFF;
                int luma = (int) ((double) cr * 0.30D + (double) cg * 0.59D + (double) cb * 0.11D);
                if (luma < minLuma) {
                    darkest = col;
                    minLuma = luma;
                }
            }
        }
        return darkest;
    }

    /**
     * Breadth-first flood from the four corners over four neighbours, reading the queue by index
     * while appending. The passing test depends on bgLongPressed. Cells that pass spread further
     * and become transparent; reached cells that fail are recorded as foreground.
     */
    private void floodBorder(Bitmap bitmap) {
        analyzedGridSize = gridSize;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int maxX = w - 1, maxY = h - 1;
        // Corners are marked visited when queued, so no cell enters the queue twice.
        floodVisited.add(String.valueOf(0) + "_" + String.valueOf(0));
        floodQueue.add(new int[]{0, 0});
        floodVisited.add(String.valueOf(0) + "_" + String.valueOf(maxY));
        floodQueue.add(new int[]{0, maxY});
        floodVisited.add(String.valueOf(maxX) + "_" + String.valueOf(0));
        floodQueue.add(new int[]{maxX, 0});
        floodVisited.add(String.valueOf(maxX) + "_" + String.valueOf(maxY));
        floodQueue.add(new int[]{maxX, maxY});

        int backgroundColor = bitmap.getPixel(0, 0);
        int selectedColor = Color.argb(255, 255, 255, 255);
        if (bgLongPressed == true) {
            selectedColor = findDarkestColor(pixels, w, h);
        }
        for (int i = 0; i < floodQueue.size(); i++) {
            int x = floodQueue.get(i)[0];
            int y = floodQueue.get(i)[1];

            if (bgLongPressed == false && backgroundColor == pixels[y * w + x] || bgLongPressed == true && selectedColor != pixels[y * w + x]) {
                if (x != 0) {
                    if (floodVisited.contains(String.valueOf(x - 1) + "_" + String.valueOf(y)) == false) {
                        floodVisited.add(String.valueOf(x - 1) + "_" + String.valueOf(y));
                        floodQueue.add(new int[]{x - 1, y});
                    }
                }
                if (x != maxX) {
                    if (floodVisited.contains(String.valueOf(x + 1) + "_" + String.valueOf(y)) == false) {
                        floodVisited.add(String.valueOf(x + 1) + "_" + String.valueOf(y));
                        floodQueue.add(new int[]{x + 1, y});
                    }
                }
                if (y != 0) {
                    if (floodVisited.contains(String.valueOf(x) + "_" + String.valueOf(y - 1)) == false) {
                        floodVisited.add(String.valueOf(x) + "_" + String.valueOf(y - 1));
                        floodQueue.add(new int[]{x, y - 1});
                    }
                }
                if (y != maxY) {
                    if (floodVisited.contains(String.valueOf(x) + "_" + String.valueOf(y + 1)) == false) {
                        floodVisited.add(String.valueOf(x) + "_" + String.valueOf(y + 1));
                        floodQueue.add(new int[]{x, y + 1});
                    }
                }
                transparentPixels.add(new int[]{x, y});
            } else {
                foregroundPixels.add(new int[]{x, y});
            }
        }
    }

    /**
     * Creates the data folders and asks for a name, prefilled from imageUri when
     * MarkerFiles.hasFirstMarker() holds. On OK it re-renders in color on the main thread and
     * writes the result. Whether the write succeeds or fails, the bitmaps are recycled and the
     * activity finishes.
     */
    private void showSaveDialog() {
        File appDataPath = new File(AppUtils.getAppDataPath());
        if (!appDataPath.exists()) {
            appDataPath.mkdirs();
        }
        File file_art_folder = new File(AppUtils.getAppDataPath() + "user");
        if (!file_art_folder.exists()) {
            file_art_folder.mkdirs();
        }
        EditText edit = new EditText(activity);
        if (MarkerFiles.hasFirstMarker() && imageUri != null) {
            String fileName = getFileName(imageUri);
            // Only an extension after a non-leading dot is cut. Example: "cat.photo.jpg" becomes
            // "cat.photo", and ".hidden" stays whole.
            int d = fileName.lastIndexOf('.');
            if (0 < d) {
                fileName = fileName.substring(0, d);
            }
            edit.setText(fileName);
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.alertDialog_userBmp_name))
                .setView(edit)
                .setPositiveButton(activity.getString(R.string.alertDialog_userBmp_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String name = edit.getText().toString();
                                // An empty name or an existing file returns without saving, and
                                // the dialog has already closed.
                                if (name.isEmpty()) {
                                    return;
                                }
                                File bmp = new File(AppUtils.getAppDataPath() + "user/" + name + "_colBN33");
                                if (bmp.exists()) {
                                    Toast.makeText(activity, activity.getString(R.string.alertDialog_userBmp_already_has), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Repeats processTask's order but always builds the color list and
                                // never turns the result gray. Overrides are replayed only when
                                // some exist.
                                try {
                                    showingResult = false;
                                    updateFitScale();
                                    cropToGrid(originalBitmap);
                                    quantizeColors(workingBitmap);
                                    if (mergedColors != null && !mergedColors.isEmpty()) {
                                        replaceColors(workingBitmap, mergedColors);
                                    }
                                    if (outlineOn) {
                                        prepareOutline(workingBitmap);
                                        applyBlackOutline(workingBitmap);
                                    }
                                    if (backgroundOn) {
                                        prepareBackground(workingBitmap);
                                        applyTransparentBg(workingBitmap);
                                    }
                                    buildColorList(workingBitmap);
                                    if (recoloredColors != null && !recoloredColors.isEmpty()) {
                                        replaceColors(workingBitmap, recoloredColors);
                                    }
                                    if (cleanPending && pixelOverrides != null && !pixelOverrides.isEmpty()) {
                                        applyPixelOverrides(workingBitmap);
                                    }

                                    BitmapStore.save(workingBitmap, bmp.getAbsolutePath());
                                    Toast.makeText(activity, activity.getString(R.string.toast_save), Toast.LENGTH_LONG).show();
                                    MediaScannerConnection.scanFile(activity, new String[]{bmp.getAbsolutePath()}, null, null);
                                } catch (Exception e) {
                                    Toast.makeText(activity, activity.getString(R.string.toast_not_save), Toast.LENGTH_LONG).show();
                                }
                                recycleBitmaps();
                                activity.finish();
                            }

                        }

                ).setNegativeButton(activity.getString(R.string.alertDialog_common_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }

        ).show();
    }

    /**
     * For content URIs it reads the display name column. When that yields nothing, it uses the
     * last path segment, for example ".../images/cat.jpg" gives "cat.jpg".
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Turns the source 90 degrees clockwise and resets the zoom to baseScale for the new shape.
     * The crop view is only redrawn; nothing is rendered.
     */
    private void rotateImage() {
        rotationDegrees = rotationDegrees % 360;
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        showingResult = false;
        updateFitScale();
        baseScale = Math.min(viewWidth, viewHeight) / Math.min(scaledWidth, scaledHeight);
        zoomScale = baseScale;
        invalidate();
    }

    public boolean getFlagrunning() {
        return busy;
    }

    public boolean getFlagModeMesh() {
        return meshMode;
    }

    /**
     * Refuses while busy, without an activity or source, or while the screen is finishing.
     * Otherwise it replaces any open dialog with a spinner and posts processTask 100 ms later.
     */
    private void startProcessTask() {
        if (busy) return;
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        if (activity == null) return;
        if (originalBitmap == null) return;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        busy = true;
        workHandler.postDelayed(processTask, 100);
    }

    /**
     * Uses the same 0.30/0.59/0.11 weights as the palette code and keeps alpha. grayFilter is 0,
     * so shade equals gray. Example: (200, 100, 50) gives 60 + 59 + 5.5, cut to 124.
     */
    private Bitmap toGrayscale(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();
        int[] row = new int[width];
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            try {
                original.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    int pixel = row[x];
                    int a = (pixel >> 24) & 0xFF;
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    int gray = (int) (0.3D * r + 0.59D * g + 0.11D * b);
                    float grayFilter = 0;
                    int shade = (int) ((float) gray + (255 - (float) gray) * grayFilter);
                    row[x] = Color.argb(a, shade, shade, shade);
                }
                result.setPixels(row, 0, width, 0, y, width, 1);
            } catch (Exception e) {
                break;
            }
        }
        return result;
    }

    /**
     * Works out which fraction of the bitmap lies under the frame: screen x = translateX +
     * boundedOffsetX + lastZoomScale × scaled x. Example: image 1440×1080 on screen with its left
     * edge at -180 in a 1080-wide view gives 0.125 to 0.875, so a 4000-wide source is cut at 500
     * to 3500.
     */
    private void cropToGrid(Bitmap bitmap) {
        float W = viewWidth;
        float H = viewHeight;
        float shorterSide = Math.min(W, H);
        float centerX = W / 2f;
        float centerY = H / 2f;
        float cropHalf = shorterSide / 2f;
        float imgW = scaledWidth * lastZoomScale;
        float imgH = scaledHeight * lastZoomScale;
        float left = (-translateX + (centerX - cropHalf) - boundedOffsetX) / imgW;
        float top = (-translateY + (centerY - cropHalf) - boundedOffsetY) / imgH;
        float right = (-translateX + (centerX + cropHalf) - boundedOffsetX) / imgW;
        float bottom = (-translateY + (centerY + cropHalf) - boundedOffsetY) / imgH;
        // Edges are rounded outward and clamped to the bitmap, so the frame's area is always fully
        // covered.
        int cropLeft = (int) Math.floor(bitmap.getWidth() * left);
        int cropTop = (int) Math.floor(bitmap.getHeight() * top);
        int cropRight = (int) Math.ceil(bitmap.getWidth() * right);
        int cropBottom = (int) Math.ceil(bitmap.getHeight() * bottom);
        cropLeft = Math.max(cropLeft, 0);
        cropTop = Math.max(cropTop, 0);
        cropRight = Math.min(cropRight, bitmap.getWidth());
        cropBottom = Math.min(cropBottom, bitmap.getHeight());
        int w = cropRight - cropLeft;
        int h = cropBottom - cropTop;
        // The clamped area is trimmed to a square of its shorter side from the top-left corner.
        // Example: 3000×2800 becomes 2800×2800.
        int cropWidth = Math.min(w, h);
        int cropHeight = Math.min(cropWidth, h);
        workingBitmap = Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight);
        // Nearest-neighbour scaling to gridSize, so each cell takes one source pixel instead of an
        // average.
        workingBitmap = Bitmap.createScaledBitmap(workingBitmap, gridSize, gridSize, false);
    }

    private void quantizeColors(Bitmap bitmap) {
        int bitmap_w = bitmap.getWidth();
        int bitmap_h = bitmap.getHeight();
        int[] pixels = new int[bitmap_w * bitmap_h];
        bitmap.getPixels(pixels, 0, bitmap_w, 0, 0, bitmap_w, bitmap_h);
        // Runs one step of the quantizer and writes its colors back into a new opaque-format
        // bitmap of the same size.
        ColorQuantizer q = new ColorQuantizer(pixels, colorCount);
        for (int i = 0; i < 1; i++) q.step();
        q.writeColors(pixels);
        workingBitmap = Bitmap.createBitmap(bitmap_w, bitmap_h, Bitmap.Config.ARGB_8888);
        workingBitmap.setPixels(pixels, 0, bitmap_w, 0, 0, bitmap_w, bitmap_h);
    }

    /**
     * The view takes every event. Drags move the pan, pinches go to the gesture detector, and a
     * finished gesture that changed the crop drops the masks and overrides.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (busy) {
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                scaleAtDown = zoomScale;
                gestureStartTime = System.nanoTime();
                multiTouch = false;
                touchMode = MODE_IDLE;
                // Starting from the clamped offset means a drag resumes from where the image
                // actually is.
                panX = boundedOffsetX;
                panY = boundedOffsetY;
                gestureStartX = panX;
                gestureStartY = panY;
                touchOffsetX = event.getX() - gestureStartX;
                touchOffsetY = event.getY() - gestureStartY;
                break;
            case MotionEvent.ACTION_UP:
                // A drag or a zoom changed the framed area, so the masks and overrides tied to the
                // old cells are dropped.
                if (moved) {
                    resetEditing();
                } else {
                    if (scaleAtDown != zoomScale) {
                        resetEditing();
                    }
                }
                touchMode = MODE_IDLE;
                moved = false;
                gestureStartX = panX;
                gestureStartY = panY;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger returns to the crop view. multiTouch stays set until the next
                // ACTION_DOWN, so the rest of the gesture never pans.
                if (showingResult) {
                    showingResult = false;
                    updateFitScale();
                }
                multiTouch = true;
                touchMode = MODE_ZOOM;
                pinchCenterX = (event.getX(0) + event.getX(1)) / 2f;
                pinchCenterY = (event.getY(0) + event.getY(1)) / 2f;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                touchMode = MODE_IDLE;
                break;

            case MotionEvent.ACTION_MOVE:
                // Any move while a result is shown returns to the crop view. Color mode is
                // switched back to mesh and re-rendered, which also brings back the crop toolbar.
                if (showingResult) {
                    showingResult = false;
                    if (meshMode) {
                        updateFitScale();
                    } else {
                        ((ToggleButton) activity.findViewById(R.id.togModeColorMesh)).toggle();
                        meshMode = true;
                        updateToolbarVisibility(meshMode);
                        startProcessTask();
                    }
                }
                if (multiTouch) {
                    break;
                }
                touchMode = MODE_DRAG;
                // Example: ACTION_DOWN at x = 500 with pan 100 gives an offset of 400, and moving
                // to 560 sets panX to 160.
                float newPanX = event.getX() - touchOffsetX;
                float newPanY = event.getY() - touchOffsetY;
                panX = newPanX;
                panY = newPanY;
                moveDistance = Math.sqrt(Math.pow(event.getX() - (gestureStartX + touchOffsetX), 2) + Math.pow(event.getY() - (gestureStartY + touchOffsetY), 2));
                if (0 < moveDistance) {
                    moved = true;
                    // Panning changes which pixels the grid covers, so the cleaning overrides go;
                    // a zoom drops them through resetEditing at ACTION_UP.
                    clearPixelOverrides(true);
                }

                break;
        }
        // Every event goes to the detector, including those after a multi-touch break, so pinches
        // keep updating zoomScale.
        scaleDetector.onTouchEvent(event);
        if (touchMode == MODE_DRAG && moved || touchMode == MODE_ZOOM) {
            invalidate();
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Hardware layer setup runs once, on the first draw.
        if (!layerTypeSet) {
            layerTypeSet = true;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        // View size is read each frame, so the scale and crop math follow layout changes.
        viewWidth = (float) getWidth();
        viewHeight = (float) getHeight();

        if (originalBitmap == null) {
            hideToolbar();
            return;
        }
        // The first draw with a source sets up the worker thread, paints, base scale and button
        // listeners.
        if (bitmapPaint == null) {
            initRendering();
        }
        if (!showingResult) {
            zoomScale = Math.max(minZoom * baseScale, Math.min(zoomScale, maxZoom * baseScale));
            lastZoomScale = Math.max(minZoom * baseScale, Math.min(lastZoomScale, maxZoom * baseScale));
            // pxRatio × viewWidth returns pinchCenterX itself. rx and ry are the fractions of the
            // image under the pinch centre at the previous scale, and translateX/Y put that
            // fraction back under the centre at the new scale.
            float pxRatio = pinchCenterX / viewWidth;
            float pyRatio = pinchCenterY / viewHeight;
            float px = viewWidth * pxRatio;
            float py = viewHeight * pyRatio;
            float bw = scaledWidth * lastZoomScale;
            float bh = scaledHeight * lastZoomScale;
            float nw = scaledWidth * zoomScale;
            float nh = scaledHeight * zoomScale;
            // Example: bw 1440, nw 2160, pinch x 540, translateX 0 and panX -180 give rx = 0.5 and
            // translateX = 540 − (−180 + 1080) = −360, so the image centre stays at 540.
            float rx = (-translateX + pinchCenterX - panX) / bw;
            float ry = (-translateY + pinchCenterY - panY) / bh;
            translateX = px - (panX + rx * nw);
            translateY = py - (panY + ry * nh);
            boundedOffsetX = panX;
            boundedOffsetY = panY;
            // Clamping keeps the frame covered. The image's near edge cannot move inside the
            // frame, and its far edge cannot pull back past it. In a 1080×1920 view the frame
            // spans y 420 to 1500, so the image top stays at or above 420.
            paddingLeft = Math.max((viewWidth - nw) / 2f, 0);
            float size = Math.min(viewWidth, viewHeight);
            float pad = (viewWidth - size) / 2f;
            if (0 < (translateX + panX) - pad) {
                boundedOffsetX = -translateX + pad;
            }
            if ((translateX + panX) + nw < viewWidth - Math.max(paddingLeft, pad)) {
                boundedOffsetX = viewWidth - translateX - nw - Math.max(paddingLeft, pad);
            }
            paddingTop = Math.max((viewHeight - nh) / 2f, 0);
            pad = (viewHeight - size) / 2f;
            minTouchSize = 0;
            if (0 < (translateY + panY) - Math.max(minTouchSize, pad)) {
                boundedOffsetY = -translateY + Math.max(minTouchSize, pad);
            }
            if ((translateY + panY) + nh < viewHeight - Math.max(paddingTop, pad)) {
                boundedOffsetY = viewHeight - translateY - nh - Math.max(paddingTop, pad);
            }
            // Stored so the next frame and cropToGrid use the scale just drawn.
            lastZoomScale = zoomScale;
        }
        canvas.save();
        // The result is drawn at baseScale and placed in the frame. Example: 240 cells in a
        // 1080×1920 view give baseW = baseH = 1080, paddingTop 420 and finalTranslateY = 1920 −
        // 1080 − 420 = 420.
        if (showingResult) {
            float baseW = scaledWidth * baseScale;
            float baseH = scaledHeight * baseScale;
            float paddingLeft = Math.max((viewWidth - baseW) / 2f, 0);
            float size = Math.min(viewWidth, viewHeight);
            float pad = (viewWidth - size) / 2f;
            float paddingTop = Math.max((viewHeight - baseH) / 2f, 0);
            size = Math.min(viewWidth, viewHeight);
            float padY = (viewHeight - size) / 2f;
            float finalTranslateX = 0;
            if (0 < -pad) {
                finalTranslateX = pad;
            }
            if (baseW < viewWidth - Math.max(paddingLeft, pad)) {
                finalTranslateX = viewWidth - baseW - Math.max(paddingLeft, pad);
            }
            float finalTranslateY = 0;
            if (0 < -padY) {
                finalTranslateY = padY;
            }
            if (baseH < viewHeight - Math.max(paddingTop, padY)) {
                finalTranslateY = viewHeight - baseH - Math.max(paddingTop, padY);
            }
            canvas.translate(0, 0);
            canvas.scale(baseScale, baseScale);
            canvas.translate(finalTranslateX / baseScale, finalTranslateY / baseScale);
        } else {
            canvas.translate(translateX, translateY);
            canvas.scale(zoomScale, zoomScale);
            canvas.translate(boundedOffsetX / zoomScale, boundedOffsetY / zoomScale);
        }
        if (!showingResult && originalBitmap != null && originalDstRect != null) {
            canvas.drawBitmap(originalBitmap, originalSrcRect, originalDstRect, bitmapPaint);
        }
        if (showingResult && workingBitmap != null && resultDstRect != null) {
            canvas.drawBitmap(workingBitmap, resultSrcRect, resultDstRect, bitmapPaint);
        }
        canvas.restore();
        if (!showingResult) {

            drawCropFrame(canvas);
        }
    }

    /**
     * Top edge of the frame's outer black line. Example: height 1920 and width 1080 give 960 − 539
     * − 1 = 420.
     */
    public int getPaddingY() {
        int h = getHeight();
        int m = Math.min(h, getWidth());
        int ty = h / 2 - (m / 2 - 1) - 1;
        return ty;
    }


    /**
     * Draws a 3-pixel square inset by one pixel from the centred square of the shorter side, with
     * 1-pixel black lines just outside and inside it. Example for 1080×1920: x 1 to 1079, y 421 to
     * 1499.
     */
    private void drawCropFrame(Canvas canvas) {
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setColor(Color.argb(255, 255, 200, 0));
        int h = getHeight();
        int w = getWidth();
        int m = Math.min(h, w);
        int lx = w / 2 - (m / 2 - 1);
        int rx = w / 2 + (m / 2 - 1);
        int ty = h / 2 - (m / 2 - 1);
        int by = h / 2 + (m / 2 - 1);
        canvas.drawRect(lx, ty, rx, by, outlinePaint);
        outlinePaint.setStrokeWidth(1);
        outlinePaint.setColor(Color.argb(255, 0, 0, 0));
        canvas.drawRect(lx - 1, ty - 1, rx + 1, by + 1, outlinePaint);
        canvas.drawRect(lx + 1, ty + 1, rx - 1, by - 1, outlinePaint);
    }

    /**
     * Collects distinct colors in row-major order, skipping flood-visited and fully transparent
     * cells. An exception leaves the lists as built so far. The selection falls back to index 0
     * when the list shrinks below it.
     */
    private void buildColorList(Bitmap bitmap) {
        colorIndexMap = new HashMap<Integer, Integer>();
        colorList = new ArrayList<Integer>();
        colorIsDark = new ArrayList<Boolean>();
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    if (floodVisited != null && !floodVisited.isEmpty()) {
                        if (floodVisited.contains(String.valueOf(x) + "_" + String.valueOf(y)) == true) {
                            continue;
                        }
                    }

                    int c = row[x];
                    int cR = c >> 16 & 0xFF;
                    int cG = c >> 8 & 0xFF;
                    int cB = c & 0xFF;
                    if ((c >> 24 & 0xFF) == 0) continue;
                    // Colors are compared as full ARGB values, so two pixels with the same RGB but
                    // different alpha make two entries.
                    if (colorIndexMap.containsKey(c)) continue;

                    colorIndexMap.put(c, colorList.size());
                    colorList.add(c);
                    int luma = (int) ((double) cR * 0.30D + (double) cG * 0.59D + (double) cB * 0.11D);
                    if (luma < 127) colorIsDark.add(true);
                    else colorIsDark.add(false);
                }
            }
        } catch (Exception e) {
        }
        if (colorList.size() <= selectedColorIndex) {
            selectedColorIndex = 0;
        }
    }

    /**
     * Each pixel is looked up once, with no chaining: with A→B and B→C, an A pixel becomes B. That
     * is why applyPickedColor and the merge code retarget earlier entries. Only edited rows are
     * written back.
     */
    private void replaceColors(Bitmap bitmap, HashMap<Integer, Integer> map) {
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                boolean edited = false;
                for (int x = 0; x < w; x++) {
                    int c = row[x];
                    if (map.containsKey(c)) {
                        row[x] = map.get(c);
                        edited = true;
                    }
                }
                if (edited) bitmap.setPixels(row, 0, w, 0, y, w, 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * One button per palette entry, each a fifth of the view wide and as tall as the strip. The
     * button is tinted with the shown color, and its text is white or black by the luma of that
     * color.
     */
    private void rebuildColorButtons() {
        int i;
        LinearLayout ll = activity.findViewById(R.id.llBtn);
        ll.removeAllViews();
        colorButtons = new ArrayList<PushButton>();
        int bw = (int) (viewWidth / 5);
        int bh = ll.getHeight();
        for (i = 0; i < colorList.size(); i++) {
            PushButton btn = new PushButton(activity);
            btn.setBackgroundResource(R.drawable.comp_btn_color_big);
            btn.getBackground().mutate();
            int cc = colorList.get(i);
            if ((recoloredColors != null && recoloredColors.containsKey(cc))) {
                cc = recoloredColors.get(cc);
                int cR = cc >> 16 & 0xFF;
                int cG = cc >> 8 & 0xFF;
                int cB = cc & 0xFF;
                int luma = (int) ((double) cR * 0.30D + (double) cG * 0.59D + (double) cB * 0.11D);
                if (luma < 127) btn.setTextColor(Color.WHITE);
                else btn.setTextColor(Color.BLACK);
            } else {
                if (colorIsDark.get(i)) btn.setTextColor(Color.WHITE);
                else btn.setTextColor(Color.BLACK);
            }
            btn.getBackground().setColorFilter(cc, PorterDuff.Mode.MULTIPLY);
            ll.addView(btn);
            colorButtons.add(btn);
            btn.getLayoutParams().width = bw;
            btn.getLayoutParams().height = bh;
            btn.setText(String.valueOf(i));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) bh / 2.5f);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (busy) return;
                    onColorButtonClicked(v);
                }
            });
            // A long press merges at once when MarkerFiles.hasFirstMarker() holds. Otherwise it
            // offers the choice between transparent and merge.
            btn.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (busy) {
                        return true;
                    }

                    if (MarkerFiles.hasFirstMarker()) {
                        mergeColorIntoNearest(v);
                    } else {
                        showRemoveDialog(v);
                    }
                    return true;
                }
            });
        }
        updateHistoryButtons();
    }

    /**
     * An empty history gets the current maps as its first entry, making historyIndex 1. That is
     * why undo needs an index above 1. Example: after one edit, index 2 of 2 shows undo and hides
     * redo.
     */
    private void updateHistoryButtons() {
        if (colorMapHistory.size() == 0) {
            pushHistory();
        }
        if (meshMode == false && (((recoloredColors != null && !recoloredColors.isEmpty()) || (mergedColors != null && !mergedColors.isEmpty())))) {
            activity.findViewById(R.id.btn_reset).setVisibility(VISIBLE);
        } else {
            activity.findViewById(R.id.btn_reset).setVisibility(INVISIBLE);
        }
        if (meshMode == false && 1 < historyIndex) {
            activity.findViewById(R.id.btn_undo).setVisibility(VISIBLE);
        } else {
            activity.findViewById(R.id.btn_undo).setVisibility(INVISIBLE);
        }
        if (meshMode == false && historyIndex < colorMapHistory.size()) {
            activity.findViewById(R.id.btn_redo).setVisibility(VISIBLE);
        } else {
            activity.findViewById(R.id.btn_redo).setVisibility(INVISIBLE);
        }
        if (meshMode == false) {
            activity.findViewById(R.id.txtInfo).setVisibility(VISIBLE);
            activity.findViewById(R.id.txtHistoryCount).setVisibility(VISIBLE);
            ((TextView) activity.findViewById(R.id.txtHistoryCount)).setText(activity.getString(R.string.view_history_count, historyIndex, colorMapHistory.size()));
            ((TextView) activity.findViewById(R.id.txtButtonCount)).setText(activity.getString(R.string.view_button_count, colorList.size()));
        } else {
            activity.findViewById(R.id.txtInfo).setVisibility(INVISIBLE);
            activity.findViewById(R.id.txtHistoryCount).setVisibility(INVISIBLE);
            activity.findViewById(R.id.txtButtonCount).setVisibility(INVISIBLE);
        }
    }

    /**
     * Finds the tapped button's index by identity, then opens the picker on that color.
     */
    private void onColorButtonClicked(View v) {
        if (busy) {
            return;
        }
        for (int i = 0; i < colorList.size(); i++) {
            if (colorButtons.get(i) == v) {
                selectedColorIndex = i;
            }
        }
        showColorPickerDialog();
    }

    private void showColorPickerDialog() {
        pickedColor = -1;
        // The picker is 40% of the shorter view side. Example: 1080 wide and 1920 tall give 432.
        double max = getWidth();
        max /= 2.5;
        int s;
        s = (int) (max);
        if (getHeight() < getWidth()) {
            max = getHeight();
            max /= 2.5;
            s = (int) (max);
        }
        ColorPickerDialog d = new ColorPickerDialog(activity, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                pickedColor = color;
            }

        }, colorList.get(selectedColorIndex), s) {
            @Override
            public void onColorPicked() {
                applyPickedColor();
            }
        };
        d.show();
    }

    /**
     * The toast appears even when nothing was cleared. The caller adds a history entry only when
     * this returns true.
     */
    private boolean resetColorEdits() {
        boolean changed = false;
        if (recoloredColors != null && !recoloredColors.isEmpty()) {
            recoloredColors.clear();
            changed = true;
        }
        if (mergedColors != null && !mergedColors.isEmpty()) {
            mergedColors.clear();
            changed = true;
        }
        if (changed) {
            needsButtonRebuild = true;
            needsInvalidate = true;
            startProcessTask();
        }
        Toast.makeText(activity, activity.getString(R.string.view_reset), Toast.LENGTH_SHORT).show();
        return changed;
    }

    private void showRemoveDialog(final View colorButton) {
        final PopupHelper helper = new PopupHelper(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View popupView = inflater.inflate(R.layout.popup_remove_transparent, null);
        final Button btnTransparent = popupView.findViewById(R.id.btnTransparent);
        final Button btnRemove = popupView.findViewById(R.id.btnRemove);

        btnTransparent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (helper.getPopupWindow().isShowing() == true) {
                    helper.getPopupWindow().dismiss();
                }
                setTransparentColor(colorButton);
            }
        });
        btnRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (helper.getPopupWindow().isShowing() == true) {
                    helper.getPopupWindow().dismiss();
                }
                mergeColorIntoNearest(colorButton);
            }
        });
        helper.setContentView(popupView);
        helper.setGravity(Gravity.CENTER);
        helper.setHeightRatio(-1.0);
        helper.attachToLayout(R.id.rlRoot);
        helper.setTouchable(true);
    }

    /**
     * A single-color palette is left alone. Otherwise the tapped entry is recolored to fully
     * transparent black through the normal recolor path.
     */
    private void setTransparentColor(View v) {
        if (colorList.size() <= 1) {
            return;
        }
        for (int i = 0; i < colorList.size(); i++) {
            if (colorButtons.get(i) == v) {
                selectedColorIndex = i;
            }
        }
        pickedColor = Color.argb(0, 0, 0, 0);
        applyPickedColor();
    }

    /**
     * Picking the entry's own original color does nothing. Otherwise the entry maps to the pick,
     * and any entry that mapped to this entry's original color is retargeted, because
     * replaceColors does not chain.
     */
    private void applyPickedColor() {
        if (colorList.get(selectedColorIndex) == pickedColor) {
            return;
        }
        recoloredColors.put(colorList.get(selectedColorIndex), pickedColor);
        for (Map.Entry<Integer, Integer> e : recoloredColors.entrySet()) {
            if (e.getValue().intValue() == colorList.get(selectedColorIndex).intValue()) {
                e.setValue(pickedColor);
            }
        }
        needsButtonRebuild = true;
        needsInvalidate = true;
        needsHistoryPush = true;
        startProcessTask();
    }

    /**
     * Merges the tapped entry into the entry whose shown color is closest. The map stores original
     * colors, and merges run before recoloring, so the merged cells take on the target's recolor.
     */
    private void mergeColorIntoNearest(View v) {
        if (colorList.size() <= 1) {
            return;
        }
        for (int i = 0; i < colorList.size(); i++) {
            if (colorButtons.get(i) == v) {
                selectedColorIndex = i;
            }
        }
        int c1 = colorList.get(selectedColorIndex);
        if (recoloredColors.containsKey(c1)) {
            c1 = recoloredColors.get(c1);
        }
        int nc = findNearestColor(c1);
        mergedColors.put(colorList.get(selectedColorIndex), nc);
        for (Map.Entry<Integer, Integer> e : mergedColors.entrySet()) {
            if (e.getValue().intValue() == colorList.get(selectedColorIndex).intValue()) {
                e.setValue(nc);
            }
        }
        needsButtonRebuild = true;
        needsInvalidate = true;
        needsHistoryPush = true;
        startProcessTask();
        Toast.makeText(activity, activity.getString(R.string.view_removed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Squared RGB distance to every entry but the selected one, using shown colors and ignoring
     * alpha. Ties keep the lower index. Example: from (100, 100, 100), (110, 100, 100) scores 100
     * and beats (90, 95, 100) at 125. The returned value is the original, not the recolored,
     * color.
     */
    private int findNearestColor(int color) {
        int bestColor = 0;
        int minDistanceSquared = Integer.MAX_VALUE;

        int targetR = (color >> 16) & 0xFF;
        int targetG = (color >> 8) & 0xFF;
        int targetB = color & 0xFF;

        for (int i = 0; i < colorList.size(); i++) {
            if (i == selectedColorIndex) {
                continue;
            }
            int currentColor = colorList.get(i);
            if (recoloredColors.containsKey(currentColor)) {
                currentColor = recoloredColors.get(currentColor);
            }
            int cR = (currentColor >> 16) & 0xFF;
            int cG = (currentColor >> 8) & 0xFF;
            int cB = currentColor & 0xFF;
            int dR = targetR - cR;
            int dG = targetG - cG;
            int dB = targetB - cB;
            int distSq = dR * dR + dG * dG + dB * dB;
            if (distSq < minDistanceSquared) {
                minDistanceSquared = distSq;
                bestColor = i;
            }
        }

        return colorList.get(bestColor);
    }

    private void pushHistory() {
        // At the end of the history the snapshot is appended. Past 150 entries the oldest is
        // dropped and the index stays put. In the middle of the history the current slot is
        // overwritten and every later entry is discarded.
        if (historyIndex == colorMapHistory.size()) {
            colorMapHistory.add(new HashMap<Integer, Integer>(recoloredColors));
            mergeMapHistory.add(new HashMap<Integer, Integer>(mergedColors));
            if (150 < colorMapHistory.size()) {
                colorMapHistory.remove(0);
                mergeMapHistory.remove(0);
            } else {
                historyIndex++;
            }
        } else {
            colorMapHistory.set(historyIndex, new HashMap<Integer, Integer>(recoloredColors));
            mergeMapHistory.set(historyIndex, new HashMap<Integer, Integer>(mergedColors));
            historyIndex++;
            // Removing at a fixed index repeats once for each entry that was after the new current
            // one. Example: index 4 of 5 removes one entry, leaving 4.
            for (int i = historyIndex, historySize = colorMapHistory.size(); i < historySize; i++) {
                colorMapHistory.remove(historyIndex);
                mergeMapHistory.remove(historyIndex);
            }
        }
        updateHistoryButtons();
    }

    /**
     * Copies the snapshot so later edits to the live maps leave the history unchanged, then
     * re-renders. No new entry is added.
     */
    private void restoreHistoryEntry() {
        if (historyIndex < 1) {
            return;
        }
        recoloredColors.clear();
        mergedColors.clear();
        recoloredColors = new HashMap<Integer, Integer>(colorMapHistory.get(historyIndex - 1));
        mergedColors = new HashMap<Integer, Integer>(mergeMapHistory.get(historyIndex - 1));
        needsButtonRebuild = true;
        needsInvalidate = true;
        startProcessTask();
    }


    /**
     * The index moves before the restore. Undo reaching 0 changes the index but restores nothing.
     */
    public boolean undo() {
        if (0 < historyIndex) {
            historyIndex--;
            restoreHistoryEntry();
            return true;
        }
        return false;
    }

    public boolean redo() {
        if (historyIndex < colorMapHistory.size()) {
            historyIndex++;
            restoreHistoryEntry();
            return true;
        }
        return false;
    }

    /**
     * Recycled bitmaps cannot be drawn again, so callers finish the activity or load a new source
     * right after.
     */
    public void recycleBitmaps() {
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (workingBitmap != null) {
            workingBitmap.recycle();
            workingBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is ignored while busy. Otherwise the bitmaps are freed and the activity is
        // finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (busy) return false;
            recycleBitmaps();
            activity.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * The first call loads the asset list and prepares its first item. Each later call saves the
     * current render under the current line's name, advances and prepares the next. Preparing
     * means loading the source, switching to color mode and posting a render that then starts
     * cleaning.
     */
    private void runAutoConvert() {
        if (autoConvertLines == null) {
            autoConvertLines = new ArrayList<String>();
            InputStream in = null;
            BufferedReader reader = null;
            try {
                in = activity.getAssets().open("auto_convert.txt");
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        autoConvertLines.add(line);
                    }
                }
            } catch (Exception e) {
                try {
                    if (in != null) in.close();
                    if (reader != null) reader.close();
                } catch (Exception e1) {
                }
                return;
            }
            try {
                if (in != null) in.close();
                reader.close();
            } catch (Exception e) {
                return;
            }
        } else {
            File appDataPath = new File(AppUtils.getAppDataPath() + "user");
            if (!appDataPath.exists()) {
                appDataPath.mkdirs();
            }
            // The current line is read before autoConvertIndex moves past it, so the file is named
            // after the item just processed.
            String[] params = autoConvertLines.get(autoConvertIndex).split(" ");

            if (params[2].trim().equals("auto_long")) {
                cleanMode = 2;
            } else {
                cleanMode = 1;
            }
            String name = params[3];
            // Keeps the file name without folders or extension. Example: "dir/cat.png" gives
            // "cat".
            name = org.apache.commons.io.FilenameUtils.getBaseName(name);
            autoConvertIndex++;
            if (name.isEmpty()) {
                return;
            }
            File bmp = new File(AppUtils.getAppDataPath() + "user/" + name + "_colBN33");
            if (bmp.exists()) {
                Toast.makeText(activity, activity.getString(R.string.alertDialog_userBmp_already_has), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                showingResult = false;
                updateFitScale();
                cropToGrid(originalBitmap);
                quantizeColors(workingBitmap);
                if (mergedColors != null && !mergedColors.isEmpty()) {
                    replaceColors(workingBitmap, mergedColors);
                }
                if (outlineOn) {
                    prepareOutline(workingBitmap);
                    applyBlackOutline(workingBitmap);
                }
                if (backgroundOn) {
                    prepareBackground(workingBitmap);
                    applyTransparentBg(workingBitmap);
                }
                buildColorList(workingBitmap);
                if (recoloredColors != null && !recoloredColors.isEmpty()) {
                    replaceColors(workingBitmap, recoloredColors);
                }
                if (cleanPending && pixelOverrides != null && !pixelOverrides.isEmpty()) {
                    applyPixelOverrides(workingBitmap);
                }
                BitmapStore.save(workingBitmap, bmp.getAbsolutePath());
                Toast.makeText(activity, activity.getString(R.string.toast_save), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(activity, activity.getString(R.string.toast_not_save), Toast.LENGTH_LONG).show();
            }
        }
        // With no lines left the batch ends and the activity is finished.
        if (autoConvertLines.size() <= autoConvertIndex) {
            recycleBitmaps();
            activity.finish();
            return;
        }
        Log.i("hogehoge", "auto convert:" + autoConvertIndex + " / " + (autoConvertLines.size() - 1));
        // Masks and overrides belong to the previous item, so they are dropped before the next
        // source loads.
        resetEditing();
        recycleBitmaps();
        // Lines whose output already exists or whose source file is missing are skipped, for at
        // most 1000 tries.
        for (int loopCounter = 0; loopCounter < 1000; loopCounter++) {
            String[] params = autoConvertLines.get(autoConvertIndex).split(" ");
            // Grid size and color count come from the line's first two fields, so this item
            // renders with its own settings.
            gridSize = Integer.parseInt(params[0]);
            colorCount = Integer.parseInt(params[1]);
            if (params[2].trim().equals("auto_long")) {
                cleanMode = 2;
            } else {
                cleanMode = 1;
            }
            String path = params[3];
            String name = org.apache.commons.io.FilenameUtils.getBaseName(path);
            if (name.isEmpty()) {
                return;
            }
            File bmp = new File(AppUtils.getAppDataPath() + "user/" + name + "_colBN33");
            // An item whose output already exists is skipped, and the list end finishes the
            // activity.
            if (bmp.exists()) {
                autoConvertIndex++;
                if (autoConvertLines.size() <= autoConvertIndex) {
                    recycleBitmaps();
                    activity.finish();
                    return;
                } else {
                    continue;
                }
            }
            File file = new File(path);
            if (file.exists()) {
                // Decoding stops the search whether it succeeds or throws.
                try (FileInputStream fis = new FileInputStream(file)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    originalBitmap = BitmapFactory.decodeStream(fis);
                    Log.i("hogehoge", "" + name);
                    break;
                } catch (Exception e) {
                    break;
                }
            } else {
                Log.i("hogehoge", "not exist:" + path);
                autoConvertIndex++;
                if (autoConvertLines.size() <= autoConvertIndex) {
                    recycleBitmaps();
                    activity.finish();
                    return;
                }
            }
        }
        busy = false;
        // A new worker thread, in place of the last one, and paint setup come with every batch
        // item.
        initRendering();
        // Batch items render in color so the palette exists for the per-color cleaning that
        // autoRunPending starts.
        meshMode = false;
        updateToolbarVisibility(meshMode);
        autoRunPending = true;
        startProcessTask();
    }
    /**
     * Runs on the worker thread. In each round it looks for two palette entries whose shown colors
     * differ by under 10 in every channel. Example: (120, 60, 30) and (128, 64, 35) differ by 8, 4
     * and 5, so they match.
     */
    private void mergeSimilarColors() {
        for (int loop = 0; loop < 100; loop++) {
            int prevColorCount = colorList.size();
            for (int i = 0; i < colorList.size() - 1; i++) {
                // A palette of fewer than three colors is left as it is.
                if (colorList.size() < 3) break;
                int c1 = colorList.get(i);
                if (recoloredColors.containsKey(c1)) {
                    c1 = recoloredColors.get(c1);
                }
                int r1 = (c1 >> 16) & 0xFF;
                int g1 = (c1 >> 8) & 0xFF;
                int b1 = c1 & 0xFF;
                boolean found = false;
                int matchedIndex = -1;
                int matchedColor = 0;
                for (int j = 0; j < colorList.size(); j++) {
                    if (i == j) continue;
                    int c2 = colorList.get(j);
                    if (recoloredColors.containsKey(c2)) {
                        c2 = recoloredColors.get(c2);
                    }
                    int r2 = (c2 >> 16) & 0xFF;
                    int g2 = (c2 >> 8) & 0xFF;
                    int b2 = c2 & 0xFF;
                    if ((r1 - r2) * (r1 - r2) < 100 &&
                            (g1 - g2) * (g1 - g2) < 100 &&
                            (b1 - b2) * (b1 - b2) < 100) {
                        found = true;
                        matchedIndex = j;
                        matchedColor = c2;
                        break;
                    }
                }
                if (found) {
                    // The matched entry j is merged into its own nearest neighbour, which can be
                    // entry i or another entry closer to j.
                    selectedColorIndex = matchedIndex;
                    int nc = findNearestColor(matchedColor);
                    mergedColors.put(colorList.get(selectedColorIndex), nc);
                    for (Map.Entry<Integer, Integer> e : mergedColors.entrySet()) {
                        if (e.getValue().intValue() == colorList.get(selectedColorIndex).intValue()) {
                            e.setValue(nc);
                        }
                    }
                    needsButtonRebuild = true;
                    needsInvalidate = true;
                    needsHistoryPush = true;
                    // Re-rendering inline rebuilds colorList, so the next comparison sees the
                    // merged palette. This mirrors processTask's steps.
                    showingResult = false;
                    updateFitScale();
                    cropToGrid(originalBitmap);
                    quantizeColors(workingBitmap);
                    if (mergedColors != null && !mergedColors.isEmpty()) {
                        replaceColors(workingBitmap, mergedColors);
                    }
                    if (outlineOn) {
                        prepareOutline(workingBitmap);
                        applyBlackOutline(workingBitmap);
                    }
                    if (backgroundOn) {
                        prepareBackground(workingBitmap);
                        applyTransparentBg(workingBitmap);
                    }
                    if (!meshMode) {
                        buildColorList(workingBitmap);
                    }
                    if (recoloredColors != null && !recoloredColors.isEmpty()) {
                        replaceColors(workingBitmap, recoloredColors);
                    }
                    if (cleanPending) {
                        applyPixelOverrides(workingBitmap);
                    }
                    if (meshMode) {
                        workingBitmap = toGrayscale(workingBitmap);
                    }
                    showingResult = true;
                    updateFitScale();
                    // Same logic as pushHistory, but without updateHistoryButtons, so no view is
                    // touched from the worker thread.
                    if (needsHistoryPush) {
                        if (historyIndex == colorMapHistory.size()) {
                            colorMapHistory.add(new HashMap<Integer, Integer>(recoloredColors));
                            mergeMapHistory.add(new HashMap<Integer, Integer>(mergedColors));
                            if (150 < colorMapHistory.size()) {
                                colorMapHistory.remove(0);
                                mergeMapHistory.remove(0);
                            } else {
                                historyIndex++;
                            }
                        } else {
                            colorMapHistory.set(historyIndex, new HashMap<Integer, Integer>(recoloredColors));
                            mergeMapHistory.set(historyIndex, new HashMap<Integer, Integer>(mergedColors));
                            historyIndex++;
                            for (int k = historyIndex, historySize = colorMapHistory.size(); k < historySize; k++) {
                                colorMapHistory.remove(historyIndex);
                                mergeMapHistory.remove(historyIndex);
                            }
                        }
                    }
                    busy = false;
                    needsButtonRebuild = false;
                    needsInvalidate = false;
                    needsHistoryPush = false;
                    // After the loop's increment this restarts the scan at entry 0 against the new
                    // list.
                    i = -1;
                }
            }
            // A round that removed no color ends the merging. The loop is capped at 100 rounds.
            if (prevColorCount == colorList.size()) {
                break;
            }
        }
    }
}
