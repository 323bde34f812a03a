/*
 * Shows a zoomable paint-by-number figure in which each pixel of the source image is one cell, and
 * handles painting, saving and completion. onDraw drives loading: with no figure it posts
 * initTask, which decodes the image, builds the per-cell color tables and palette buttons and sets
 * the scales; the next draw then posts loadTask, which builds the painted layer and restores saved
 * progress. Touches are mapped to cells; a cell of the selected color is filled at once or queued
 * to a worker HandlerThread, whose flood fill marks cells and hands their drawing back to the UI
 * thread, while cells of another color get a faint hint. Per-color counters hide finished colors,
 * progress is exported as a PNG with one pixel per cell plus progress frames, and the last color
 * starts a zoom-out, fireworks and a popup for sharing, saving or resetting. release stops queued
 * work, joins the worker, saves and recycles the bitmaps.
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
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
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
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.ads.RewardedAdManager;
import com.galratix.ColorNo33_dog.drawable.AnimationEndCallback;
import com.galratix.ColorNo33_dog.explain.ExplainGuide;
import com.galratix.ColorNo33_dog.marker.MarkerFiles;
import com.galratix.ColorNo33_dog.galratixCameraFolder.BitmapStore;
import com.galratix.ColorNo33_dog.galratixPushButton.PushButton;
import com.galratix.ColorNo33_dog.popup.PopupHelper;
import com.galratix.ColorNo33_dog.progress.VideoMaker;
import com.galratix.ColorNo33_dog.util.AppUtils;
import com.galratix.ColorNo33_dog.util.ClipboardHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Zoom_view extends View
{
	/**
	 * Modes 1 to 3 build gridBitmap lazily in onDraw; modes 2 and 3 draw paintedBitmap at every
	 * zoom, and mode 3 also writes the cell numbers into gridBitmap.
	 */
	private int displayMode			= 0;// 0: normal, 1-3: alternative grid rendering
 	private float largeCellSize		= 7;// Cell size in pixels of gridBitmap
	private float midCellSize		= 7;// Cell size in pixels of paintedBitmap
	private float initialZoomFactor = 3;// Initial zoom relative to the view width
 	private float minZoomRatio 		= 1;// Minimum Zoom Ratio
 	private float maxZoomRatio 		= 30;// Maximum Zoom Ratio
	private boolean isSaveEnabled	= false;// if false, progress is not saved
    private float baseScale			= 1.0f; // Cell size at scale 1
    private float scaledWidth 		= 0.0f;// Scaled Bitmap Width
	private float scaledHeight 		= 0.0f;// Scaled Bitmap Height
	private Rect srcRect 			= null;// Part of SourceRect(for drawBitmap)
	private Rect largeRect			= null;// Scaled Size Rect(for drawBitmap)
	private Rect midRect			= null;// Scaled Size Rect(for drawBitmap)
	private Rect destRect 			= null;// Destination Rect(for drawBitmap)
	private int selectedColorIndex 	= 0;// Current Selected Color Button Index
    private float fitScale			= 1; // Fit to view, display Scale Number
    private float currentScale		= 1; // zoom scale Number Current
    /**
     * onDraw moves panX and panY by the zoom change from renderScale to currentScale around the
     * focus point, then sets renderScale equal to currentScale; code that repositions the image
     * sets it equal too, so no extra pan is added.
     */
    private float renderScale		= 1; // scale used in the previous frame
    private float dragStartX 		= 0; // Move X position on touchStart
    private float dragStartY 		= 0; // Move Y position on touchStart
    private float offsetX 			= 0; // movement after drag X
    private float offsetY 			= 0; // movement after drag Y
    private boolean isDragging		= false;// if true, drag moving
    private float anchorX 			= 0;// movement Point before drag X
    private float anchorY 			= 0;// movement Point before drag Y
    private double touchDistance	= 0;// Length of Long touch at Move
    private boolean isPinching		= false;// True if Pinching
    /**
     * Zero when there is no pinch, which makes onDraw's pan correction pivot on the view's
     * top-left corner; paintAlongTouch also overwrites it with each sampled touch point.
     */
    private float focusX			= 0;// True TouchEvent focus Point by Pinching
    private float focusY			= 0;// True TouchEvent focus Point by Pinching
    private Bitmap originalBitmap 	= null;// Source Bitmap
	private Bitmap grayBitmap		= null;// Source Bitmap, Gray, TouchArea(bottom)
	private Bitmap gridBitmap		= null;// Source Bitmap, Gray, TouchArea(top)
	private Bitmap paintedBitmap	= null;// Top Layer Bitmap by User Paint
    private Paint bitmapPaint		= null;// Paint for bitmapPaint
    private Paint cellPaint			= null;// Paint for Cell bg Fill
    private Paint gridPaint			= null;// Paint for Cell Border
    private Paint colorPaint		= null;// Paint for Fill Cell obn PaintBitmap
    private Paint currentColorPaint	= null;// Paint for Fill Cell obn PaintBitmap(Current Color)
    private Paint hintPaint			= null;// Paint for Fill Cell obn PaintBitmap(A little White)
    private Paint eraserPaint		= null;// Paint for Clear Cell obn PaintBitmap
    private Paint textPaint			= null;// Paint for drawText
    private Paint highlightPaint	= null;// Paint for Stroke Navigation Rect
    private ScaleGestureDetector scaleDetector = null;
    private ColorByNumberActivity parentActivity = null;// Parent Activity
	private Activity activity		= null;// This activity Holder

	private boolean vibrationEnabled = true;
	private static int MODE_NONE = 0;
    private static int MODE_DRAG = 1;
    private static int MODE_ZOOM = 2;
	int touchSlop 					= 10;// Touch Area for MotionEvent(Pixel)
	/**
	 * Gesture state of the current touch, one of MODE_NONE, MODE_DRAG or MODE_ZOOM; only MODE_ZOOM
	 * forwards events to the scale detector.
	 */
	private int touchMode;
	/**
	 * Copied from getWidth and getHeight at the start of every onDraw; initPaintsAndScale reads
	 * them, which is why initialisation waits for the first draw.
	 */
	float viewWidth;
	float viewHeight;
	private int figureSource;// File or Resource
	private String figureName;// File or Resource Name
	private String figurePath;// Full Path
	float density;// for View Layout coordina(Not Pixel)
	private ProgressDialog progressDialog;// for Initilize loadingMessage
	ArrayList<TextView> countViews;// for display View, Progress Count of each Color
	ArrayList<PushButton> colorButtons;// for Painting Color Button "Color Buttons" on ButtonLayout
	private Toast toast;// Alert Message Toast
	Long touchDownTime;// for LongClick detect
    /**
     * Cells waiting for the worker thread; each run of cellPaintTask polls one entry, so every add
     * here is paired with one post of that task.
     */
    private Queue<int[]> pendingCells = new ConcurrentLinkedQueue<int[]>();// for CellPaint Queue
    /**
     * Cells floodFill has already marked as filled on the worker, waiting for the UI thread to
     * draw them into paintedBitmap.
     */
    private Queue<int[]> uiPaintQueue = new ConcurrentLinkedQueue<int[]>();// for CellPaint Queue
	private boolean gridShown;
	float panelSize;// Lengh of Navigator View
	private AnimationDrawable fireworksDrawable;
	/**
	 * Translation that keeps the zoom focus fixed while scaling, recomputed in every onDraw and
	 * applied before the scale; together with savedOffsetX/Y it gives a cell's screen position.
	 */
	float panX = 0;
	float panY = 0;
	private boolean isZoomAnimating;
	private float zoomStep;//Until the screen is fully zoomed out
	String[][] cellColorIds;// Color ID at Each Cell to Collect Cell Area
	String[][] userColorIds = cellColorIds = null;// Color ID at Each Cell to Inform ColorID User Painted Cell
	int[][] cellColors = null;// Color at Each Cell for Show Cell Area
    boolean[][] cellFilled = null;// Filled or not Each Cell
    ArrayList<Integer> paletteColors = null;// List of Color for Color Button"Color Button
    ArrayList<Integer> colorTotals = null;// Total count of Color Cell
    ArrayList<Integer> colorDone = null;// Painted count of Color Cell
    ArrayList<Boolean> paletteDark = null;// True if paletteColor is Dark
    HashMap<Integer, Integer> paletteIndexMap = null;// paletteIndex From Color
	/**
	 * Created on the thread that constructs the view, which is the UI thread; floodFill posts its
	 * drawing back through it.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Replaced in setupFigure by a handler on workerThread; until then, fills posted here would
	 * run on the thread that created the view.
	 */
	private Handler workerHandler = new Handler();
    private HandlerThread workerThread ;
	/**
	 * Set while initTask or loadTask is pending and while the worker runs a flood fill; touches,
	 * buttons and most of onDraw are skipped while it is true.
	 */
	private boolean isBusy = false;
	/**
	 * True only while the worker fills, so onDraw keeps drawing during a fill even though isBusy
	 * is set.
	 */
	private boolean isWorkerBusy = false;
	Bitmap panelBitmap = null;
	float textAscent = 0;
	float textBaseline = 0;
	private Rect panelDestRect = null;
	private Rect panelSrcRect = null;
	private Rect previewDestRect = null;
	/**
	 * Last cell handled by paintAlongTouch, used to skip repeats within one stroke; ACTION_UP sets
	 * lastCellX to -1.
	 */
	int lastCellX = 0;
	int lastCellY = 0;
	/**
	 * Previous touch point of the stroke; zero means there is none, so paintAlongTouch does not
	 * interpolate from it.
	 */
	float prevFocusX = 0;
	float prevFocusY = 0;
	/**
	 * Offsets after onDraw clamped them into bounds; ACTION_DOWN restarts dragging from these, not
	 * from the raw offsetX/Y.
	 */
	private float savedOffsetX = 0;
	private float savedOffsetY = 0;
	/**
	 * Posted by the first onDraw behind a spinner; loads the figure and builds tables and palette,
	 * then clears isBusy and redraws, which lets onDraw reach the loadTask step.
	 */
	private Runnable initTask = new Runnable(){
		@Override
		public void run() {
			initPaintsAndScale();

			isBusy = false;
			if(activity != null && !activity.isFinishing() && progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			invalidate();
		}
	};
	boolean isFigureLoaded = false;
	/**
	 * Posted by onDraw once originalBitmap exists but paintedBitmap does not, including after
	 * resetFigure drops paintedBitmap. It enables saving, builds the painted layer, restores
	 * progress into it and refreshes counters; isFigureLoaded is set last, so restored colors do
	 * not vibrate and release only exports a loaded figure.
	 */
	private Runnable loadTask = new Runnable(){
			@Override
			public void run() {
				isSaveEnabled = true;// Save Progress
				paintedBitmap = getBmpColoredRect();
				restoreProgress(figureName + ".png");
				isBusy = false;
				updateColorProgress(0);
				if(activity != null && !activity.isFinishing() && progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(gridShown){
					renderColoredBitmap(paintedBitmap);
				}
				invalidate();
				isFigureLoaded = true;
			}
		};
	/**
	 * Set whenever an unfilled cell is touched or autoFill runs; zoomAnimator plays the fireworks
	 * at the end of the completion zoom only when it is set, and clears it.
	 */
	boolean fireworksPending = false;
	/**
	 * Count of cells marked filled, white ones included, kept by setCellFilled; it decides which
	 * progress frame is saved.
	 */
	int totalPainted;
	/**
	 * Set to width × height on the first counted fill after painting starts; progressStep is one
	 * hundredth of it, e.g. 4800 cells give a frame every 48 fills.
	 */
	int totalCells;
	int progressStep;
	boolean adFree;
	/**
	 * Ensures the hardware layer is requested only on the first draw.
	 */
	boolean layerTypeSet;
	private TextView popup_video_txt = null;
	private int lastSelectedIndex = -1;
	private double lastScale = -1.0d;
	private double lastPinchDistance = 0.0d;
	private int lastFocusIndex = -1;
	/**
	 * Runs on the worker: takes one queued cell and flood-fills from it through a Canvas on
	 * paintedBitmap, holding isBusy and isWorkerBusy meanwhile, then posts a UI step that
	 * continues an auto-fill chain. An empty queue only toggles the flags.
	 */
	private Runnable cellPaintTask = new Runnable() {
		@Override
		public void run() {
			int[] cellIndex = pendingCells.poll();
			Canvas canvas = new Canvas(paintedBitmap);
			isBusy = true;
			isWorkerBusy = true;
			if(cellIndex != null)floodFill(cellIndex[0], cellIndex[1], canvas);
			isBusy = false;
			isWorkerBusy = false;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Once a fill ends, auto-fill continues with the next cell, so a chain runs
					// until no unfilled cell is left, autoFilling is cleared or the view is released.
					if(MarkerFiles.hasFirstMarker() && autoFilling && paintedBitmap != null)autoFill(null);
				}
			});
		}
	};
	/**
	 * Set by autoFill to keep the chain started from the tool button's long press going.
	 */
	private boolean autoFilling = false;
	private int autoFillX;
	private int autoFillY;
	private int autoFillColor;
	/**
	 * Set by a hold detected in onTouchEvent or by gestureDetector; while true, moving paints
	 * along the finger instead of panning.
	 */
	Boolean isLongPressed = false;
	/**
	 * Reused across floodFill calls on the worker; keys are "x_y" strings of cells already queued,
	 * so no cell enters floodCells twice.
	 */
	private HashSet<String> visitedCells = null;
	/**
	 * Breadth-first list for floodFill; it grows while being iterated, so the index loop also
	 * reaches cells appended during the fill.
	 */
	private ArrayList<int[]> floodCells = null;


	   /**
	    * Handles pinch scaling only; the scale is clamped to 1 to 30 times fitScale, e.g. with
	    * fitScale 0.333 between 0.333 and 10.
	    */
	   private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
				if(isBusy)return true;
				isLongPressed = false;
				// Restarting the hold timer keeps a pinch from being taken for a long press.
				touchDownTime = Long.valueOf(System.nanoTime());//Reset LongClick StartTime
                currentScale *= detector.getScaleFactor();
                currentScale = Math.max(minZoomRatio * fitScale, Math.min(currentScale, maxZoomRatio * fitScale)); // Max minZoomRatio x, 元のサイズ以下にはならない
                invalidate();
				return true;
            }

	   }

	/**
	 * Both constructors only bind the activity and the scale detector; figure setup comes later
	 * through setupFigure.
	 */
	public Zoom_view(Context context)
	{
		super(context);
		init(context);
	}



	public Zoom_view(Context context, AttributeSet attr) {
        super(context, attr);
    	init(context);
    }

	/**
	 * Supplies the rewarded-ad manager used by the completion popups.
	 */
	public void setParentActivity(ColorByNumberActivity activity) {
		parentActivity = activity;
	}

    /**
     * Reads the vibration preference, starts the worker thread that flood fills run on, stores
     * which figure to load and wires the back, complete and grid buttons; the figure itself is
     * loaded later by onDraw.
     */
    public void setupFigure(int res, String figureName, String figurePath) {
		vibrationEnabled = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("flagVibration", true);
		activity.findViewById(R.id.iv_fireworks).setVisibility(View.INVISIBLE);
		// Worker Thread for queued cell painting
		workerThread = new HandlerThread("other");
		workerThread.start();
		// Only after this do cell fills run off the UI thread; release later quits this thread and
		// joins it.
		workerHandler = new Handler(workerThread.getLooper());

        this.figureSource = res;
		this.figureName = figureName;
		this.figurePath = figurePath;
		// Starts invisible; onFigureCompleted, or a figure already marked complete, makes it
		// visible, and it reopens the completion popup.
		Button btnComp = ((Button)activity.findViewById(R.id.btnComp));
		btnComp.setVisibility(View.INVISIBLE);
		btnComp.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(isBusy)return;
				showCompletePopup();
			}
		});
		Button btnBack = ((Button)activity.findViewById(R.id.btnBack));
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(isBusy)return;
				activity.finish();
			}
		});
        ToggleButton grid = ((ToggleButton)activity.findViewById(R.id.togGridShowHide));
        grid.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// While busy the click is undone by toggling back, so the checked state keeps
				// matching gridShown.
				if(isBusy){
					((ToggleButton)arg0).toggle();
					return;
				}
				if (((ToggleButton)(arg0)).isChecked()) {
					gridShown = true;
				} else {
					gridShown = false;
				}
				// Rebuilds the painted layer so the borders around unfilled cells of the selected
				// color appear or vanish.
				renderColoredBitmap(paintedBitmap);
				invalidate();
				// Logs native and Java heap sizes in megabytes (bytes divided by 1,000,000) on
				// each toggle.
				Log.i("hogehoge", ":" + String.format("native(MB) allnow:%.1f used:%.1f free:%.1f",
	    				((double)Debug.getNativeHeapSize())/1000000
	    				,((double)Debug.getNativeHeapAllocatedSize())/1000000
	    				,((double)Debug.getNativeHeapFreeSize())/1000000
	    	    			));
	    		Log.i("hogehoge", ":" + String.format("java  (MB) allnow:%.1f used:%.1f free:%.1f all:%.1f",
	    				((double)Runtime.getRuntime().totalMemory())/1000000
	    				,((double)(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()))/1000000
	    				,((double)Runtime.getRuntime().freeMemory())/1000000
	    				,((double)Runtime.getRuntime().maxMemory())/1000000
	    				));
			}
		});
        grid.setVisibility(View.VISIBLE);
        // Flips the toggle from its layout state while gridShown is forced true, so borders start
        // shown.
        grid.toggle();
        gridShown = true;
    	invalidate();
		// A figure already marked complete opens with the complete button and without the grid
		// toggle.
		if(FigureCompletionStore.loadCompleted().contains(figureName)){
			btnComp.setVisibility(View.VISIBLE);
			activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
		}
    }

    /**
     * Stops pending init, load and zoom tasks and queued fills, ends the worker, saves a loaded
     * figure through exportFigure and recycles the bitmaps; afterwards the view holds no bitmaps.
     */
    public void release(){
		//Stop all Rutines 1st
		uiHandler.removeCallbacks(initTask);
		uiHandler.removeCallbacks(loadTask);
		uiHandler.removeCallbacks(zoomAnimator);
		workerHandler.removeCallbacks(cellPaintTask);
		if(activity != null && !activity.isFinishing() && progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		// Quitting from inside the worker's own queue lets a fill already running finish first;
		// pending cellPaintTask posts were removed just above.
		workerHandler.post(new Runnable() { public void run() {
			workerThread.quit();
			workerThread = null;
		}});
		// Waits for that fill to end, so it no longer draws into the bitmaps recycled below.
		try{
			workerHandler.getLooper().getThread().join();
		}catch(InterruptedException e){
		}
		isBusy = false;
		// Only a figure whose loadTask finished is exported, so a view that never loaded writes no
		// progress image.
		if(isFigureLoaded){
    		exportFigure(false);
    		isFigureLoaded = false;
		}
		recycleBitmaps();
	}

	/**
	 * Runs on the UI thread from initTask: loads the figure, sizes the cached layers, builds the
	 * cell tables and palette, creates every Paint and derives the scales from the current view
	 * width.
	 */
	private void initPaintsAndScale() {
		bitmapPaint = new Paint();
		bitmapPaint.setColor(Color.argb(255,255,0,255)); //テスト用紫
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setFilterBitmap(false);// 拡大時狭線補完
		BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        // -4 tries a PNG asset and then renders an SVG asset; other values are decoded as a
        // drawable resource, and if that yields nothing loadFigureBitmap tries the file at
        // figurePath.
        if(figureSource == -4){
        	originalBitmap = AssetImages.loadOriginalPng(figureName + ".png", activity);
        	if(originalBitmap == null)originalBitmap = AssetImages.renderSvg(figureName + ".svg", activity, false, 240, false, true);
        }else{
        	originalBitmap = BitmapFactory.decodeResource(this.getResources(), figureSource, opts);
        }
        if(originalBitmap == null){
        	originalBitmap = loadFigureBitmap(figureSource, figurePath ,figureName);
        }
		// With no image the activity is finished, but a placeholder resource is still decoded so
		// the rest of this method has a bitmap to work on.
		if(originalBitmap == null){
			activity.finish();
			originalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.nothing, opts);
		}
		
		// Shrinks both cell sizes by 1 until the mid-size layer is at most 2,000,000 pixels; e.g.
		// a 250 × 250 figure goes from 7 (3,062,500) to 6 (2,250,000) to 5 (1,562,500).
		while(2000000F < originalBitmap.getWidth()*midCellSize*originalBitmap.getHeight()*midCellSize){
			//Decrease cellSize if overFlow memmory
			midCellSize -= 1;
			largeCellSize -= 1;
		}
		grayBitmap = toGrayscale(originalBitmap);
		buildCellGrid(originalBitmap);
		((LinearLayout)activity.findViewById(R.id.llBtn)).removeAllViews();
		buildPalette();
		// Makes the image three view widths wide at scale 1: for a 1080-pixel view and 60-cell
		// width baseScale is 54, so destRect is 3240 wide and one cell covers 54 units.
		baseScale = initialZoomFactor * viewWidth / originalBitmap.getWidth();
		srcRect = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
		// largeRect and midRect cover the whole grid and painted layers, which are drawn scaled
		// into destRect.
		largeRect = new Rect(0, 0, (int)(originalBitmap.getWidth() * largeCellSize), (int)(originalBitmap.getHeight() * largeCellSize));
		midRect = new Rect(0, 0, (int)(originalBitmap.getWidth() * midCellSize), (int)(originalBitmap.getHeight() * midCellSize));
		destRect = new Rect(0, 0, (int)(originalBitmap.getWidth() * baseScale), (int)(originalBitmap.getHeight() * baseScale));
		scaledWidth = originalBitmap.getWidth() * baseScale;
		scaledHeight = originalBitmap.getHeight() * baseScale;

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(false);
		textPaint.setColor(Color.argb(255,0,0,0));
		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(0);
		gridPaint.setAntiAlias(false);
		gridPaint.setColor(Color.argb(255,100,100,100));
		cellPaint = new Paint();
		cellPaint.setStrokeWidth(0);
		cellPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		cellPaint.setAntiAlias(false);
		cellPaint.setColor(Color.argb(255,255,255,255));
		colorPaint = new Paint();
		colorPaint.setStrokeWidth(0);
		colorPaint.setStyle(Paint.Style.FILL);
		colorPaint.setAntiAlias(false);
		colorPaint.setColor(Color.argb(255,255,255,255));
		currentColorPaint = new Paint(colorPaint);
		hintPaint = new Paint();
		hintPaint.setStrokeWidth(0);
		hintPaint.setStyle(Paint.Style.FILL);
		hintPaint.setAntiAlias(false);
		hintPaint.setColor(Color.argb(55,255,255,255));
		eraserPaint = new Paint();
		eraserPaint.setStrokeWidth(0);
		eraserPaint.setStyle(Paint.Style.FILL);
		eraserPaint.setColor(Color.argb(255,255,255,255));
		eraserPaint.setAntiAlias(false);
		// DST_OUT with an opaque color turns what lies under the drawn area transparent, which is
		// how cells are wiped before a translucent repaint.
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		highlightPaint = new Paint();
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeWidth(3.0f);
		highlightPaint.setAntiAlias(false);
		highlightPaint.setColor(Color.argb(255,0,200,0));

		// Zoom at which the image exactly spans the view width: viewWidth / (3 × viewWidth) = 1/3,
		// since scaledWidth is three view widths.
		fitScale = viewWidth / scaledWidth;
		currentScale = fitScale;

		// Text is sized for the units it is drawn in: largeCellSize when numbers go into
		// gridBitmap, baseScale when onDraw draws them per cell under the zoom.
		if(displayMode == 3){
			updateTextPaint(largeCellSize);
		}else{
			updateTextPaint(baseScale);
		}
		density = getResources().getDisplayMetrics().density;
		// Navigator panel side of 70 dp, also the top margin below which onDraw keeps the image's
		// top edge.
		panelSize = 70 * density;
		initNavigatorRects();
		// Scales the slop with the smaller view side in dp, clamped to 10..20 pixels: 360 dp gives
		// 10, 600 dp gives 15, 840 dp or more gives 20.
		touchSlop = (int)((((Math.min(viewWidth, viewHeight) / density) - 360) / 240.0f * 5) + 10);
		touchSlop = Math.max(10, touchSlop);
		touchSlop = Math.min(20, touchSlop);
	}



    /**
     * Converts row by row to luminance (0.3 R + 0.59 G + 0.11 B) and lifts it 60% toward white,
     * keeping alpha: black becomes 153 and a luminance of 100 becomes 193. If reading a row
     * throws, the loop stops and the remaining rows stay as created.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();
        int[] pix = new int[width];
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for(int y = 0; y < height; y++){
			try{
				bmpOriginal.getPixels(pix, 0, width, 0, y, width, 1);
        		for(int x = 0; x < width; x++) {
        			int color = pix[x];
        			int a = (color >> 24) & 0xFF;
        			int r = (color >> 16) & 0xFF;
        			int g = (color >> 8) & 0xFF;
        			int b = color & 0xFF;
        			int m = (int)(0.3 * r + 0.59 * g + 0.11 * b);
        			// 背景を薄くする
        			float adjust = 0.6F;
        			m = (int)(m + (255.0F - m) * adjust);
        			pix[x] = Color.argb(a, m, m, m);
        		}
				bmpGrayscale.setPixels(pix, 0, width, 0, y, width, 1);
			}catch(Exception e){
				break;
			}
    	}
    	return bmpGrayscale;
	}


    /**
     * Fills the per-cell tables from the figure's pixels, one cell per pixel. Transparent pixels
     * get id "-1", exactly opaque white ones get "white" and start filled, and every other ARGB
     * value, alpha included, gets a palette index in order of first appearance scanning rows top
     * to bottom, with its cells counted in colorTotals. An exception stops the scan, leaving later
     * cells unset.
     */
    private void buildCellGrid(Bitmap originalBitmap) {
		cellColorIds 	= new String	[originalBitmap.getWidth()][originalBitmap.getHeight()];
		userColorIds 	= new String	[originalBitmap.getWidth()][originalBitmap.getHeight()];
		cellColors 		= new int		[originalBitmap.getWidth()][originalBitmap.getHeight()];
		cellFilled 		= new boolean	[originalBitmap.getWidth()][originalBitmap.getHeight()];
		paletteIndexMap = new HashMap<Integer, Integer>();
		paletteColors	= new ArrayList<Integer>();
		colorTotals		= new ArrayList<Integer>();
		colorDone		= new ArrayList<Integer>();
		paletteDark		= new ArrayList<Boolean>();
		try{
			int width = originalBitmap.getWidth();
			int height = originalBitmap.getHeight();
			int[] pix = new int[width];
			for(int y = 0; y < height; y++){
				originalBitmap.getPixels(pix, 0, width, 0, y, width, 1);
				for(int x = 0; x < width; x++) {
					int color = pix[x];
					int a = (color >> 24) & 0xFF;
					int r = (color >> 16) & 0xFF;
					int g = (color >> 8) & 0xFF;
					int b = color & 0xFF;
					if(a==0){
						cellColorIds[x][y] = "-1";
						cellColors[x][y] = color;
					}else if(0 == 255 - a + 255 - r + 255 - g + 255 - b){// white (no Paint)
						// Counted through setCellFilled, so totalPainted includes white cells;
						// paintCounter is still 0 here, so no progress frame is written.
						setCellFilled(x, y, true, activity);
						cellColorIds[x][y] = "white";
						cellColors[x][y] = color;
					}else{
						if( ! paletteIndexMap.containsKey(color)){
							paletteIndexMap.put(color, paletteColors.size());
							paletteColors.add(color);
							colorTotals.add(0);
							colorDone.add(0);
							// Palette entries with luminance below 127 get white button labels in
							// buildPalette.
							if((int)(0.3 * r + 0.59 * g + 0.11 * b) < 127){
								paletteDark.add(true);
							}else{
								paletteDark.add(false);
							}
						}
						int index = paletteIndexMap.get(color);
						cellColorIds[x][y] = String.valueOf(index);
						cellColors[x][y] = color;
						colorTotals.set(index, colorTotals.get(index) + 1);
					}
					userColorIds[x][y] = "";
				}
			}
		}catch(Exception e){
		}
	}




    /**
     * Only ids -1 and -2 read anything: -1 decodes the file at filePath as a stream and -2 hands
     * the path to BitmapStore. Any other id, a missing file or an exception yields null;
     * figureName is not used.
     */
    public static Bitmap loadFigureBitmap(int figureId, String filePath, String figureName){//not support assets
        Bitmap bitmap = null;
        File savedFile = new File(filePath);
        if (savedFile.exists()) {
	        try {
	        	if(figureId == -1){
		        	try(FileInputStream fis = new FileInputStream(savedFile)){
			        	BitmapFactory.Options options = new BitmapFactory.Options();
			        	options.inScaled = false;
			            bitmap = BitmapFactory.decodeStream(fis);
		        	}
	        	}else if(figureId == -2){
	        		bitmap = BitmapStore.load(savedFile.getAbsolutePath());
	        	}
	        } catch (Exception e) {
	        }
	    }
        return bitmap;
    }

	/**
	 * Rebuilds fill state from an image with one pixel per cell. For a figure marked complete that
	 * image is the source figure itself, so every cell matches; otherwise it is the progress PNG
	 * written by exportFigure. Nothing is restored unless the image has the same size as
	 * originalBitmap.
	 */
	private void restoreProgress(String figFileName) {

        File appDataDir = new File(AppUtils.getAppDataPath());
        if(!appDataDir.exists()){appDataDir.mkdirs();}
        File figDir = new File(AppUtils.getAppDataPath() + "fig");
        if(!figDir.exists()){figDir.mkdirs();}

        Bitmap bitmap = null;
        boolean isComplete = FigureCompletionStore.loadCompleted().contains(figureName);
        if(isComplete){
        	BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
        	if(figureSource == -2 || figureSource == -3 || figureSource == -4){
	        	if(figureSource == -2){
		        	// The figure name is split on this fixed marker; only when exactly two parts
		        	// result is the second one used as a file name under "user/".
		        	String userFileName = "099_user__100_";
		        	String[] separated = figureName.split(userFileName);
		        	if(separated.length == 2){
		        		File savedFile = new File(AppUtils.getAppDataPath() + "user/" + separated[1]);
				        try {
				            bitmap = BitmapStore.load(savedFile.getAbsolutePath());
				        } catch (Exception e) {
				        }
		    		}
	        	}else if(figureSource == -4){//svg/png
	            	bitmap = AssetImages.loadOriginalPng(figureName + ".png", activity);
	            	if(bitmap == null)bitmap = AssetImages.renderSvg(figureName + ".svg", activity, false, 240, false, true);
	        	}
        	}else if(figureSource == -1){
        		bitmap = loadFigureBitmap(figureSource, figurePath, figureName);
        	}else{
        		bitmap = BitmapFactory.decodeResource(activity.getResources(), figureSource, opts);
        	}
		}else{
			File savedFile = new File(AppUtils.getAppDataPath() + "fig/" + figFileName);
			if (savedFile.exists()) {
				try (FileInputStream fis = new FileInputStream(savedFile)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					bitmap = BitmapFactory.decodeStream(fis);
				} catch (Exception e) {
				}
			}
		}


        if( bitmap != null
	              && originalBitmap.getWidth() == bitmap.getWidth()
	              && originalBitmap.getHeight() == bitmap.getHeight()){

			try{
				int height = bitmap.getHeight();
				int width = bitmap.getWidth();
				int[] pix = new int[width];
				Canvas canvas = new Canvas(paintedBitmap);
				hintPaint.setAlpha(55);
				for(int y = 0; y < height; y++){
					bitmap.getPixels(pix, 0, width, 0, y, width, 1);
					for(int x = 0; x < width; x++) {//Collectly Filled Cell
						if(cellColorIds[x][y].equals("-1")
								|| cellColorIds[x][y].equals("white")
								|| cellFilled[x][y]){continue;}
						// A pixel equal to the cell's own color counts as correctly filled;
						// paintCounter is 0 during loading, so setCellFilled writes no progress
						// frame.
						if(cellColors[x][y] == pix[x]){
							setCellFilled(x, y, true, activity);
							colorPaint.setColor(cellColors[x][y]);
							fillCell(canvas, x, y, colorPaint, midCellSize);
							int index = paletteIndexMap.get(pix[x]);
							colorDone.set(index, colorDone.get(index) + 1);
							continue;
						}
						if(!paletteIndexMap.containsKey(pix[x])){
							//theColor is not contained in figure
							continue;
						}
						// Any other palette color is the user's wrong pick, stored as a hint index
						// for later renders; transparent pixels of unpainted cells are never
						// palette colors, so the check above skips them.
						userColorIds[x][y] = String.valueOf(paletteIndexMap.get(pix[x]));
						hintPaint.setColor(cellColors[x][y]);
						fillCell(canvas, x, y, eraserPaint, midCellSize);
						fillCell(canvas, x, y, hintPaint, midCellSize);
					}
				}
				// Counters and hidden buttons are refreshed from index 1; loadTask calls
				// updateColorProgress(0) right afterwards for index 0.
				for(int i=1; i<paletteColors.size(); i++){//disable buttons of completed colors
					countViews.get(i).setText(String.valueOf(colorDone.get(i)) + "/" + String.valueOf(colorTotals.get(i)));
					if(colorDone.get(i).intValue() == colorTotals.get(i).intValue()){
						countViews.get(i).setBackgroundColor(Color.BLACK);
						countViews.get(i).setTextColor(Color.WHITE);
						colorButtons.get(i).setText("OK");
						countViews.get(i).setVisibility(View.GONE);
						colorButtons.get(i).setVisibility(View.GONE);
					}
				}
			}catch(Exception e){
			}
	    }
	}

	/**
	 * Writes one pixel per cell: the true color for filled cells (white included), the picked
	 * palette color for hint cells and transparent for the rest, the format restoreProgress reads
	 * back. For sharing, a 320-pixel-wide copy goes to share/<name>_320.png, e.g. 60 × 80 cells
	 * give 320 × 426; otherwise the full-size image replaces fig/<name>.png. Returns saveBitmap's
	 * result, or false with no figure.
	 */
	private boolean exportFigure(boolean isForShare) {
	    if (originalBitmap == null) {return false;}
		int height = originalBitmap.getHeight();
		int width = originalBitmap.getWidth();
		Bitmap rect = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		int transparent = Color.argb(0, 0, 0, 0);

	    try{
			// Filled column by column into a flat row-major array, index x + y × width.
			int[] pix = new int[width * height];
			rect.getPixels(pix, 0, width, 0, 0, width, height);
	    	for(int x = 0; x < width; x++) {
	    		for(int y = 0; y < height; y++){
	    			int setColor = transparent;
	    			if(cellFilled[x][y]){
	    				setColor = cellColors[x][y];
	    			}else if( ! userColorIds[x][y].equals("")){
	    				setColor = paletteColors.get(Integer.parseInt(userColorIds[x][y]));
	    			}else if(cellColorIds[x][y].equals("-1")){
	    				setColor = transparent;
	    			}
	    			pix[x+y*width] = setColor;
	    		}
	    	}
			rect.setPixels(pix, 0, width, 0, 0, width, height);
		}catch(Exception e){}

		boolean isSuccess = false;
		if(isForShare){
			Bitmap smallerRect = Bitmap.createScaledBitmap(rect, 320, rect.getHeight() * 320 / rect.getWidth(), false);
			isSuccess = saveBitmap(smallerRect, figureName + "_320" + ".png", "share", activity);
			if(smallerRect != null){
				smallerRect.recycle();
			}
		}else{
			isSuccess = saveBitmap(rect, figureName + ".png", "fig",activity);
		}
		if(rect != null){
			rect.recycle();
		}
		if(!isForShare){
			// Only the progress save goes on to FigureImageUtil.renderFigure.
			FigureImageUtil.renderFigure(figureSource, figureName, figurePath, activity, false, false);
		}
		return isSuccess;
	}

    /**
     * Writes the bitmap as PNG to <app data>/<dirName>/<figureName>, creating the folders, and
     * asks the media scanner to index it. The bitmap is recycled in every case, so callers must
     * not use it afterwards; false means the write threw.
     */
    public static boolean saveBitmap(Bitmap bitmap, String figureName, String dirName, Context context){
        File appDataDir = new File(AppUtils.getAppDataPath());
        if(!appDataDir.exists()){appDataDir.mkdirs();}
        File dataDir = new File(AppUtils.getAppDataPath() + dirName);
        if(!dataDir.exists()){dataDir.mkdirs();}

        boolean isSuccess = true;
        File outputFile = new File(dataDir, figureName);
    	try{
            OutputStream outputStream = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            try{
        		MediaScannerConnection.scanFile(context, new String[]{outputFile.getAbsolutePath()}, null, null);
            }catch(Exception e){
            }
    	}catch(Exception e){
    		isSuccess = false;
    	}finally{
   			if(bitmap != null) bitmap.recycle();
		}
    	return isSuccess;
    }

    /**
     * Sums done and total cells over all colors for the header text; 37 of 120 shows 30%, and with
     * no palette cells the 0/0 division gives NaN, which the int cast turns into 0%.
     */
    private void updateTotalCount(){
		int totalCountDone = 0;
		int totalCount = 0;
		for(int i = 0; i < colorDone.size(); i++){
			totalCountDone += colorDone.get(i);
			totalCount += colorTotals.get(i);
		}
		((TextView)activity.findViewById(R.id.txtTotalCount)).setText(
				totalCountDone + "/" + totalCount + "(" + (int)Math.floor(100.0d * totalCountDone / totalCount) + "%)");
		// Exports whenever a progress update happens while paintCounter is a multiple of 100 above
		// 10, e.g. at 100 or 200.
		if(isSaveEnabled && 0 == paintCounter % 100 && 10 < paintCounter ){//Export every 100 paint actions
			exportFigure(false);
		}
	}

	/**
	 * Refreshes one color's counter and the total; when that color is finished it turns the
	 * counter black, labels the button OK, hides both and selects the first unfinished color in
	 * palette order, or runs completion when none is left.
	 */
	private void updateColorProgress(int colorIndex) {
		countViews.get(colorIndex).setText(String.valueOf(colorDone.get(colorIndex)) + "/" + String.valueOf(colorTotals.get(colorIndex)));
		updateTotalCount();
		if(colorDone.get(colorIndex).intValue() == colorTotals.get(colorIndex).intValue()){
			countViews.get(colorIndex).setBackgroundColor(Color.BLACK);
			countViews.get(colorIndex).setTextColor(Color.WHITE);
			colorButtons.get(colorIndex).setText("OK");
			// Requiring the counter still visible makes it vibrate once per color, and requiring
			// isFigureLoaded keeps colors finished by restoring progress silent.
			if(countViews.get(colorIndex).getVisibility() == View.VISIBLE && isFigureLoaded && vibrationEnabled){
				Vibrator vib = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(300);//300ms
			}
			countViews.get(colorIndex).setVisibility(View.GONE);
			colorButtons.get(colorIndex).setVisibility(View.GONE);

			//find the next color
			boolean isAllComplete = true;
			for(int i=0; i<paletteColors.size(); i++){
				if(colorDone.get(i).intValue() != colorTotals.get(i).intValue()){
					isAllComplete = false;
					Button btn = colorButtons.get(i);
					selectColor(btn);
					break;
				}
			}
			if(isAllComplete){
				onFigureCompleted();
			}
		}
	}

	/**
	 * Recording completion here makes the next restoreProgress load the source figure instead of
	 * the progress file.
	 */
	private void onFigureCompleted() {
		activity.findViewById(R.id.btnComp).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
		FigureCompletionStore.markCompleted(figureName);
		startZoomAnimation();
	}

    /**
     * Steps currentScale by zoomStep every 5 ms until it is within 0.1 of fitScale, then snaps to
     * fitScale, centres the image and plays fireworks if pending. From 3.333 with fitScale 0.333
     * the step is -0.1, so it takes about 29 ticks.
     */
    private Runnable zoomAnimator = new Runnable() {
        @Override
        public void run() {
            currentScale += zoomStep;
            invalidate();
            // Stops within 0.1 above fitScale, or once past it, then snaps exactly to it and
            // re-centres the image.
            if (0.1 < currentScale - fitScale) {
                uiHandler.postDelayed(this, 5);
            } else {
                currentScale = fitScale;
				if(!isPinching){
					focusX = 0;
					focusY = 0;
				}
				float originalWidth = originalBitmap.getWidth() / 2f;
				float originalHeight = originalBitmap.getHeight() / 2f;
				// With currentScale equal to fitScale the image is exactly viewWidth wide, so
				// offsetX comes out 0 and offsetY centres it vertically, e.g. 180 for a 1440-high
				// image in an 1800-high view.
				offsetX = -(originalWidth * baseScale * currentScale) + viewWidth / 2f;
            	offsetY = -(originalHeight * baseScale * currentScale) + viewHeight / 2f;
				panX = 0;
				panY = 0;
				savedOffsetX = offsetX;
				savedOffsetY = offsetY;
				anchorX = offsetX;
				anchorY = offsetY;
				// Equal scales stop onDraw from adding a zoom pan on top of the new offsets.
				renderScale = (currentScale);
                invalidate();
				if(fireworksPending){
					fireworksPending = false;
					playFireworks();
				}
				if(toast != null){
					toast.cancel();
				}
				toast = Toast.makeText(activity, activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT);
				toast.show();
				isZoomAnimating = false;
            }
        }
    };

	/**
	 * Spreads the zoom-out over about 30 frames but never steps by less than 0.1; when already at
	 * fitScale the step is -0.1, the first tick overshoots and it snaps at once.
	 */
	private void startZoomAnimation() {
		if (originalBitmap == null) {return;}
		isZoomAnimating = true;
		zoomStep = (fitScale - currentScale)/ 30; // 30 frames
        zoomStep = Math.min(zoomStep, -0.1f); // －元に戻すには少なくとも-0.1
        // Removing first keeps two animation chains from running at once.
        uiHandler.removeCallbacks(zoomAnimator);
        uiHandler.postDelayed(zoomAnimator, 10);
	}

	/**
	 * Plays the frame animation on the fireworks image; at its last frame it hides the view and
	 * opens the completion popup, first showing explanation 21 when ExplainGuide reports it
	 * pending and opening the popup when that is dismissed.
	 */
	private void playFireworks() {
		ImageView fireworksView = activity.findViewById(R.id.iv_fireworks);
		fireworksView.setVisibility(View.VISIBLE);
		fireworksView.setBackgroundResource(R.drawable.animation_list);
		fireworksDrawable = (AnimationDrawable) fireworksView.getBackground();
		fireworksDrawable.setCallback(new AnimationEndCallback(fireworksDrawable, fireworksView){
			@Override
			public void onLastFrame() {
				fireworksView.setVisibility(View.INVISIBLE);
				if(ExplainGuide.isExplainPending(21, activity)){
					ExplainGuide guide = new ExplainGuide(activity){
						@Override
						public void onExplainDismissed() {
							showCompletePopup();
						}
					};
					String saveDirMessage = activity.getString(com.galratix.ColorNo33_dog.R.string.dataExplanation_name) + "\n(" + AppUtils.getAppDataPath() + ")\n\n"
							+ activity.getString(com.galratix.ColorNo33_dog.R.string.dataExplanation_contents);
					guide.showTextExplain("4m", "left", saveDirMessage, R.id.rlRoot, R.id.rlRoot, 20, false, 21);
				}else{
					showCompletePopup();
				}
			}
		});
		// Stopping a running animation first lets start replay it from the first frame.
		if(fireworksDrawable.isRunning()){
			fireworksDrawable.stop();
		}
		fireworksDrawable.start();
	}

	/**
	 * Opens the video popup for the finished figure; closing its preview returns to the completion
	 * popup.
	 */
	public void shareFigure() {
			new VideoMaker(){
				@Override
				public void releasePreview() {
					showCompletePopup();
				}
			}.showVideoPopup((AppCompatActivity)activity, grayBitmap, cellColors, originalBitmap, figureName);
	}

	/**
	 * Null until showVideoAdPopup has run.
	 */
	public TextView getPopup_video_txt(){
		return popup_video_txt;
	}

	/**
	 * Offers a rewarded video before video making. The status line is a single space when online
	 * with an ad loaded and a loading message otherwise; the video button shows the ad if it is
	 * loaded by then, else the no-video-ads message, and cancel returns to the completion popup.
	 */
	private void showVideoAdPopup(){
		final RewardedAdManager rewardedVideoAdManager = parentActivity.getRewardedAdManager();
		final PopupHelper popup = new PopupHelper(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View rlPopup = inflater.inflate(com.galratix.ColorNo33_dog.R.layout.popup_make_video_ad, null);
		Button btnVideo = ((Button)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.btnVideo));
		Button btnCancel = ((Button)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.btnCancel));
		popup_video_txt = ((TextView)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.txtloading));
		if(AppUtils.isNetworkConnected(activity) && rewardedVideoAdManager.isRewardedLoaded()){
			popup_video_txt.setText(" "); // 正しく表示されるように(消さない)
		}else{
			popup_video_txt.setText(
					activity.getString(com.galratix.ColorNo33_dog.R.string.watchVideo_loading)
				);
		}
		btnVideo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(popup.getPopupWindow().isShowing()){
					popup.getPopupWindow().dismiss();
				}
				if(rewardedVideoAdManager != null && rewardedVideoAdManager.isRewardedLoaded()){
					rewardedVideoAdManager.show();
				}else{
					ExplainGuide eg = new ExplainGuide(activity);
					eg.showTextExplain("4m", "center", activity.getString(com.galratix.ColorNo33_dog.R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
				}
			}
		});
		btnCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(popup.getPopupWindow().isShowing()){
					popup.getPopupWindow().dismiss();
				}
				showCompletePopup();
			}
		});
		popup.setContentView(rlPopup);
		popup.setGravity(Gravity.CENTER);
		popup.setHeightRatio(-1.0);
		popup.getPopupWindow().setOutsideTouchable(true);
		popup.getPopupWindow().setFocusable(true);
		popup.attachToLayout(R.id.rlRoot);
	}

	/**
	 * Builds the completion popup from popup_comp and wires its buttons, most of which dismiss it
	 * first. Visibility depends on the figure: the video row needs at least 10 bitonal frames and
	 * API 16, reset is hidden for figureSource -1, and info needs tag info and a figureSource
	 * other than -2.
	 */
	private void showCompletePopup(){
		final Activity activity = this.activity;
		final PopupHelper popup = new PopupHelper(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View rlPopup = inflater.inflate(com.galratix.ColorNo33_dog.R.layout.popup_comp, null);
		LinearLayout ll1 = ((LinearLayout)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.ll1));
		Button btnDetail = ((Button)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.btnInfo));
		Button btnVideo = ((Button)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.btnShareVideo));
		Button btnCamera = ((Button)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.btnSharePicture));
		Button btnSave = ((Button)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.btnDownloadPicture));
		Button btnReset = ((Button)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.btnReset));
		Button btnBack = ((Button)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.btnBack));
		Button btnClose = ((Button)rlPopup.findViewById(com.galratix.ColorNo33_dog.R.id.btnClose));
		if(VideoMaker.countBitonalFrames(figureName + ".png", activity) < 10 || Build.VERSION.SDK_INT < 16){
			ll1.setVisibility(View.GONE);
		}else{
			ll1.setVisibility(View.VISIBLE);
		}

		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(isBusy)return;
				if(popup.getPopupWindow().isShowing()){
					popup.getPopupWindow().dismiss();
				}
				Zoom_view.this.activity.finish();
			}
		});
		btnClose.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(popup.getPopupWindow().isShowing()){
					popup.getPopupWindow().dismiss();

				}
			}
		});
		if(figureSource == -1){//userImageは  不可
			btnReset.setVisibility(View.INVISIBLE);
		}
		if(figureSource != -2 && TagInfoHelper.hasTagInfo(figureName, activity)){//Infoあり
			btnDetail.setVisibility(View.VISIBLE);
				btnDetail.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						if(popup.getPopupWindow().isShowing()){
							popup.getPopupWindow().dismiss();
						}
						TagInfoHelper.showTagInfo(figureName,activity);
					}
				});
		}else{
			btnDetail.setVisibility(View.GONE);
		}
		btnVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isBusy)return;
				if(popup.getPopupWindow().isShowing()){
					popup.getPopupWindow().dismiss();
				}
	    		// The stored no-ads flag is overridden by the marker files; hasFirstMarker is
	    		// checked last, so it wins when both exist.
	    		Boolean isNoAds = PreferenceManager.getDefaultSharedPreferences(activity)
	    				.getBoolean("isNoAds", false);
			    if(MarkerFiles.hasSecondMarker()) isNoAds = false;
			    if(MarkerFiles.hasFirstMarker()) isNoAds = true;
				File movieFile =new File(AppUtils.getAppDataPath() + "share/" + figureName + ".mp4");
				RewardedAdManager rewardedVideoAdManager = parentActivity.getRewardedAdManager();
			    // The ad popup appears only without no-ads, after at least two completed figures,
			    // before a video file exists and while the ad manager has not failed; otherwise
			    // the video popup opens directly.
			    if(!isNoAds && 2 <= FigureCompletionStore.loadCompleted().size()
					 && !movieFile.exists()
					 && rewardedVideoAdManager != null
					 && !rewardedVideoAdManager.hasFailed()
					 ){//読み込み失敗時は即showVideoPopup()へ
					showVideoAdPopup();//NoAdsでない場合のみ表示
				}else{
					new VideoMaker(){
						@Override
						public void releasePreview() {
							showCompletePopup();
						}
					}.showVideoPopup((AppCompatActivity)activity, grayBitmap, cellColors, originalBitmap, figureName);
				}
			}
		});
		btnCamera.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(isBusy)return;
				if(popup.getPopupWindow().isShowing()){
					popup.getPopupWindow().dismiss();
				}
				// Writes the 320-pixel share copy before sharing that file.
				exportFigure(true);//Share Image
				shareImage(figureName + "_320" + ".png");
			}
		});
		btnSave.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(isBusy)return;
				if(popup.getPopupWindow().isShowing()){
					popup.getPopupWindow().dismiss();
				}
				// Saving reuses the share export, so the file lands in the share folder named in
				// the toast.
				exportFigure(true);//Save Image
				String path = AppUtils.getAppDataPath()+"share";
				Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_downloaded_at, path), Toast.LENGTH_LONG).show();
			}
		});
		// A short tap only shows a toast; the actual reset is on long press.
		btnReset.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(isBusy)return;
				Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_short_reset),Toast.LENGTH_LONG).show();
			}
		});
		btnReset.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if(popup.getPopupWindow().isShowing()){
					popup.getPopupWindow().dismiss();
				}
				// resetFigure drops paintedBitmap, so the next draw reruns loadTask; unmarking
				// right after makes that restore read the deleted progress file instead of the
				// source figure, leaving the figure empty.
				resetFigure(figureName + ".png");//delete Progress
				FigureCompletionStore.unmarkCompleted(figureName);
				return true;
			}
		});
		popup.setContentView(rlPopup);
		popup.setGravity(Gravity.CENTER);
		popup.setHeightRatio(-1.0);
		popup.attachToLayout(com.galratix.ColorNo33_dog.R.id.rlRoot);
		popup.setTouchable(true);
	}

	/**
	 * Shares the image with a text of hashtags and a store link, which is also copied to the
	 * clipboard. On API 24 and above the file goes out as a FileProvider content URI and the
	 * intent starts directly without the chooser; below that a file URI is used, and without the
	 * file only the text is shared through the chooser.
	 */
	private void shareImage(String fileName){
		String appName = activity.getString(R.string.app_name);
		String tags = AppUtils.buildShareHashtags(activity);
		String googleUrl = "https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog";
		String note = tags + "\n" + googleUrl;
		final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
		CharSequence title = activity.getString(com.galratix.ColorNo33_dog.R.string.setting_share) + ":"
				+ activity.getString(com.galratix.ColorNo33_dog.R.string.app_name);
		builder.setChooserTitle(title);
		builder.setSubject(appName);
		builder.setText(note);
		new ClipboardHelper(activity).copyText(null, note);
		Uri uri = null;
		File uriFile = new File(AppUtils.getAppDataPath() + "share/" + fileName);
		if(uriFile.exists()){
			if (Build.VERSION.SDK_INT >= 24) {// Android 7.0以上なら
				String fileProviderPath = "com.galratix.ColorNo33_dog.fileprovider";
				uri = FileProvider.getUriForFile(activity, fileProviderPath, uriFile);
				builder.setStream(uri);
				builder.setType("image/png");
				Intent shareIntent = builder.getIntent();
				// setFlags replaces the builder's flags with the read grant the receiving app
				// needs for the content URI.
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(shareIntent);
				return;
			}else{
				uri = Uri.fromFile(uriFile);
				builder.setStream(uri);
				builder.setType("image/png");
			}
		}else{
			builder.setType("text/plain");
		}
    	builder.startChooser();
	}

	/**
	 * Deletes the saved progress image, clears fill and hint state and restores every palette
	 * button and counter to its unfinished look.
	 */
	private void resetFigure(String filename) {
		File file = new File(AppUtils.getAppDataPath() + "fig/" + filename);
		if(file.exists()){
			file.delete();
			Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_deleteDone), Toast.LENGTH_LONG).show();
		}
		// With paintedBitmap gone, onDraw shows the spinner and posts loadTask, which builds a
		// fresh layer.
		if(paintedBitmap != null){
			paintedBitmap.recycle();
			paintedBitmap = null;
		}
		// Clears every painted cell with paintCounter unchanged; white cells stay filled. Once
		// painting has started, this also reaches the progress-frame logic in setCellFilled.
		for(int y=0; y<originalBitmap.getHeight(); y++){
    		for(int x=0; x<originalBitmap.getWidth(); x++){
				if(cellFilled[x][y] && cellColorIds[x][y] != "white"){
					setCellFilled(x, y, false, activity);
				}
				userColorIds[x][y] = "";
    		}
		}
		// Counts are zeroed before updateColorProgress, so no color is seen as finished and the
		// buttons stay visible.
		for(int i=0; i<paletteColors.size(); i++){
			countViews.get(i).setVisibility(View.VISIBLE);
			colorButtons.get(i).setVisibility(View.VISIBLE);
			colorDone.set(i, 0);
			countViews.get(i).setBackgroundColor(Color.WHITE);
			countViews.get(i).setTextColor(Color.BLACK);
			colorButtons.get(i).setText(String.valueOf(i));
			updateColorProgress(i);
		}
		updateColorProgress(0);
		activity.findViewById(R.id.btnComp).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.togGridShowHide).setVisibility(View.VISIBLE);
	    invalidate();
	}

	/**
	 * Adds one column per palette color to the button row: a count label above a PushButton tinted
	 * with the color and labelled with its index. The tool button scrolls to the next unfilled
	 * cell of the selected color on tap and starts auto-fill on long press when the first marker
	 * file exists.
	 */
	private void buildPalette() {
			LinearLayout llBtn = ((LinearLayout)activity.findViewById(R.id.llBtn));
			colorButtons = new ArrayList<PushButton>();
			countViews = new ArrayList<TextView>();
			// Five buttons share the width left beside the tool button, e.g. (1080 - 180) / 5 =
			// 180 each; height is the row height / 1.3, the count text a fifth of it and the label
			// 1/2.5 of it.
			int paletteWidth = (int)((viewWidth - activity.findViewById(R.id.btnTool).getLayoutParams().width)/5);
			int paletteHeight = (int)(llBtn.getHeight()/1.3);
			for(int i=0; i<paletteColors.size(); i++){
			    LinearLayout linearLayout = new LinearLayout(activity);
			    linearLayout.setOrientation(LinearLayout.VERTICAL);
				TextView txtView = new TextView(activity);
				txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paletteHeight/5);
				txtView.setTextColor(Color.BLACK);
				txtView.setGravity(Gravity.CENTER);
				txtView.setIncludeFontPadding(false);
				PushButton pushButton = new PushButton(activity);
				if(i==selectedColorIndex){
					pushButton.setBackgroundResource(R.drawable.comp_btn_color_big);
				}else{
					pushButton.setBackgroundResource(R.drawable.comp_btn_color_small);
				}
				// mutate gives each button its own drawable state, so the color filter tints only
				// this button.
				pushButton.getBackground().mutate();
				pushButton.getBackground().setColorFilter(paletteColors.get(i), PorterDuff.Mode.MULTIPLY);
				if(paletteDark.get(i)){
					pushButton.setTextColor(Color.WHITE);
				}else{
					pushButton.setTextColor(Color.BLACK);
				}
				linearLayout.addView(txtView);
				linearLayout.addView(pushButton);
				llBtn.addView(linearLayout);
				countViews.add(txtView);
				colorButtons.add(pushButton);
				txtView.getLayoutParams().width = paletteWidth;
				txtView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				pushButton.getLayoutParams().width = paletteWidth;
				pushButton.getLayoutParams().height = paletteHeight;
				pushButton.setText(String.valueOf(i));
				pushButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, paletteHeight/(float)2.5);
				pushButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isBusy)return;
						selectColor(v);
					}
			    });
				updateColorProgress(i);
			}
			Button button = ((Button)activity.findViewById(R.id.btnTool));
			button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(isBusy)return;
					scrollToNextCell(v);
				}
			});
			button.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(isBusy)return true;
					if(MarkerFiles.hasFirstMarker()){
						autoFill(v);
					}
					return true;
				}
			});

	}

	/**
	 * Fills one region per call: it finds the first unfilled paintable cell in row order, selects
	 * its color and queues it for the worker; cellPaintTask's UI step calls autoFill again after
	 * each fill. It stops at once when the complete button is already shown.
	 */
	private void autoFill(View v) {
		autoFilling = true;
		Button btnComp = ((Button)activity.findViewById(R.id.btnComp));
		// Refreshing progress first may finish the figure and show the complete button, which ends
		// the chain just below.
		updateColorProgress(0);
		if(btnComp.getVisibility() == View.VISIBLE){
			autoFilling = false;
			return;
		}
		String indexString = String.valueOf(selectedColorIndex);
		currentColorPaint.setColor(paletteColors.get(selectedColorIndex));
		fireworksPending = true;
		for(int y=0; y<originalBitmap.getHeight(); y++){
    		for(int x=0; x<originalBitmap.getWidth(); x++){
				if(cellColorIds[x][y] != "white"
    					&& !cellColorIds[x][y].equals("-1")
    					&& !cellFilled[x][y] ){
					// Finds the cell's palette index by color value; paintCounter is raised so
					// setCellFilled writes progress frames for auto-filled cells.
					for(int i=0; i<paletteColors.size(); i++){
						if(paletteColors.get(i)==cellColors[x][y]){
							paintCounter++;
							autoFillX = x;
							autoFillY = y;
							selectedColorIndex = i;
							autoFillColor = selectedColorIndex;
							updateColorProgress(i);
							currentColorPaint.setColor(paletteColors.get(selectedColorIndex));
							pendingCells.add(new int[] {x, y});
							workerHandler.postDelayed(cellPaintTask, 0);
							return;
						}
					}
    			}
			}
		}
	}

	/**
	 * Marks the pressed button as selected with the larger background and rebuilds the grid and
	 * painted layers, whose shading and borders depend on the selected index.
	 */
	private void selectColor(View v) {
		if(isBusy)return;
		Button curBtn = null;
		Button selBtn = (Button)v;
		//Check Selected color Button
		for(int i=0; i<paletteColors.size(); i++){
			curBtn = colorButtons.get(i);
			if(curBtn==selBtn){
				if (v.equals("OK")){continue;}
				colorButtons.get(i).setBackgroundResource(R.drawable.comp_btn_color_big);
				selectedColorIndex = i;
				if(displayMode != 0){
					renderGridBitmap(gridBitmap);
				}
				renderColoredBitmap(paintedBitmap);
			}else{
				colorButtons.get(i).setBackgroundResource(R.drawable.comp_btn_color_small);
			}
			// setBackgroundResource installs a fresh drawable, so every button is re-tinted with
			// its color afterwards.
			colorButtons.get(i).getBackground().mutate();
			colorButtons.get(i).getBackground().setColorFilter(paletteColors.get(i), PorterDuff.Mode.MULTIPLY);
		}
		invalidate();
	}

	/**
	 * Centres the view on the first unfilled cell of the selected color in row order, keeping the
	 * zoom: with 54-pixel cells, a 1080-wide view and x = 10, offsetX = 540 - 10.5 × 54 = -27.
	 */
	private void scrollToNextCell(View v) {
		if(isBusy)return;
		if(originalBitmap == null){
			return;
		}
    	for(int y=0; y<originalBitmap.getHeight(); y++){
    		for(int x=0; x<originalBitmap.getWidth(); x++){
    			if(!cellFilled[x][y] && cellColorIds[x][y].equals(String.valueOf(selectedColorIndex))){
					// Clearing focus and pan and matching renderScale makes onDraw apply these
					// offsets unchanged, apart from its edge clamping.
					focusX = 0;
					focusY = 0;
					offsetX = -((x+0.5f) * baseScale * currentScale) + viewWidth / 2f;
	            	offsetY = -((y+0.5f) * baseScale * currentScale) + viewHeight / 2f;
					panX = 0;
					panY = 0;
					savedOffsetX = offsetX;
					savedOffsetY = offsetY;
					anchorX = offsetX;
					anchorY = offsetY;
					renderScale = (currentScale);
    				invalidate();
    				return;
    			}
    		}
    	}
	}

	/**
	 * The context is cast to Activity, so the view works only inside an Activity.
	 */
	private void init(Context context)
	{
		this.activity = (Activity)context;
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());// Viewのコンテキスとを使い
	}

	/**
	 * Counts paint actions; until the first one it stays 0, which keeps setCellFilled from writing
	 * progress frames during loading and restore.
	 */
	int paintCounter = 0;
	/**
	 * Turns one-finger motion into panning or painting and two fingers into pinch zoom. Panning
	 * moves offsetX/Y relative to the finger-down point; at fitScale the image is re-centred after
	 * every event, so it cannot be dragged while fully zoomed out.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event)
	{
    	if(isBusy)return true;
    	//ジェスチャーイベントをタッチパネル操作とScaleGestureDetectorで処理
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: // 1st Finger On
				touchDownTime = Long.valueOf(System.nanoTime());//Set LongClick StartTime
				isLongPressed = false;
				isPinching = false;
			    touchMode = MODE_NONE;
				// Starts from the clamped offsets of the last draw, so a drag never resumes from a
				// position outside the bounds.
				offsetX = savedOffsetX;
				offsetY = savedOffsetY;
				anchorX = offsetX;
				anchorY = offsetY;
				dragStartX = event.getX() - anchorX;
				dragStartY = event.getY() - anchorY;
				break;
			case MotionEvent.ACTION_UP: // 1st Finger Off
				// a tap or a short move paints the touched cell
				if((touchMode == MODE_NONE || touchMode == MODE_DRAG && touchDistance < 10) && !isPinching){
					paintAlongTouch(event);
				}
				touchMode = MODE_NONE;
				isDragging = false;
				isLongPressed = false;
				anchorX = offsetX;
				anchorY = offsetY;
				// Zero prevFocus tells paintAlongTouch that the next stroke has no previous point
				// to interpolate from.
				prevFocusX = 0;
				prevFocusY = 0;
				// The next stroke may paint again the cell this one ended on.
				lastCellX = -1;
				break;
			case MotionEvent.ACTION_MOVE: // 1st Finger Move
			if(isPinching){
				break;
			}else{
				touchMode = MODE_DRAG;
				if(! isLongPressed){//ロングプレスでフリーズ時は横・縦の移動を許可しない
					offsetX = event.getX() - dragStartX;
					offsetY = event.getY() - dragStartY;
				}
				// Distance from the finger-down point, since dragStart + anchor is where the
				// finger went down.
				touchDistance = Math.sqrt(
						Math.pow(event.getX() - (dragStartX + anchorX), 2) +
						Math.pow(event.getY() - (dragStartY + anchorY), 2));
				// A hold counts as a long press after more than 300 ms (in nanoseconds) within 100
				// pixels; from then on moving paints.
				if(touchDistance < 100 && Long.valueOf(300000000L) < Long.valueOf(System.nanoTime() - touchDownTime)){
					//Do a Long Click Event
					isLongPressed = true;
				}
				// Below touchSlop the offset snaps back to the anchor, so small tremors do not
				// pan.
				if(touchSlop < touchDistance){
					isDragging = true;
					if(isLongPressed){
						paintAlongTouch(event);
					}
				}else{
					offsetX = anchorX;
					offsetY = anchorY;
				}
			}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				isPinching = true;
				touchMode = MODE_ZOOM;
 				// Pinch focus is the midpoint of the first two pointers; onDraw keeps that point
 				// fixed while scaling.
 				focusX = (event.getX(0) + event.getX(1)) / 2;
				focusY = (event.getY(0) + event.getY(1)) / 2;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if(gridShown){
					invalidate();
				}
				touchMode = MODE_NONE;
				break;
			default:
				break;
		}

		if(touchMode == MODE_ZOOM){
   			scaleDetector.onTouchEvent(event);
		}
		if(((touchMode == MODE_DRAG && isDragging)|| touchMode == MODE_ZOOM) && fitScale < currentScale){// ズーム後のみ
			invalidate();
		}else if(fitScale == currentScale){
			if(!isPinching){
				focusX = 0;
				focusY = 0;
			}
			if (originalBitmap == null) {
				activity.finish();
			}else{
				float originalWidth = originalBitmap.getWidth() / 2f;
				float originalHeight = originalBitmap.getHeight() / 2f;
				offsetX = -(originalWidth * baseScale * currentScale) + viewWidth / 2f;
				offsetY = -(originalHeight * baseScale * currentScale) + viewHeight / 2f;
				panX = 0;
				panY = 0;
				savedOffsetX = offsetX;
				savedOffsetY = offsetY;
				anchorX = offsetX;
				anchorY = offsetY;
				renderScale = (currentScale);
				invalidate();
			}
		}
	    // The gesture detector sees every event, so its long-press callback can also set
	    // isLongPressed.
	    gestureDetector.onTouchEvent(event);
		return true;
	}
	final GestureDetector gestureDetector = new GestureDetector(
		new GestureDetector.SimpleOnGestureListener(){
			@Override
			public void onLongPress(MotionEvent e) {
				isLongPressed = true;// 長押しが検出されたらtrue
			}
		}
		);

	/**
	 * Paints the cells under the current touch and its batched history points. Positions map back
	 * to cells through the clamped offsets: pan 0, offset -27, 54-pixel cells and x 540 give (540
	 * + 27) / 54 = 10.5, cell 10. Matching cells are filled directly or handed to the worker flood
	 * fill; cells of another index get a hint tint.
	 */
	private void paintAlongTouch(MotionEvent event) {
			paintCounter++;
			//Prepare For Boundary check
    		float actualWidth = scaledWidth * currentScale;
		    float actualHeight = scaledHeight * currentScale;
			float boundedOffsetX = offsetX, boundedOffsetY = offsetY;
			// Repeats onDraw's edge clamping, because offsetX/Y still hold the unclamped drag
			// position while onDraw drew with the clamped one.
			float widthMargin = Math.max((viewWidth - actualWidth) / 2f, 0);
			if (0 < panX + offsetX) {// if go over left, bounds on left
	            boundedOffsetX = -panX;
	        }
	        if (panX + offsetX + actualWidth < viewWidth - widthMargin) {
	            boundedOffsetX = viewWidth - panX - actualWidth - widthMargin;
	        }
	        float heightMargin = Math.max((viewHeight - actualHeight) / 2f, 0);
	        if (0 < panY + offsetY - panelSize) {// if go over top, panelSize bounds on top
	            boundedOffsetY = -panY + panelSize;
	        }
	    	if (panY + offsetY + actualHeight <= viewHeight - heightMargin) {// if go over heigth, bounds on bottom
            	boundedOffsetY = viewHeight - panY - actualHeight - heightMargin;
	    	}
			//Get MoveEvent past Hirtory and Current
			int historySize = event.getHistorySize();
			Canvas canvas = null;
			if(paintedBitmap == null){return;}
			canvas = new Canvas(paintedBitmap);

			currentColorPaint.setColor(paletteColors.get(selectedColorIndex));
			hintPaint.setColor(paletteColors.get(selectedColorIndex));
			hintPaint.setAlpha(55);
			String indexString = String.valueOf(selectedColorIndex);
			// 広範囲隣接塗りのみタスクスレッドへ渡す
			int paintType;
			// Figures at least 20 cells wide use the worker; neighbour queueing depends on the
			// grid toggle's visibility, which onDraw shows only while the painted layer is drawn.
			if(20 <= originalBitmap.getWidth()){
				if(activity.findViewById(R.id.togGridShowHide).getVisibility() == View.VISIBLE){
					paintType = 2;// flood fill, also queue neighbouring cells
				}else{
					paintType = 1;// flood fill
				}
			}else{
				paintType = 0;// paint single cells directly
			}
			float sampleFocusX = 0;
			float sampleFocusY = 0;
			//setup tasking interrupt to past history
			for(int h=0; h < historySize+1; h++){
				if(h == historySize){//Current
					focusX = event.getX();
					focusY = event.getY();
				}else{//PastHistory
					focusX = event.getHistoricalX(h);
					focusY = event.getHistoricalY(h);
				}
				//0.1 Get new Loop count = paint length / cell size
				double len = Math.sqrt((Math.pow((prevFocusX - focusX), 2) + Math.pow((prevFocusY - focusY), 2)));
				// During a long-press drag, points are sampled about once per cell: a 120-pixel
				// move with 54-pixel cells gives ceil(2.22) = 3 samples 40 pixels apart. Otherwise
				// only the point itself is used, since with count 1 the single sample equals
				// focusX/Y.
				int count = (int)Math.ceil( len / (baseScale * currentScale));
				if(!isLongPressed || prevFocusX ==0 || prevFocusY == 0){
					count = 1;
				}
				//0.2 Get Loop set amount of data
				double stepX = (focusX - prevFocusX) / count;
				double stepY = (focusY - prevFocusY) / count;
				for(int c = 1; c<=count; c++){
					sampleFocusX = (float)(prevFocusX + c * stepX);
					sampleFocusY = (float)(prevFocusY + c * stepY);
					float actualRenderWidth = scaledWidth * renderScale;
					float actualRenderHeight = scaledHeight * renderScale;
					float rawX = (-panX + sampleFocusX - boundedOffsetX) / actualRenderWidth;
					float rawY = (-panY + sampleFocusY - boundedOffsetY) / actualRenderHeight;
					if(originalBitmap == null){continue;}
					int colorX = (int)(rawX * originalBitmap.getWidth());
					int colorY = (int)(rawY * originalBitmap.getHeight());
					// clamp into the grid
					int cellX = Math.max(Math.min(originalBitmap.getWidth() -1, colorX), 0);
					int cellY = Math.max(Math.min(originalBitmap.getHeight() -1, colorY), 0);
					// The same cell is not handled twice in a row within a stroke. lastCellX is
					// cleared when the finger lifts, so a new stroke may start on the same cell.
					if(lastCellX == cellX && lastCellY == cellY){continue;}
					lastCellX = cellX;
					lastCellY = cellY;
					if(    cellColorIds[cellX][cellY] == "white"// not paint "White"
						|| cellColorIds[cellX][cellY].equals("-1")// not paint "Nothing"
						){continue;}
					boolean isPixelOn = false;
					if(    !cellFilled[cellX][cellY]){// not paint Filled
						// Set for any touch on an unfilled cell, even of a wrong color, so
						// finishing later ends with fireworks.
						fireworksPending = true;
						if(cellColorIds[cellX][cellY].equals(indexString)){// Same To Color Index
							//Flood Mode Request to Task
							if(0 != paintType){
								pendingCells.add(new int[] {cellX,cellY});
								workerHandler.postDelayed(cellPaintTask, 0);
								continue;
							}else{//NormalMode Instant Paint OK
								setCellFilled(cellX, cellY, true, activity);
								fillCell(canvas, cellX, cellY, currentColorPaint, midCellSize);
							    int index = selectedColorIndex;
							    colorDone.set(index, colorDone.get(index) + 1);
							}
						}else{// diff Color Index: mark as user-painted hint
							userColorIds[cellX][cellY] = indexString;
							fillCell(canvas, cellX, cellY, eraserPaint, midCellSize);
							fillCell(canvas, cellX, cellY, hintPaint, midCellSize);
							isPixelOn = true;
						}
					}else{
						isPixelOn = true;
					}
					// Queue neighbouring cells of the selected color
					if((isPixelOn)&& (2 == paintType)){
						// Touching an already filled or hint cell still spreads to adjacent
						// unfilled cells of the selected index in all eight directions.
						int height = originalBitmap.getHeight();
						int width = originalBitmap.getWidth();
						if(cellX != 0){paintNeighbor(cellX-1, cellY, canvas, indexString);}
						if(cellX != (width -1)){paintNeighbor(cellX+1, cellY, canvas, indexString);}
						if(cellY != 0){paintNeighbor(cellX, cellY-1, canvas, indexString);}
						if(cellY != (height -1)){paintNeighbor(cellX, cellY+1, canvas, indexString);}
						// Line connect
						if(cellX != 0 && cellY != 0){//wwwue
							paintNeighbor(cellX-1, cellY-1, canvas, indexString);
						}
						if(cellX != 0 && cellY != (height -1)){//wwwshita
							paintNeighbor(cellX-1, cellY+1, canvas, indexString);
						}
						if(cellX != (width -1) && cellY != 0){//eeeue
							paintNeighbor(cellX+1, cellY-1, canvas, indexString);
						}
						if(cellX != (width -1) && cellY != (height -1)){//eeeshita
							paintNeighbor(cellX+1, cellY+1, canvas, indexString);
						}
					}
				}//=== loop end for count
				prevFocusX = focusX;// Comming Paint from LastPaint
				prevFocusY = focusY;

			}//=== loop end for h (history)
			// Refreshes only the selected color's counter; counts from worker fills are refreshed
			// by floodFill's UI posts.
			updateColorProgress(selectedColorIndex);
			invalidate();
	}

	/**
	 * Queues one neighbour for the worker flood fill only when it is paintable, unfilled and of
	 * the selected index; canvas is not used.
	 */
	private void paintNeighbor(int neighborX, int neighborY, Canvas canvas, String indexString) {
		// NoPaint at area
		if(    cellColorIds[neighborX][neighborY] == "white"
				|| cellColorIds[neighborX][neighborY].equals("-1")){return;}
		if(    cellFilled[neighborX][neighborY] ){return;}
		if(cellColorIds[neighborX][neighborY].equals(String.valueOf(selectedColorIndex))){// Same To Color Index
			pendingCells.add(new int[] {neighborX,neighborY});
			workerHandler.postDelayed(cellPaintTask, 0);
		}
	}

	/**
	 * Runs on the worker: a breadth-first fill over eight-connected cells of the selected index,
	 * starting from the given cell. Reached cells are marked filled and counted at once, but their
	 * drawing is queued in uiPaintQueue and done on the UI thread with the given canvas. Cells of
	 * another index are visited without being expanded, so the fill stops at region borders,
	 * though regions touching only at a corner join.
	 */
	private void floodFill(int cellX, int cellY, Canvas canvas){
		if(visitedCells == null){
			visitedCells = new HashSet<String>();
		}else{
			visitedCells.clear();
		}
		if(floodCells == null){
			floodCells = new ArrayList<int[]>();
		}else{
			floodCells.clear();
		}
		int lastX = originalBitmap.getWidth() -1;
		int lastY = originalBitmap.getHeight() -1;
		String indexString = String.valueOf(selectedColorIndex);
		// The start cell and its existing neighbours are seeded as visited up front; the loop
		// below then tests each one's color.
		floodCells.add(new int[]{cellX, cellY});
		visitedCells.add(String.valueOf(cellX)+"_"+String.valueOf(cellY));
		if(cellX != 0){
			floodCells.add(new int[]{cellX-1, cellY});
			visitedCells.add(String.valueOf(cellX-1)+"_"+String.valueOf(cellY));
		}
		if(cellX != lastX){
			floodCells.add(new int[]{cellX+1, cellY});
			visitedCells.add(String.valueOf(cellX+1)+"_"+String.valueOf(cellY));
		}
		if(cellY != 0){
			floodCells.add(new int[]{cellX, cellY-1});
			visitedCells.add(String.valueOf(cellX)+"_"+String.valueOf(cellY-1));
		}
		if(cellY != lastY){
			floodCells.add(new int[]{cellX, cellY+1});
			visitedCells.add(String.valueOf(cellX)+"_"+String.valueOf(cellY+1));
		}
		if(cellX != 0 && cellY != 0){//wwwue
			floodCells.add(new int[]{cellX-1, cellY-1});
			visitedCells.add(String.valueOf(cellX-1)+"_"+String.valueOf(cellY-1));
		}
		if(cellX != 0 && cellY != lastY){//wwwshita
			floodCells.add(new int[]{cellX-1, cellY+1});
			visitedCells.add(String.valueOf(cellX-1)+"_"+String.valueOf(cellY+1));
		}
		if(cellX != lastX && cellY != 0){//eeeue
			floodCells.add(new int[]{cellX+1, cellY-1});
			visitedCells.add(String.valueOf(cellX+1)+"_"+String.valueOf(cellY-1));
		}
		if(cellX != lastX && cellY != lastY){//eeeshita
			floodCells.add(new int[]{cellX+1, cellY+1});
			visitedCells.add(String.valueOf(cellX+1)+"_"+String.valueOf(cellY+1));
		}
		for(int i = 0; i < floodCells.size(); i++){// floodCellsのサイズは続けて追加されるので動的
			// Flushes at i = 200, 300 and so on, so long fills show progress before they end.
			if(100 < i && 0 == i % 100){// flush painted cells to the UI thread every 100 cells
				uiHandler.post(new Runnable(){
					public void run(){
						if(paintedBitmap == null){return;}// released: the canvas's bitmap is recycled
						while(uiPaintQueue.size()>0){
							int[] cellIndex = uiPaintQueue.poll();
							if(cellIndex != null){ 
								// A translucent selected color is drawn over a cleared cell so the
								// hint tint underneath does not show through.
								if(currentColorPaint.getAlpha() != 255){
									fillCell(canvas, cellIndex[0], cellIndex[1], eraserPaint, midCellSize);
								}
								fillCell(canvas, cellIndex[0], cellIndex[1], currentColorPaint, midCellSize);
							}
						}
						updateColorProgress(selectedColorIndex);
						invalidate();
					}
				});
			}
			int x = floodCells.get(i)[0];
			int y = floodCells.get(i)[1];
			// These checks end the fill if the tables or the cell id are gone.
			if(cellFilled == null){return;}
			if(cellColorIds == null){return;}
			if(indexString == null){return;}
			if(cellColorIds[x][y] == null){return;}
			// Skip if not My Color Or Full Painted Cell
			if(    cellFilled[x][y]
					|| !cellColorIds[x][y].equals(indexString)){continue;}
			
			if(x != 0 && !visitedCells.contains(String.valueOf(x-1)+"_"+String.valueOf(y))){
				visitedCells.add(String.valueOf(x-1)+"_"+String.valueOf(y));
				floodCells.add(new int[]{x-1, y});
			}
			if(x != lastX && !visitedCells.contains(String.valueOf(x+1)+"_"+String.valueOf(y))){
				visitedCells.add(String.valueOf(x+1)+"_"+String.valueOf(y));
				floodCells.add(new int[]{x+1, y});
			}
			if(y != 0 && !visitedCells.contains(String.valueOf(x)+"_"+String.valueOf(y-1))){
				visitedCells.add(String.valueOf(x)+"_"+String.valueOf(y-1));
				floodCells.add(new int[]{x, y-1});
			}
			if(y != lastY && !visitedCells.contains(String.valueOf(x)+"_"+String.valueOf(y+1))){
				visitedCells.add(String.valueOf(x)+"_"+String.valueOf(y+1));
				floodCells.add(new int[]{x, y+1});
			}
			if(x != 0 && y != 0 && !visitedCells.contains(String.valueOf(x-1)+"_"+String.valueOf(y-1))){//wwwue
				visitedCells.add(String.valueOf(x-1)+"_"+String.valueOf(y-1));
				floodCells.add(new int[]{x-1, y-1});
			}
			if(x != 0 && y != lastY && !visitedCells.contains(String.valueOf(x-1)+"_"+String.valueOf(y+1))){//wwwshita
				visitedCells.add(String.valueOf(x-1)+"_"+String.valueOf(y+1));
				floodCells.add(new int[]{x-1, y+1});
			}
			if(x != lastX && y != 0 && !visitedCells.contains(String.valueOf(x+1)+"_"+String.valueOf(y-1))){//eeeue
				visitedCells.add(String.valueOf(x+1)+"_"+String.valueOf(y-1));
				floodCells.add(new int[]{x+1, y-1});
			}
			if(x != lastX && y != lastY && !visitedCells.contains(String.valueOf(x+1)+"_"+String.valueOf(y+1))){//eeeshita
				visitedCells.add(String.valueOf(x+1)+"_"+String.valueOf(y+1));
				floodCells.add(new int[]{x+1, y+1});
			}
			setCellFilled(x, y, true, activity);
			uiPaintQueue.add(new int[]{x,y});
			// Updated on the worker; the UI posts read it when they refresh the counter.
			colorDone.set(selectedColorIndex, colorDone.get(selectedColorIndex) + 1);
		}//=== loop end
		uiHandler.post(new Runnable(){
			public void run(){
				if(paintedBitmap == null){return;}// released: the canvas's bitmap is recycled
				while(uiPaintQueue.size() > 0){
					int[] cellIndex = uiPaintQueue.poll();
					if(cellIndex != null){ 
						if(currentColorPaint.getAlpha() != 255){
							fillCell(canvas, cellIndex[0], cellIndex[1], eraserPaint, midCellSize);
						}
						fillCell(canvas, cellIndex[0], cellIndex[1], currentColorPaint, midCellSize);
					}
				}
				updateColorProgress(selectedColorIndex);
				invalidate();
			}
		});

	}


	/**
	 * Records one cell's fill state and keeps totalPainted in step; synchronized because both the
	 * UI thread and the worker call it. Once painting has started, each hundredth of the grid
	 * filled writes a numbered progress frame plus a "last" frame, e.g. 4800 cells and
	 * totalPainted 960 give frame "020".
	 */
	synchronized void setCellFilled(int cellX, int cellY, boolean filled, Context c){
		cellFilled[cellX][cellY] = filled;
		if(filled){
			totalPainted++;
		}else{
			totalPainted--;
		}
		if(paintCounter == 0){ // Resume paint,do not overWrite
			return;
		}
		// Grids under 100 cells give progressStep 0, which disables frames through the check
		// below.
		if(totalCells == 0 && originalBitmap != null){
			totalCells = originalBitmap.getWidth() * originalBitmap.getHeight();
			progressStep = totalCells / 100;
			adFree = MarkerFiles.hasFirstMarker();
		}
		if(isSaveEnabled && 0 < progressStep && 0 == totalPainted % (progressStep)){//Save progress
			int number = totalPainted / progressStep;
			if(0 < number ){
				VideoMaker.saveBitonalFrame(figureName, String.format("%03d", number), grayBitmap, cellFilled, true, c);
				VideoMaker.saveBitonalFrame(figureName, "last", grayBitmap, cellFilled, false, c);
			}
		}
	}

	/**
	 * Draws in layers under one transform: the gray underlay, an optional grid bitmap, then either
	 * per-cell backgrounds, numbers, fills and outlines when at most 20 columns show, or the
	 * painted layer when zoomed out, and finally the navigator when zoomed in. The first draws
	 * also drive loading: with no figure it posts initTask, with no painted layer it posts
	 * loadTask, each behind a spinner and isBusy.
	 */
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if(! layerTypeSet){
			layerTypeSet = true;
			if(Build.VERSION.SDK_INT > 10){
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
		viewWidth = getWidth();
	    viewHeight = getHeight();
		// While loading, drawing stops here; a worker fill also sets isBusy, but isWorkerBusy lets
		// drawing continue.
		if(isBusy && ! isWorkerBusy){return;}
    	if(originalBitmap == null){
			if(activity == null || activity.isFinishing()){return;}
			if(activity != null && !activity.isFinishing() && progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
			isBusy = true;
			uiHandler.postDelayed(initTask, 100);
    	}
		if(isBusy && ! isWorkerBusy){return;}
		currentScale = Math.max(minZoomRatio * fitScale, Math.min(currentScale, maxZoomRatio * fitScale));
		renderScale = Math.max(minZoomRatio * fitScale, Math.min(renderScale, maxZoomRatio * fitScale));
		float vpPivotx = focusX / viewWidth;
	    float vpPivoty = focusY / viewHeight;
	    float viewportFocusX = viewWidth * vpPivotx;
	    float viewportFocusY = viewHeight * vpPivoty;
	    float lastScaledWidth = scaledWidth * renderScale;
	    float lastScaledHeight = scaledHeight * renderScale;
	    float currentScaledWidth = scaledWidth * currentScale;
	    float currentScaledHeight = scaledHeight * currentScale;
	    // Keeps the image point under the focus fixed while the scale goes from renderScale to
	    // currentScale: focus 500, pan and offset 0, width 1000 growing to 2000 give pivot 0.5 and
	    // pan -500, so that point stays at 500.
	    float scalePivotX = (-panX + focusX - offsetX) / lastScaledWidth;
	    float scalePivotY = (-panY + focusY - offsetY) / lastScaledHeight;
	    float newPanX = viewportFocusX - (offsetX + scalePivotX * currentScaledWidth);
	    float newPanY = viewportFocusY - (offsetY + scalePivotY * currentScaledHeight);
	    panX = newPanX;
		panY = newPanY;
		savedOffsetX = offsetX;
        savedOffsetY = offsetY;
		// Clamps the offset so the image edges stay in view, with the top kept below the navigator
		// panel; when the image is narrower than the view the margin centres it, because the
		// right-edge rule runs after the left one and wins.
		float widthMargin = Math.max((viewWidth - currentScaledWidth) / 2f, 0);
	    if (0 < panX + offsetX) {// if go over left, bounds on left
			savedOffsetX = -panX;
		}
	    if (panX + offsetX + currentScaledWidth < viewWidth - widthMargin) {
			savedOffsetX = viewWidth - panX - currentScaledWidth - widthMargin;
		}
		float heightMargin = Math.max((viewHeight - currentScaledHeight) / 2f, 0);
		if (0 < panY + offsetY - panelSize) {// if go over top, panelSize bounds on top
			savedOffsetY = -panY + panelSize;
		}
		if (panY + offsetY + currentScaledHeight <= viewHeight - heightMargin) {// if go over heigth, bounds on bottom
			savedOffsetY = viewHeight - panY - currentScaledHeight - heightMargin;
		}
		renderScale = (currentScale);
        canvas.save();
        canvas.translate(panX, panY);
        canvas.scale(currentScale, currentScale);
        canvas.translate(savedOffsetX/currentScale, savedOffsetY/currentScale);// savedOffset は現在のcurrentScaleで割っておく
        float currentCellSize = baseScale * currentScale;// = currentScaledWidth / cellW = currentScaledHeight / cellH
        float numHorizontalCells = viewWidth/currentCellSize;
        float numVerticalCells = viewHeight/currentCellSize;
        // Visible cell range plus one cell of margin each side; with 54-pixel cells in a 1080 view
        // 20 columns show, and cells outside are skipped in the per-cell pass.
        float offsetCellX = - (panX + savedOffsetX) / currentCellSize;
        float offsetCellY = - (panY + savedOffsetY) / currentCellSize;
        float paintMargin = 1f, eraseMargin=1f;
        float minCellX = offsetCellX - paintMargin;
        float maxCellX = offsetCellX + numHorizontalCells + eraseMargin;
        float minCellY = offsetCellY - paintMargin;
        float maxCellY = offsetCellY + numVerticalCells + eraseMargin;
        double gridFadeStart = fitScale*1.5;// grid starts fading in above 1.5x the fit scale
        // The grid fades in from 1.5 × fitScale over one scale unit, but only once fewer than 20
        // columns show, reaching full at 15: at 20 columns it is 0, at 17 it is 153. The gray
        // underlay fades out by the same amount.
        int gridAlpha = (int)Math.max(Math.min((currentScale-gridFadeStart)*255., 255.), 0.);
        gridAlpha = Math.min(gridAlpha, (int)(255.-Math.max(Math.min((numHorizontalCells-15)*51., 255.), 0.)));
        int grayAlpha = 255-gridAlpha;
     	bitmapPaint.setAlpha(grayAlpha);
		if(grayBitmap == null){return;}
        canvas.drawBitmap(grayBitmap, srcRect, destRect, bitmapPaint);
        if(gridBitmap == null && displayMode != 0){
    		gridBitmap = renderGridBitmap(null);
        }
		if(isBusy && ! isWorkerBusy){return;}
		if(paintedBitmap == null){
			if(activity == null || activity.isFinishing()){return;}
			if(activity != null && !activity.isFinishing() && progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
			isBusy = true;
	        uiHandler.postDelayed(loadTask, 100);
		}
		if(isBusy && ! isWorkerBusy){return;}


		gridPaint.setAlpha(gridAlpha);
	    if(20 <= numHorizontalCells && displayMode != 0){// CellNo && Grid
			if(gridBitmap == null){return;}// for avoid hangup
			canvas.drawBitmap(gridBitmap, largeRect, destRect, gridPaint);
	    }

	    // Drawn in destRect units, where a cell is baseScale wide, so the canvas zoom scales them.
	    if( numHorizontalCells <= 20 ) {

			for (int y = 0; y < originalBitmap.getHeight(); y++) {
				if (y < minCellY || maxCellY < y) {continue;}
				for (int x = 0; x < originalBitmap.getWidth(); x++) {
					if (x < minCellX || maxCellX < x) {continue;}
					if (cellColorIds[x][y] != "white"
							&& !cellColorIds[x][y].equals("-1")) {
						// Mode 0 paints each cell background, light gray for the selected index,
						// faded in with the grid.
						if (displayMode == 0) {
							if (cellColorIds[x][y].equals(String.valueOf(selectedColorIndex))) {
								cellPaint.setColor(Color.argb(255, 200, 200, 200));
							} else {
								cellPaint.setColor(Color.argb(255, 255, 255, 255));
							}
							cellPaint.setAlpha(gridAlpha);
							fillCell(canvas, x, y, cellPaint, baseScale);
						}
						if (displayMode == 0
								|| displayMode == 1
								|| displayMode == 2) {
							//Number Text
							if (cellColorIds[x][y].equals(String.valueOf(selectedColorIndex))) {
								textPaint.setColor(Color.RED);
							} else {
								textPaint.setColor(Color.BLACK);
							}
							drawCellNumber(canvas, x, y, cellColorIds[x][y], baseScale);
						}
						if (displayMode == 0 || displayMode == 1) {
							if (cellFilled[x][y]) {
								colorPaint.setColor(cellColors[x][y]);
								fillCell(canvas, x, y, colorPaint, baseScale);
							} else if (!userColorIds[x][y].equals("")) {
								hintPaint.setColor(paletteColors.get(Integer.parseInt(userColorIds[x][y])));
								hintPaint.setAlpha(55);// 255を下げるとgrayBitmapの影響を受ける
								fillCell(canvas, x, y, hintPaint, baseScale);
							}
						}
						if (displayMode == 0) {
							fillCell(canvas, x, y, gridPaint, baseScale);
						}
					}
				}
			}
		}

	    //PaintBitmapをグリッド以下、セルナンバー以上のレイヤーに書き込み
		if(20 < numHorizontalCells || displayMode == 2 || displayMode == 3){// zoomed out, or a bitmap-based mode
			colorPaint.setAlpha(255);
			if(paintedBitmap == null){return;}// for avoid hangup
			canvas.drawBitmap(paintedBitmap, midRect, destRect, colorPaint);

			// The grid toggle shows only while the painted layer is drawn and the figure is
			// unfinished; paintAlongTouch reads this visibility to decide on neighbour queueing.
			if(activity.findViewById(R.id.btnComp).getVisibility() == View.VISIBLE) {
				activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
			}else{
				activity.findViewById(R.id.togGridShowHide).setVisibility(View.VISIBLE);
			}
		}else{
			activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
		}
		canvas.restore();

		// The navigator shows once the grid starts to fade in or fewer than 90% of the columns are
		// visible, e.g. under 54 of 60; the back button is hidden while it shows.
		if(0xff <= grayAlpha
        		&& !(numHorizontalCells < scaledWidth / baseScale * 0.9)){// not zoomed in: no navigator
			activity.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		}else{
			drawNavigator(canvas);
			activity.findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds a new painted layer holding only filled cells and hints, with no grid borders.
	 */
	private Bitmap getBmpColoredRect() {
		return renderFilledCells(null);
    }

	/**
	 * Draws in screen coordinates after restore: the panel image, a thumbnail of the gray underlay
	 * with the painted layer on top, and the visible-area rectangle.
	 */
	private void drawNavigator(Canvas canvas) {
       	bitmapPaint.setAlpha(255);
		canvas.drawBitmap(panelBitmap, panelSrcRect, panelDestRect, bitmapPaint);
		canvas.drawBitmap(grayBitmap, srcRect, previewDestRect, bitmapPaint);
		canvas.drawBitmap(paintedBitmap, midRect, previewDestRect, bitmapPaint);
		drawViewportRect(canvas);
	}



	/**
	 * Maps the visible part of the zoomed image into the thumbnail: a view edge at fraction
	 * viewLeft / zoomedWidth of the image lands that fraction along the inner panel width. The
	 * rectangle is clamped to the panel, drawn 3 px wide in amber and outlined 1 px in black
	 * inside and outside.
	 */
	private void drawViewportRect(Canvas canvas) {
		float zoomedScale = baseScale*currentScale;
		float zoomedWidth = originalBitmap.getWidth()*zoomedScale;
		float zoomedHeight = originalBitmap.getHeight()*zoomedScale;
		float viewLeft = -(panX + savedOffsetX);
		float viewTop = -(panY + savedOffsetY);
		float viewRight = viewLeft + viewWidth;
		float viewBottom = viewTop + viewHeight;
		float bezelWidth = 5*density;
		float bezelMergin = 0.4f*bezelWidth;
		float bezelMerginLeft = bezelWidth + bezelMergin;
		float bezelMerginTop = bezelWidth + bezelMergin;
		// Inner bounds follow previewDestRect: inset 0.4 × margin at the top-left and further at
		// the bottom-right.
		float bezelMerginRight = panelSize + bezelWidth - bezelMergin * 1.8f;
		float bezelMerginBottom = bezelWidth + panelSize - bezelMergin * 1.8f;
		float leftEndfromRight = bezelMerginRight - bezelMerginLeft;
		float bottomEndfromTop = bezelMerginBottom - bezelMerginTop;
		float minX = Math.max(viewLeft/zoomedWidth * leftEndfromRight + bezelMerginLeft,  bezelMerginLeft);
		float minY = Math.max(viewTop/zoomedHeight * bottomEndfromTop + bezelMerginTop,  bezelMerginTop);
		float maxX = Math.min(viewRight/zoomedWidth * leftEndfromRight + bezelMerginLeft,  bezelMerginRight);
		float maxY = Math.min(viewBottom/zoomedHeight * bottomEndfromTop + bezelMerginTop, bezelMerginBottom);
		highlightPaint.setStrokeWidth(3.0f);
		highlightPaint.setColor(Color.argb(255,255,200,0));
		canvas.drawRect(minX, minY, maxX, maxY, highlightPaint);
		highlightPaint.setStrokeWidth(1.0f);
		highlightPaint.setColor(Color.argb(255,0,0,0));
		canvas.drawRect(minX-1.5f, minY-1.5f, maxX+1.5f, maxY+1.5f, highlightPaint);
		canvas.drawRect(minX+1.5f, minY+1.5f, maxX-1.5f, maxY-1.5f, highlightPaint);
	}

	/**
	 * Places the panel at a 5 dp margin with a 70 dp side; with density 3 that is (15, 15, 225,
	 * 225), with the thumbnail inside at (21, 21, 210, 210).
	 */
	private void initNavigatorRects() {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inScaled = false;
		panelBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.comp_btn_perspective, options);
		panelSrcRect = new Rect(0, 0, panelBitmap.getWidth(), panelBitmap.getHeight());
		float margin = 5*density;
		panelDestRect = new Rect((int)margin, (int)margin, (int)(panelSize + margin), (int)(panelSize + margin));
		float previewMergin = 0.4f*margin;
		previewDestRect = new Rect(
				(int)(margin+previewMergin), (int)(margin+previewMergin),
				(int)(panelSize + margin - previewMergin*2.5f), (int)(margin + panelSize - previewMergin*2.5f));
	}

	/**
	 * Redraws the painted layer from scratch, creating it when null: clears it to transparent,
	 * draws fills and hints, and when gridShown outlines the unfilled cells of the selected index
	 * in black.
	 */
	private Bitmap renderColoredBitmap(Bitmap rect) {
       	if(rect == null){
       		rect = Bitmap.createBitmap((int)(originalBitmap.getWidth() * midCellSize), (int)(originalBitmap.getHeight() * midCellSize), Bitmap.Config.ARGB_8888);
       	}
       	Canvas canvas = new Canvas(rect);
		//Clear all
		eraserPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(midCellSize * 0, midCellSize * 0, originalBitmap.getWidth() * midCellSize, originalBitmap.getHeight() * midCellSize, eraserPaint);
		eraserPaint.setStyle(Paint.Style.FILL);
		//set Painted PixcelArea
    	rect = renderFilledCells(rect);
		//Grid(only On user Selected)
    	if(gridShown){
    		// gridPaint turns black here and keeps that color for later per-cell outlines.
    		gridPaint.setColor(Color.argb(255,0,0,0));
			String indexString = String.valueOf(selectedColorIndex);
	    	for(int y=0; y<originalBitmap.getHeight(); y++){
	    		for(int x=0; x<originalBitmap.getWidth(); x++){
					//Border on cells of the selected color that are not filled
	    	    		if(!cellColorIds[x][y].equals(indexString)){continue;}
	    	    		if(cellFilled[x][y]){continue;}
	    	    		drawCellBorder(canvas, x, y, gridPaint, midCellSize);
	    		}
	    	}
    	}
    	return rect;
	}

    /**
     * Draws the grid layer at largeCellSize: gray backgrounds for the selected index, white
     * elsewhere, numbers in mode 3, then every cell outlined. It creates the bitmap when null and
     * returns it, so callers passing null must keep the result.
     */
    private Bitmap renderGridBitmap(Bitmap rect){// Background White (selected color gray), Border drawn on top
       	if(rect == null){
	       	rect = Bitmap.createBitmap((int)(originalBitmap.getWidth() * largeCellSize), (int)(originalBitmap.getHeight() * largeCellSize), Bitmap.Config.ARGB_8888);
       	}
       	Canvas canvas = new Canvas(rect);
		cellPaint.setAlpha(0xff);
    	for(int y=0; y<originalBitmap.getHeight(); y++){
    		for(int x=0; x<originalBitmap.getWidth(); x++){
				//background Color
				if(cellColorIds[x][y].equals(String.valueOf(selectedColorIndex))){
    				cellPaint.setColor(Color.argb(255, 200, 200, 200));
    			}else{
    				cellPaint.setColor(Color.argb(255, 255, 255, 255));
    			}
				fillCell(canvas, x, y, cellPaint, largeCellSize);
				if(displayMode == 3){// Set Number
					if(cellColorIds[x][y].equals(String.valueOf(selectedColorIndex))){
						textPaint.setColor(Color.RED);
    		    	}else{
        				textPaint.setColor(Color.BLACK);
    		    	}
					drawCellNumber(canvas, x, y, cellColorIds[x][y], largeCellSize);
				}
			}
		}
		gridPaint.setAlpha(0xff);
		for(int y=0; y<originalBitmap.getHeight(); y++){
    		for(int x=0; x<originalBitmap.getWidth(); x++){
				fillCell(canvas, x, y, gridPaint, largeCellSize);
			}
		}
		invalidate();
		return rect;
	}

    /**
     * Draws filled cells in their true colors and hint cells in their picked color at alpha 55
     * onto the given layer, creating one when null; other cells are left as they are.
     */
    private Bitmap renderFilledCells(Bitmap rect){
    	if(rect == null){
	       	rect = Bitmap.createBitmap((int)(originalBitmap.getWidth() * midCellSize), (int)(originalBitmap.getHeight() * midCellSize), Bitmap.Config.ARGB_8888);
    	}
    	Canvas canvas = new Canvas(rect);
		for(int y=0; y<originalBitmap.getHeight(); y++){
    		for(int x=0; x<originalBitmap.getWidth(); x++){
				//Fill Filled Cells
				if(cellFilled[x][y]
					&& cellColorIds[x][y] != "white"
		    		&& !cellColorIds[x][y].equals("-1") ){
		    		colorPaint.setColor(cellColors[x][y]);
		    		fillCell(canvas, x, y, colorPaint, midCellSize);
		       	}else if(!cellFilled[x][y] && !userColorIds[x][y].equals("")){// hint tint of a wrong color
		    		hintPaint.setColor(paletteColors.get(Integer.parseInt(userColorIds[x][y])));
		    		hintPaint.setAlpha(55);
		    		fillCell(canvas, x, y, hintPaint, midCellSize);
		       	}
			}
		}
    	return rect;
    }

	/**
	 * Sets the font to half a cell and derives where the baseline sits within a cell, with CENTER
	 * alignment for the horizontal. If ascent were -25 and descent 7 for a 54-unit cell,
	 * textAscent is 21.5 and textBaseline 37.75.
	 */
	private void updateTextPaint(float initialScale) {// Scale for Font Size
		textPaint.setTextSize(initialScale * 0.5f);
        // Shifts the baseline so text sits about mid-cell. textBaseline is the offset from the
        // cell top.
        textAscent = -(textPaint.getFontMetrics().descent * 0.5f + textPaint.getFontMetrics().ascent);
        textBaseline = (initialScale + textAscent) * 0.5f;
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Filled and transparent cells get no number; the rest get their id centred at x + 0.5 cells,
	 * with the shared baseline offset below the cell top.
	 */
	private void drawCellNumber(Canvas canvas, int x, int y, String colorIndex, float initialScale) { // Drawing with alignment
		if(cellColorIds[x][y].equals("-1")){return;}
		if(cellFilled[x][y]){return;}
		canvas.drawText(colorIndex, (x + 0.5f)*initialScale, (y * initialScale + textBaseline), textPaint);
    }

	/**
	 * Skips transparent and white cells. A FILL_AND_STROKE paint is drawn as a fill and then a
	 * stroke of the same rectangle and given its style back; other paints draw once, so a STROKE
	 * paint such as gridPaint outlines the cell.
	 */
	private void fillCell(Canvas canvas, int x, int y, Paint paint, float scale){
    	if(cellColorIds[x][y].equals("-1")){return;}
    	if(cellColorIds[x][y] == "white"){return;}
		if(paint.getStyle() == Paint.Style.FILL_AND_STROKE){
				paint.setStyle(Paint.Style.FILL);
				float leftX = scale * x;
				float topY = scale * y;
				float rightX = scale * (x + 1);
				float bottomY = scale * (y + 1);
				canvas.drawRect(leftX, topY, rightX, bottomY, paint);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(leftX, topY, rightX, bottomY, paint);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
		}else{
			canvas.drawRect(scale * x, scale * y,
					scale * (x + 1), scale * (y + 1), paint);
		}
	}
	/**
	 * Outlines the cell one pixel inside its bounds, so borders of adjacent cells do not overlap.
	 */
	private void drawCellBorder(Canvas canvas, int x, int y, Paint paint, float scale){
    	if(cellColorIds[x][y].equals("-1")){return;}
    	if(cellColorIds[x][y] == "white"){return;}
		canvas.drawRect(scale * x + 1, scale * y + 1,
					scale * (x + 1) - 1, scale * (y + 1) - 1, paint);
	}

	/**
	 * Recycles and clears every cached bitmap and removes the palette views; the null
	 * paintedBitmap is what posted UI steps of a fill check before drawing.
	 */
	public void recycleBitmaps(){
		if(grayBitmap != null){
			grayBitmap.recycle();
			grayBitmap = null;
		}
		if(originalBitmap != null){
			originalBitmap.recycle();
			originalBitmap = null;
		}
		if(gridBitmap != null){
			gridBitmap.recycle();
			gridBitmap = null;
		}
		if(paintedBitmap != null){
			paintedBitmap.recycle();
			paintedBitmap = null;
		}
		if(panelBitmap != null){
			panelBitmap.recycle();
			panelBitmap = null;
		}
		((LinearLayout)activity.findViewById(R.id.llBtn)).removeAllViews();
	}

	/**
	 * Back finishes the activity unless busy; either way false is returned, so back is not
	 * reported as handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isBusy)return false;
			activity.finish();
			return false;
		}
		return super.onKeyDown(keyCode,event);
	}
}
