/*
 * Shows a source bitmap as a zoomable, pannable grid of cells, one per source pixel, and lets the
 * user mark cells in a boolean map with a marker, a flood fill or an eraser. setBmpArt_org
 * supplies the source; the first draw then shows a spinner and sets busy, which blocks input, and
 * 100 ms later initState sizes cells, paints and maps. Touches become pan and zoom values that
 * onDraw clamps and applies, while taps and long-press drags go to paintStroke, which maps screen
 * points to cells. Marked cells are mirrored in a mask bitmap at maxFitScale pixels per cell.
 * Fills run on the HandlerThread from startWorkerThread, and their cells are drawn back on the
 * main thread in batches.
 */
package com.galratix.ColorNo33_dog.galratixCameraFolder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.galratixPushButton.PushButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Zoom_view_mask extends View {
	
	
	
	/**
	 * Top margin in pixels: the vertical pan clamp lets the image's top edge sit this far below
	 * the view's top instead of at zero.
	 */
	float viewBoundary;
	
	
	
	/**
	 * Set at each down event and each scale step; a drag still within 100 px of its start when a
	 * move arrives more than 0.3 s after this becomes a long press.
	 */
	Long touchDownTime;
	
	/**
	 * Refreshed from getWidth and getHeight at the start of every onDraw, so initState and the
	 * touch code read the sizes of the latest frame.
	 */
	float viewWidth;
	float viewHeight;
	
	
	
	/**
	 * Null means setup is needed: onDraw then starts the spinner and initState, and resetMask sets
	 * it back to null to force the whole setup again.
	 */
	private Paint bitmapPaint;
	
	private Paint penPaint;
	/**
	 * Uses DST_OUT, so an opaque fill with it clears the covered mask pixels to transparent
	 * instead of painting white.
	 */
	private Paint eraserPaint;
	
	
	
	private HandlerThread workerThread;// ワーカースレッド
	
	private ProgressDialog progressDialog;
	
	
	
	/**
	 * Mask pixels per source cell. Only initState changes it, and only by lowering it.
	 */
	private float maxFitScale = 7;// マスク用ビットマップの倍率
	/**
	 * pixelSize is fitRatio * viewWidth / source width, so at zoom 1 the image is fitRatio view
	 * widths wide. Example: view 1080, source 54 gives pixelSize 60, scaled width 3240 and fitZoom
	 * 1/3.
	 */
	private float fitRatio = 3.0f;// 画面幅何セル分を下絵をぴったり収まる基準に
	
	/**
	 * Both limits are multiples of fitZoom, so zoom stays within fitZoom to 30 * fitZoom; with
	 * fitRatio 3 that is 1/3 to 10.
	 */
	private float minZoom = 1.0f;// 最小表示比率
	
	private float maxZoom = 30.0f;	// 最大表示比率
	
	/**
	 * Canvas units per cell before zoom; on screen a cell spans pixelSize * zoom pixels.
	 */
	private float pixelSize = 1.0f;// 1セルの大きさ
	
	private float scaledWidth = 0.0f;// フィットで下絵の表示幅
	private float scaledHeight = 0.0f;
	
	/**
	 * sourceRect and maskSourceRect are both drawn into destRect, so the mask lines up cell for
	 * cell with the source however large maxFitScale is.
	 */
	private Rect sourceRect = null;// 下絵全体の座標
	private Rect maskSourceRect = null;// マスク全体の座標
	private Rect destRect = null;// フィットで下絵の表示幅
	
	private float fitZoom = 1.0f;// ぴったり収まる基準の1倍率
	
	/**
	 * zoom is the requested scale; renderZoom is the scale of the last drawn frame, used to find
	 * which image point lay under the focus before zoom changed.
	 */
	private float zoom = 1.0f;// 拡大縮小比
	private float renderZoom = 1.0f;// 拡大縮小比
	
	/**
	 * Down position minus pan: touch point minus this gives the new pan during a drag, and this
	 * plus downPan gives back the down point.
	 */
	private float touchOffsetX = 0.0f;
	private float touchOffsetY = 0.0f;
	
	/**
	 * Requested pan, which may leave the image out of bounds; clampedPanX and clampedPanY hold
	 * what onDraw actually used.
	 */
	private float panX = 0.0f; //パン移動量
	private float panY = 0.0f; //パン移動量
	
	/**
	 * Set once a drag passes moveThreshold; with modeDrag it lets onTouchEvent redraw during the
	 * drag.
	 */
	private boolean zooming = false;// 拡大率変化中
	
	private float downPanX = 0.0f;// タッチ時のパン移動量
	private float downPanY = 0.0f;// タッチ時のパン移動量
	
	/**
	 * Straight-line distance in pixels from the down point, updated on every move.
	 */
	private double touchDistance = 0;// 移動距離
	
	/**
	 * Set by a second pointer and cleared only by the next ACTION_DOWN, so after a pinch the
	 * remaining finger neither pans nor paints on lift.
	 */
	private boolean multiTouch = false; // マルチタッチ時は個別に動かさない為
	
	/**
	 * Screen point held fixed while zooming: the midpoint of the first two pointers on a pinch,
	 * zero after a recenter, and the latest touch point after paintStroke runs.
	 */
	private float focusX = 0.0f; // フォーカス
	private float focusY = 0.0f; // フォーカス
	
	private int touchMode;  // 状態変化用
	private static int modeIdle = 0; // 待機状態
	private static int modeDrag = 1; // ドラッグ中状態
	private static int modePinch = 2; // ピンチ中状態
	
	private Bitmap sourceBitmap = null;
	/**
	 * Sized to the source times maxFitScale; onDraw creates it blank when it is null.
	 */
	private Bitmap maskBitmap = null;
	
	private ScaleGestureDetector scaleDetector = null;
	
	/**
	 * Pixels a drag must travel before it pans or paints; initState puts it between 10 and 20.
	 */
	int moveThreshold = 10;
	
	/**
	 * Indexed [x][y] over the source width and height; true marks a painted cell, which onDraw
	 * draws, paintStroke sets or clears, and floodFill treats as a wall.
	 */
	boolean [][] coloredMap = null;// 塗られたセル
	boolean [][] backupColoredMap = null;// 直前の塗られたセル
	
	/**
	 * Only its first entry is read, as the pen colour.
	 */
	ArrayList<Integer> colorList = null;
	
	/**
	 * Set by the gesture detector or by the move timing; while true, drags paint cells instead of
	 * panning.
	 */
	Boolean longPressed = false;

	
	// ロングプレス
	final GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
		// Marks the touch as a long press, so later moves in it paint rather than pan.
		@Override
		public void onLongPress(MotionEvent event) {
			longPressed = true;
			
			return;
		}
		
	});
	
	
	/**
	 * Pan as clamped by the last onDraw; each ACTION_DOWN starts a drag from it, so a drag
	 * continues from where the image was shown.
	 */
	private float clampedPanX = 0;
	private float clampedPanY = 0;
	
	/**
	 * Cell last painted in the current stroke; a step landing on the same cell is skipped, and -1
	 * means no stroke is under way, which makes paintStroke take its backup.
	 */
	int lastMaskX = -1;
	int lastMaskY = 0;
	
	/**
	 * Previous screen point of the stroke; 0 counts as no point, which forces a single step, and
	 * ACTION_UP resets both to 0.
	 */
	float lastTouchX = 0f;
	float lastTouchY = 0f;
	
	
	
	int strokeCount = 0;
	
	int paintMode = 0;// 0:マーカー 1:塗りつぶし 2: 消しゴム
	
	/**
	 * Bound to the looper of the thread that builds the view; startWorkerThread replaces it with
	 * one on the worker thread.
	 */
	private Handler workerHandler = new Handler();	// ワーカーとのやり取り用
	
	/**
	 * Seed cells queued by ink mode; each run of workerRunnable takes exactly one, matching one
	 * post per seed.
	 */
	private Queue<int[]> pendingPixels = new ConcurrentLinkedQueue<int[]>();// キューイング
	
	/**
	 * Cells floodFill has marked on the worker but not drawn yet; main-thread posts drain and draw
	 * them.
	 */
	private Queue<int[]> pendingFills = new ConcurrentLinkedQueue<int[]>();// 塗りつぶし描画待ち
	
	/**
	 * Runs one fill from the oldest seed. busy blocks touches, buttons and the back key meanwhile,
	 * and fillingFromWorker lets onDraw keep showing the partial fill despite busy.
	 */
	private Runnable workerRunnable = new Runnable() {
		@Override
		public void run() {
			int[] data = pendingPixels.poll();
			
			// This canvas over maskBitmap is passed into floodFill and used by its main-thread
			// posts that draw the filled cells.
			Canvas canvas = new Canvas(maskBitmap);
			busy = true;
			fillingFromWorker = true;
			floodFill(data[0], data[1], canvas);
			busy = false;
			fillingFromWorker = false;
		}
	};
	
	
	/**
	 * Keys of the form x_y for cells already queued in the current fill; reused and cleared at the
	 * start of each fill.
	 */
	private HashSet<String> visitedKeys = null;
	/**
	 * Breadth-first queue kept as a list; floodFill walks it with an index, so entries are never
	 * removed during a fill.
	 */
	private ArrayList<int[]> floodQueue = null;
	
	/**
	 * Extra translation that keeps the focus point fixed while zooming, recomputed by each onDraw;
	 * a local point lands on screen at offset + clampedPan + zoom * local.
	 */
	float offsetX = 0.0f;
	float offsetY = 0.0f;
	
	
	/**
	 * Lets onDraw request a hardware layer only once, on the first frame.
	 */
	boolean layerTypeSet = false;
	
	
	public Zoom_view_mask(Context context) {
		super(context);
		
		initView(context);	// 画面初期化
	}
	
	
	public Zoom_view_mask(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);	// 画面初期化
	}
	


		/**
		 * initState reads this bitmap's size, so it has to be set before the first draw starts
		 * setup. Binding the buttons here needs the activity's layout to contain the three mask
		 * buttons.
		 */
		public void setBmpArt_org(Bitmap bitmap) {// ラインアート設定

		sourceBitmap = bitmap;// ラインアート設定
		bindButtons();
		updateModeButtons();
		
		invalidate();
	}	
		
				/**
				 * Each call starts a new thread and rebinds workerHandler to it; release quits the
				 * thread it finds in workerThread.
				 */
				public void startWorkerThread() {
		workerThread = new HandlerThread("other");	// ワーカースレッド
		
		workerThread.start();
		
		workerHandler = new Handler(workerThread.getLooper());
	}
	
	/**
	 * Carries the delayed setup and the batched drawing of filled cells on the main thread.
	 */
	private Handler mainHandler=new Handler();
	/**
	 * Volatile because the worker writes it while the main thread reads it in touch, button, key
	 * and draw code.
	 */
	private volatile boolean busy=false;
	
	/**
	 * The thread quit is posted to the worker handler, so it runs only after work already queued
	 * there. It quits the thread of this release, not one a quick resume has started since.
	 * startWorkerThread must have run first, or there is no thread to quit.
	 */
	public void release() {	// 解放時
		//ぽっぷリリース
		mainHandler.removeCallbacks(dismissRunnable);
		// Removes fill runs still waiting on the worker; the seeds they would have taken stay in
		// pendingPixels.
		workerHandler.removeCallbacks(workerRunnable); 
        if (activity!=null && !activity.isFinishing() && progressDialog!=null && progressDialog.isShowing()) 
            progressDialog.dismiss();

        // バックグラウンドスレッドを終了
            final HandlerThread releasedThread = workerThread;
            workerHandler.post(new Runnable() {
				public void run()
				{
					releasedThread.quit();
				}
			});
            workerThread = null;

		//各フラグ
		busy=false;
		
		//リサイクル
		recycleBitmap();
	}
	


		/**
		 * Clears painted state and pan so the next onDraw rebuilds everything: a null bitmapPaint
		 * reruns setup, which allocates new maps, and onDraw creates a blank mask.
		 */
		public void resetMask() {// 描画全消しメソッド

		bitmapPaint=null;// 初期化用
		
		if(sourceBitmap!=null){	// ぬるぽ対策
			// The loops use the source size, which matches the maps as long as the source has not
			// changed since initState sized them.
			if(coloredMap!=null && backupColoredMap!=null)	{
				for (int y = 0; y < sourceBitmap.getHeight(); y++) {
					for (int x = 0; x < sourceBitmap.getWidth(); x++) {
						 coloredMap[x][y] = false;
						 backupColoredMap[x][y] = false;
					}
				}
			}
		}
		
		
		if (maskBitmap!=null) {// 対応するmaskBitmap存在時は解放
			maskBitmap.recycle();// 解放
			maskBitmap = null;
		}
		


		panX = 0.0f; //パン移動量
		panY = 0.0f; //パン移動量
		
		clampedPanX = 0;
		clampedPanY = 0;
		
		downPanX = 0.0f;// タッチ時のパン移動量
		downPanY = 0.0f;// タッチ時のパン移動量
		
		
		// Zero marks no previous point, so the next stroke starts with a single step.
		lastTouchX = 0f;
		lastTouchY = 0f;
		
	}
	
	/**
	 * Returns the live array, so changes by the caller reach the view's state directly.
	 */
	public boolean[][] getArrIsColored() {
		return coloredMap;
	}
	
		/**
		 * Runs on the main thread 100 ms after a draw found bitmapPaint null; viewWidth and
		 * viewHeight come from that draw.
		 */
		private void initState() {                             // 状態初期化処理
		
		
		bitmapPaint=new Paint();
		bitmapPaint.setColor(Color.argb(255, 255, 0, 255));
        
		// No antialiasing or bitmap filtering, so scaled cells stay hard-edged blocks.
		bitmapPaint.setAntiAlias(false);
		 bitmapPaint.setFilterBitmap(false);
		 
		 BitmapFactory.Options options = new BitmapFactory.Options();
		 options.inScaled  = false;
		 
		 
		 
		 
		 
		
		 // Caps the mask bitmap at about 2,000,000 pixels by stepping the scale down one whole
		 // unit at a time. A 600x400 source at scale 7 gives 4200x2800, about 11.8M pixels, so the
		 // loop drops to 2 (1200x800, 960,000 pixels). A source already larger than 2M pixels
		 // stops at scale 1.
		 while(1 < maxFitScale && (float)(2*1000*1000) < (float)sourceBitmap.getWidth()*maxFitScale*(float)sourceBitmap.getHeight()*maxFitScale){// マスク用ビットマップが大きくなりすぎる場合は倍率を下げる
				maxFitScale--;
		 }
		 
		
		 
		 // New arrays on every setup, so any earlier painting is dropped.
		 coloredMap = new boolean[sourceBitmap.getWidth()][sourceBitmap.getHeight()]; //　領域確保用    マスクデータ
		 backupColoredMap = new boolean[sourceBitmap.getWidth()][sourceBitmap.getHeight()]; 
		 
		 colorList = new ArrayList<Integer>();
		 
		 // Alpha 100 of 255 makes the pen a translucent red over the source.
		 colorList.add(Color.argb(100, 255, 0, 0));
		 
		 
		// Example: view width 1080 and source width 54 give 3 * 1080 / 54 = 60 units per cell.
		pixelSize = fitRatio * viewWidth / (float) sourceBitmap.getWidth();
		sourceRect = new Rect(0, 0, sourceBitmap.getWidth(),sourceBitmap.getHeight());
		// Example: a 600x400 source at scale 2 gives a 1200x800 mask rectangle.
		maskSourceRect = new Rect(0, 0, (int)((float)sourceBitmap.getWidth()*maxFitScale), (int)((float)sourceBitmap.getHeight()*maxFitScale));
		
		destRect = new Rect(0, 0, (int)(sourceBitmap.getWidth()* pixelSize), (int)(sourceBitmap.getHeight()*pixelSize));
		scaledWidth = (float) sourceBitmap.getWidth() * pixelSize;
		scaledHeight = (float) sourceBitmap.getHeight() * pixelSize;
		
		// Stroke width 0 draws hairlines, one pixel wide whatever the canvas scale.
		gridPaint = new Paint();// 枠描画用
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(0);
		gridPaint.setAntiAlias(false);
		gridPaint.setColor(Color.argb(255, 100, 100, 100));
		
		

		penPaint = new Paint(); // 塗り描画用
		penPaint.setStrokeWidth(0);
		penPaint.setStyle(Paint.Style.FILL);
		penPaint.setAntiAlias(false);
		penPaint.setColor(colorList.get(0));
		currentPaint = new Paint(penPaint);
		
		eraserPaint = new Paint();// マスク背景描画用
		eraserPaint.setStrokeWidth(0);
		eraserPaint.setStyle(Paint.Style.FILL);
		eraserPaint.setColor(Color.argb(255, 255, 255, 255));
		eraserPaint.setAntiAlias(false);
		eraserPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		
		
		// Equals 1 / fitRatio, since scaledWidth is fitRatio * viewWidth; at this zoom the whole
		// source width fills the view.
		fitZoom = viewWidth / scaledWidth;
		zoom = fitZoom;
		
		
		
		
		density = getResources().getDisplayMetrics().density;
		
		// Scales with the smaller view side in dp: 1080 px at density 3 is 360 dp and gives 10;
		// 600 dp gives 15; 840 dp gives 20; the next two lines keep it in 10 to 20.
		moveThreshold =(int)( (5.0f * ((Math.min(viewWidth, viewHeight)  /density-360.0f)/240.0f)) + 10.0f);
		moveThreshold = Math.max(10, moveThreshold);
		moveThreshold = Math.min(20, moveThreshold);
		
		}
		
				float density;// デバイスごとの密度
		/**
		 * The cast needs an Activity context; buttons, the spinner and finish on back all go
		 * through it.
		 */
		private void initView(Context context) {                // ここでcontextをactivityにキャストして取っておく
		activity = (Activity) context;                      // 呼び出し元のContextは限定しておく
		
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		
		
		
	}
	
	 private Activity activity;                              // 呼び出し元画面

	
			/**
			 * Wires the three mode buttons; ink and eraser also take a long press. Each handler
			 * does nothing while busy.
			 */
			private void bindButtons() {

		
		((Button) activity.findViewById(R.id.btnMaskPen))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(busy)return;
						paintMode = 0;
						updateModeButtons();
					}
				});
		
		((Button) activity.findViewById(R.id.btnMaskInk))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(busy)return;
						paintMode = 1;
						updateModeButtons();
					}
				});
		
		
		
		((Button) activity.findViewById(R.id.btnMaskInk))
		.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean  onLongClick(View v) {
				// Restores the last backup map and redraws the mask from scratch. The backup is
				// taken at the start of every stroke, so this undoes the most recent stroke.
				if(busy)return true;

				if (maskBitmap!=null) {// 対応するmaskBitmap存在時は解放
					maskBitmap.recycle();// 解放
					maskBitmap = null;
				}
				// A fresh blank mask, so restored cells need only the pen pass, with no eraser
				// pass first.
				maskBitmap = Bitmap.createBitmap((int)((float)sourceBitmap.getWidth()*maxFitScale), (int)((float)sourceBitmap.getHeight()*maxFitScale), Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(maskBitmap);
				currentPaint = penPaint;
				
				for (int y = 0; y < sourceBitmap.getHeight(); y++) {
					for (int x = 0; x < sourceBitmap.getWidth(); x++) {
						coloredMap[x][y] = backupColoredMap[x][y];
						if(coloredMap[x][y]){
							drawCell(canvas,x,y, currentPaint, maxFitScale);
						}
					}
				}
				
				
				paintMode = 1;
				updateModeButtons();
				invalidate();
				return true;
			}
		});
		
		
		((Button) activity.findViewById(R.id.btnMaskEraser))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(busy)return;
						paintMode = 2;
						updateModeButtons();
					}
				});
		
		((Button) activity.findViewById(R.id.btnMaskEraser))
		.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean  onLongClick(View v) {
				if(busy)return true;
				
				// Clears every cell; backupColoredMap is left as is, so an ink long press
				// afterwards restores the map from before the last stroke.
				for (int y = 0; y < sourceBitmap.getHeight(); y++) {
					for (int x = 0; x < sourceBitmap.getWidth(); x++) {
						coloredMap[x][y] = false;
					}
				}
				// 消す

				if (maskBitmap!=null) {// 対応するmaskBitmap存在時は解放
					maskBitmap.recycle();// 解放
					maskBitmap = null;
				}
				maskBitmap = Bitmap.createBitmap((int)((float)sourceBitmap.getWidth()*maxFitScale), (int)((float)sourceBitmap.getHeight()*maxFitScale), Bitmap.Config.ARGB_8888);
				
				
				paintMode = 2;
				updateModeButtons();
				invalidate();
				return true;
			}
		});
	}
	
	
	/**
	 * Gives the button matching paintMode its checked background and the other two their plain
	 * one.
	 */
	private void updateModeButtons() {

		int length = ((ToggleButton) activity.findViewById(R.id.togModeColorMesh)).getLayoutParams().height;
		
		if (paintMode==0) {
			((PushButton) activity.findViewById(R.id.btnMaskPen)).setBackgroundResource(R.drawable.comp_btn_mask_pen_checked);
		} else {
			((PushButton) activity.findViewById(R.id.btnMaskPen)).setBackgroundResource(R.drawable.comp_btn_mask_pen);
		}
		
		if (paintMode==1) {
			((PushButton) activity.findViewById(R.id.btnMaskInk)).setBackgroundResource(R.drawable.comp_btn_mask_ink_checked);
		} else {
			((PushButton) activity.findViewById(R.id.btnMaskInk)).setBackgroundResource(R.drawable.comp_btn_mask_ink);
		}
		
		if (paintMode==2) {
			((PushButton) activity.findViewById(R.id.btnMaskEraser)).setBackgroundResource(R.drawable.comp_btn_mask_eraser_checked);
		} else {
			((PushButton) activity.findViewById(R.id.btnMaskEraser)).setBackgroundResource(R.drawable.comp_btn_mask_eraser);
		}
	}


	
	
	
	
	//タッチ操作関連
	
	
	
	
	
	
	
	
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Resets the long-press state and timing so a pinch never turns into painting, then scales
		 * zoom and keeps it within the fit-based limits.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			
			if(busy)return true;
			
			longPressed = false;

			touchDownTime = System.nanoTime();

			zoom *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			zoom = Math.max(minZoom * fitZoom, Math.min(zoom, maxZoom * fitZoom));
			invalidate();
			return true;
		}
	}
	
	
	
	
	
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {			// タッチ処理
		
		// While busy every event is consumed here and none reaches the scale or gesture detectors.
		if(busy) return true;

		
		switch(event.getAction() & MotionEvent.ACTION_MASK){
            
		case MotionEvent.ACTION_DOWN:
			touchDownTime = System.nanoTime();
			
			longPressed = false;
			
			multiTouch=false;
			
        	touchMode = modeIdle;
        	
        	panX = clampedPanX;                              // 画面ドラッグ前のパン距離を記憶
			panY = clampedPanY;                              // 画面ドラッグ前のパン距離を記憶
			
			downPanX = panX;
			downPanY = panY;
			
			touchOffsetX = event.getX() - downPanX;  // このタッチ位置におけるオフセットを計算
			touchOffsetY = event.getY() - downPanY;  // このタッチ位置におけるオフセットを計算
			
		    break;
        
        case MotionEvent.ACTION_UP://  タッチしてたものが離された場合
        	
        	// A touch that never moved, or a drag under 10 px, paints the cell under the lift
        	// point once; a drag of 10 px up to moveThreshold neither pans nor paints.
        	if ((touchMode == modeIdle)||(touchMode == modeDrag && touchDistance < 10)) {// タップまたはわずかな移動なら塗る
        	
        	
        		if(!multiTouch){
        			paintStroke(event);
        		}

        	}
        	
        	touchMode = modeIdle;
        	zooming = false;
        	longPressed  = false;
        	
        	downPanX = panX;
        	downPanY = panY;
        	
			lastTouchX = 0;
			lastTouchY = 0;
			// The next stroke may paint again the cell this one ended on.
			lastMaskX = -1;
        
        	break;
        
        case  MotionEvent.ACTION_MOVE:
        	
        	if (multiTouch){
        		break;
    		}
        	
        	touchMode = modeDrag;
			// Once a long press is detected the image stops following the finger, so painting
			// happens over a still picture.
			if(longPressed==false){
				panX = event.getX() - touchOffsetX;
				panY = event.getY() - touchOffsetY;
			}
    	
			// touchOffsetX + downPanX equals the down x, so this is the distance from where the
			// finger went down.
			touchDistance = Math.sqrt(Math.pow(event.getX()-(touchOffsetX+downPanX),2)+Math.pow(event.getY()-(touchOffsetY+downPanY),2));
        	if(touchDistance<100){
        		// 300,000,000 ns is 0.3 s.
        		if(300000000L  < System.nanoTime()-touchDownTime){
        			longPressed = true;
        		}
        	}
        	
        	// Within the threshold the pan snaps back and nothing is painted, so small jitter does
        	// not move the image.
        	if(moveThreshold < touchDistance){//ドラッグ動作が少しでもおこったらズーム中に
        		zooming = true;
        	}else{
        		panX = downPanX;
				panY = downPanY;
        		break;
        	}
        	
        	if (longPressed) {

        		paintStroke(event);
        	}

        	break;
        	
        case  MotionEvent.ACTION_POINTER_DOWN://2点目以降タッチ
            multiTouch=true;
            
        	
        	touchMode = modePinch;
        	// The zoom step in onDraw keeps the image point under this midpoint fixed.
        	focusX = (event.getX(0)+event.getX(1))/2;
			focusY = (event.getY(0)+event.getY(1))/2;
            
            break;
        // multiTouch stays set, so the remaining finger does nothing until it lifts.
        case MotionEvent.ACTION_POINTER_UP://2点目以降離れた
        	invalidate();
        	touchMode = modeIdle;
        	break;
        default:
        	break;
        }
		
		scaleDetector.onTouchEvent(event);
		
		// zoom never drops below fitZoom, so the else branch runs only at exactly fit zoom, where
		// the image is recentred and any pan is dropped.
		if (((touchMode == modeDrag && zooming) || (touchMode == modePinch)) && fitZoom < zoom) {
			invalidate();
		} else if(zoom == fitZoom){
			
			
			if(!multiTouch)focusX = 0;
			if(!multiTouch)focusY = 0;
			
			
			// At fit zoom the scaled width equals viewWidth, so panX works out to 0 and panY
			// centres the image: a 1080-tall image in a 1920-tall view gives panY 420.
			float centerCellX = (float)sourceBitmap.getWidth()/2.0f;
			float centerCellY = (float)sourceBitmap.getHeight()/2.0f;

			
			panX = (-centerCellX*pixelSize*zoom)+viewWidth/2;
			panY = (-centerCellY*pixelSize*zoom)+viewHeight/2;
			
			offsetX = 0;
			offsetY = 0;
			
			clampedPanX = panX;
			clampedPanY = panY;
			
			downPanX = panX;
			downPanY = panY;
			
			renderZoom = zoom;
			
			invalidate();
			
		}
		
		// Fed after the switch, so its long-press callback sets longPressed for later moves of the
		// same touch.
		gestureDetector.onTouchEvent(event);
		return true;
		
	}
	
	
	
	
		/**
		 * Paints along the points of one event, continuing from the stroke's last point, with the
		 * mode in paintMode.
		 */
		private void paintStroke(MotionEvent event) {
			
			// Snapshots the whole map before each stroke, so the ink long press can restore it.
			// This costs width times height, once per stroke: lastMaskX is -1 only at its start.
			if(lastMaskX == -1)
			for(int y=0;y<sourceBitmap.getHeight();y++){
				for(int x=0;x<sourceBitmap.getWidth();x++){
					backupColoredMap[x][y] = coloredMap[x][y];
				}
			}
			strokeCount++;
			
			// Local copies at the current zoom shadow the fields; the clamp below repeats onDraw's
			// so the screen-to-cell mapping matches what was drawn.
			float scaledWidth = this.scaledWidth * zoom;
			float scaledHeight = this.scaledHeight * zoom;
			
			float currentPanX = panX;
			float currentPanY = panY;
			
			
			float diffX = Math.max((this.viewWidth-scaledWidth)/2.0f,  0.0f);
			if ((0.0f <  (offsetX+currentPanX))) {
				currentPanX = -offsetX;
			}
			if (( offsetX+panX+scaledWidth < this.viewWidth-diffX )) {
				currentPanX = this.viewWidth - offsetX - scaledWidth - diffX;
			}
			
			float diffY = Math.max((this.viewHeight-scaledHeight)/2.0f,  0.0f);
			if ((0.0f  < (offsetY+currentPanY-viewBoundary))) {
				currentPanY = -offsetY+viewBoundary;
			}
			if (( offsetY+panY+scaledHeight <= this.viewHeight-diffY )) {
				currentPanY = (this.viewHeight - offsetY - scaledHeight) - diffY;
			}
			
			
			
			
		// Batched points since the previous event are processed oldest first, then the event's own
		// point.
		int historySize=event.getHistorySize();
		
		
		// Marker and eraser draw into the mask directly on this thread; ink only queues a seed.
		Canvas canvas = new Canvas(maskBitmap);
		
		double distance = 0f;
			
		if(paintMode==2){
			currentPaint = eraserPaint;
		}else{
			currentPaint = penPaint;
		}
		
		boolean isInkMode = false;
		if(paintMode ==1)isInkMode = true;
		
        for(int i=0; i<historySize+1; i++){
        	
        	if(i==historySize){
        		focusX = event.getX();
				focusY = event.getY();
        	}else{
        		focusX = event.getHistoricalX(i);
				focusY = event.getHistoricalY(i);
        	}
        	
			
			distance = Math.sqrt(Math
					.pow(lastTouchX - focusX, 2)
					+ Math.pow(lastTouchY - focusY, 2));
			
			// Splits the segment into one step per cell width: 45 px moved with cells 20 px wide
			// gives ceil(2.25) = 3 steps of 15 px, so fast drags leave no gaps.
			int divideCount = (int)Math.ceil(distance/((double)(pixelSize*zoom)));
			if((longPressed==false)||(lastTouchX == 0)||(lastTouchY == 0) ){
					divideCount = 1;
			}
			
				
			double stepX = (focusX-lastTouchX)/(float)divideCount;
			double stepY = (focusY-lastTouchY)/(float)divideCount;
			
				for (int step = 1; step <= divideCount; step++) {
					float renderScaledWidth = this.scaledWidth * renderZoom;
					float renderScaledHeight = this.scaledHeight * renderZoom;
					
					// Screen to image-relative position; divided by the drawn image size it
					// becomes a 0 to 1 fraction. Example: 500 of 1080 px on a 54-cell source gives
					// 0.463, cell 25.
					float touchRelX = -offsetX + (float)(lastTouchX + step*stepX ) - currentPanX;
					float touchRelY = -offsetY + (float)(lastTouchY + step*stepY ) - currentPanY;
				
					
					
					float renderCellX = touchRelX/renderScaledWidth;
					float renderCellY = touchRelY/renderScaledHeight;
					
					if(sourceBitmap != null){
					int maskX = (int)((float)sourceBitmap.getWidth()*renderCellX);
					int maskY = (int)((float)sourceBitmap.getHeight()*renderCellY);

						// Points outside the image paint the nearest edge cell rather than
						// indexing past the map.
						maskX = Math.max(Math.min(sourceBitmap.getWidth() - 1, maskX), 0);
						maskY = Math.max(Math.min(sourceBitmap.getHeight() - 1, maskY), 0);
						
						if(!((lastMaskX==maskX)&&(lastMaskY==maskY))){
							lastMaskX = maskX;
							lastMaskY = maskY;


							
                    if(isInkMode){
                    	// One post per queued seed, so each run of workerRunnable polls exactly
                    	// one entry.
                    	pendingPixels.add(new int[]{maskX, maskY});
			            workerHandler.postDelayed(workerRunnable,0);	
                    }else{

    					// The cell is cleared before the pen draws, so repainting a cell does not
    					// stack its translucent colour.
    					if(paintMode != 2){
							coloredMap[lastMaskX][lastMaskY] = true;
							if(coloredMap[lastMaskX][lastMaskY]){
								drawCell(canvas,lastMaskX,lastMaskY, eraserPaint, maxFitScale);
							}
							drawCell(canvas,lastMaskX,lastMaskY, currentPaint, maxFitScale);
    					}else{
    						// The eraser paint's DST_OUT clears the cell's mask pixels to
    						// transparent.
    						coloredMap[lastMaskX][lastMaskY] = false;
							drawCell(canvas,lastMaskX,lastMaskY, currentPaint, maxFitScale);
    					}
                    }

						}
					}
						
					
					
	
				}
				
				
				
				lastTouchX = focusX;
				lastTouchY = focusY;
			}
        
			
			// A single redraw after all steps of the event.
			invalidate();
		
		
		}
	
	
	
			/**
			 * Breadth-first fill over four-neighbour cells from the seed through unpainted cells,
			 * on the worker; it marks coloredMap directly and leaves drawing to main-thread posts
			 * through pendingFills.
			 */
			private void floodFill(int x, int y, Canvas canvas) {
				
				
				
				
				if(visitedKeys == null){
					visitedKeys = new HashSet<String>();
				}else{
					visitedKeys.clear();
				}

				
				if(floodQueue == null){
					floodQueue = new ArrayList<int[]>();
				}else{
					floodQueue.clear();
				}
				
        int widthMinusOne = sourceBitmap.getWidth() - 1;
        int heightMinusOne = sourceBitmap.getHeight() - 1;
        
		 						// The seed is queued and marked visited even when painted, so it
		 						// is checked by the main loop like any other cell.
		 						floodQueue.add(new int[] { x, y });
		 						visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(y));
        int checkIndex = 0;
        
        
        // An unpainted seed's neighbours are queued up front. The main loop also expands them again
        // from the seed itself, which adds nothing new because they are already marked visited. A
        // painted seed is a wall and fills nothing.
        if (!coloredMap[x][y]) {
        if (x!=0) {
 						floodQueue.add(new int[] { x-1, y });
 						visitedKeys.add(String.valueOf(x-1) + "_" + String.valueOf(y));
        }
        if (x!=widthMinusOne) {
        floodQueue.add(new int[] { x+1, y });
        visitedKeys.add(String.valueOf(x+1) + "_" + String.valueOf(y));
        }
        if (y!=0) {
        floodQueue.add(new int[] { x, y-1 });
        visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(y-1));
        }
        if (y!= heightMinusOne) {
        floodQueue.add(new int[] { x, y+1 });
        visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(y+1));
        }
        }
        
        
                // The list grows while it is walked; visitedKeys keeps each cell from entering
                // more than once.
                while (checkIndex < floodQueue.size()) {
                
                	// With both tests the first batch is posted at index 200, then at 300, 400 and
                	// so on, so a large fill shows progress as it spreads.
                	if(100 < checkIndex){//100個処理毎に更新
                		if(checkIndex%100==0){
                			
        						mainHandler.post(new Runnable() {
        					        public void run() {
        					        	while(pendingFills.size() > 0){
        				        			int[] data = pendingFills.poll();
        				// Filled cells are always marked, so each one is cleared and then painted,
        				// as in marker mode.
        				if(coloredMap[data[0]][data[1]])drawCell(canvas,data[0], data[1], eraserPaint, maxFitScale);
        				drawCell(canvas,data[0], data[1], currentPaint, maxFitScale);
        				        		}
        					        invalidate();
        					        
        					        }
        					      });
                		}
                	}
                	
                	
 		 						
                                        x = floodQueue.get(checkIndex)[0];
                                        y = floodQueue.get(checkIndex)[1];
                                        if (coloredMap == null) {
                                        	return;
                                        }
                                        
                                        // Painted cells are visited but not expanded, so they
                                        // bound the fill; an unpainted cell is marked and queued
                                        // for drawing.
                                        if(!coloredMap[x][y]){

                                        if (x!=0) {
                                        if ( !visitedKeys.contains(String.valueOf(x-1) + "_" + String.valueOf(y))) {
                                        visitedKeys.add(String.valueOf(x-1) + "_" + String.valueOf(y));
            floodQueue.add(new int[] { x-1, y });
                                        }
                                        }

                                        if (x!=widthMinusOne) {
                                        if ( !visitedKeys.contains(String.valueOf(x+1) + "_" + String.valueOf(y))) {
                                        visitedKeys.add(String.valueOf(x+1) + "_" + String.valueOf(y));
            floodQueue.add(new int[] { x+1, y });
                                        }
                                        }

                                        if (y!=0) {
                                        if ( !visitedKeys.contains(String.valueOf(x) + "_" + String.valueOf(y-1))) {
                                        visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(y-1));
                                        floodQueue.add(new int[] { x, y-1 });
                                        }
                                        }

                                        if (y!= heightMinusOne) {
                                        if (!visitedKeys.contains(String.valueOf(x) + "_" + String.valueOf(y+1))) {
                                        visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(y+1));
                                        floodQueue.add(new int[] { x, y+1 });
                                        }

                                        }
                                        	
                                        	coloredMap[x][y] = true;
                        					pendingFills.add(new int[] { x, y });
                                        
                                        }
                        checkIndex++;
                        
                }
                
                // Draws whatever the last batch left in pendingFills and redraws the view.
                mainHandler.post(new Runnable() {
                    public void run() {
                    	while(pendingFills.size() > 0){
            				int[] data = pendingFills.poll();
            if(coloredMap[data[0]][data[1]])drawCell(canvas,data[0], data[1], eraserPaint, maxFitScale);
            drawCell(canvas,data[0], data[1], currentPaint, maxFitScale);
            		}
                
                invalidate();
                
                }
              });
        }
	     
	/**
	 * Second half of setup: after the 100 ms delay it builds the state, lifts busy, closes the
	 * spinner and redraws.
	 */
	private Runnable dismissRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	initState();// 状態初期化処理
			busy = false;
	        // バリア外し
	        if (activity!=null && !activity.isFinishing() && progressDialog!=null && progressDialog.isShowing()) 
	            progressDialog.dismiss();
	        invalidate();
	    }
	};
	private Paint gridPaint;
	private Paint currentPaint;
	/**
	 * Volatile because the worker sets it while onDraw reads it.
	 */
	private volatile boolean fillingFromWorker = false;
	
	/**
	 * Draws the source, then either grid and cells or the mask, under a transform that keeps the
	 * focus point fixed while zooming and keeps the image inside the view.
	 */
	@Override
	public void onDraw(Canvas canvas) {                    // 画面描画
		super.onDraw(canvas);
		
		if(!layerTypeSet){
		layerTypeSet = true;
		// Hardware layers exist from API 11, one above GINGERBREAD_MR1.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		}
		
		// viewの幅と高さを取得
		this.viewWidth = (float) getWidth(); // 画面の幅
		this.viewHeight = (float) getHeight(); // 画面の高さ
		
		// While setup is pending nothing is drawn, though fill progress from the worker still is.
		if(busy && (!fillingFromWorker)){
			return;
		}
		
		// Setup starts here: spinner up, busy set, and initState posted for 100 ms later.
		if(bitmapPaint ==null){
			if (activity==null || activity.isFinishing()) return;
	        // バリア目的
	        if (activity!=null && !activity.isFinishing() && progressDialog !=null && progressDialog .isShowing()) 
	            progressDialog.dismiss();

	        progressDialog =new ProgressDialog(activity);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setCancelable(false); //戻るボタンオフ
	        progressDialog.show();
	        busy = true;
	        //ぽっぷ
	        mainHandler.postDelayed(dismissRunnable, 100);    
		}
		
		if(busy && (!fillingFromWorker)){
			return;
		}
		
        // Both scales are clamped to the fit-based limits before use.
        zoom = Math.max(minZoom * fitZoom, Math.min(zoom, maxZoom * fitZoom));
        renderZoom = Math.max(minZoom * fitZoom, Math.min(renderZoom, maxZoom * fitZoom));
		
        
		float pinchRateX = focusX/viewWidth;
		float pinchRateY = focusY/viewHeight;
		
		
		// Equals focusX itself, as the view size cancels out.
		float targetPanX = viewWidth*pinchRateX;
		float targetPanY = viewHeight*pinchRateY;

		
		float renderScaledWidth = this.scaledWidth * renderZoom;
		float renderScaledHeight = this.scaledHeight * renderZoom;
		
		float scaledWidth = this.scaledWidth * zoom;
		float scaledHeight = this.scaledHeight * zoom;
		
		
		// Fraction of the image under the focus at the previous frame's zoom; the new offset puts
		// the same fraction under it. Example: focus 300, pan and offset 0, width 1000 gives 0.3;
		// at width 2000 offsetX is 300 - 600 = -300, keeping that point at 300.
		float focusOldRateX = (-offsetX+focusX-panX)/renderScaledWidth;
		float focusOldRateY = (-offsetY+focusY-panY)/renderScaledHeight;
		
		// 未来のオフセットを取得
		this.offsetX = targetPanX - ( panX+focusOldRateX*scaledWidth);
		this.offsetY = targetPanY - ( panY+focusOldRateY*scaledHeight);
		
		
		// Left edge is pinned to 0 (or viewBoundary for the top), the far edge to the view's far
		// side; for an image narrower than the view, diffX centres it, as the far-edge rule runs
		// last.
		clampedPanX = panX;
		clampedPanY = panY;
		
		float diffX = Math.max((this.viewWidth-scaledWidth)/2.0f,  0.0f);
		if ((0.0f <  (offsetX+panX))) {
			clampedPanX = -offsetX;
		}
		if (( offsetX+panX+scaledWidth < this.viewWidth-diffX )) {
			clampedPanX = this.viewWidth - offsetX - scaledWidth - diffX;
		}
		
		
		float diffY = Math.max((this.viewHeight-scaledHeight)/2.0f,  0.0f);
		if ((0.0f  < (offsetY+panY-viewBoundary))) {
			clampedPanY = -offsetY+viewBoundary;
		}
		if (( offsetY+panY+scaledHeight <= this.viewHeight-diffY )) {
			clampedPanY = (this.viewHeight - offsetY - scaledHeight) - diffY;
		}


		// Saved so the next frame measures the focus fraction at the zoom drawn now.
		renderZoom = zoom;
		
		
		
		canvas.save();
		
		
		
		// Together these put a local point on screen at offset + clampedPan + zoom * local.
		canvas.translate(offsetX, offsetY);// インテント合計分パン移動

		canvas.scale(zoom, zoom);
		
		canvas.translate(clampedPanX/zoom, clampedPanY/zoom);// インテント合計分パン移動
		
		
		// Cell range on screen, widened by one cell each side, so only visible cells get drawn.
		float cellSize = pixelSize*zoom;
		float outWidthCell = viewWidth/cellSize;// パン移動によって表示外に行ったセル範囲も取得
		float outHeightCell = viewHeight/cellSize;// パン移動によって表示外に行ったセル範囲も取得
		
		float startCellX = (-offsetX-clampedPanX)/cellSize;
		float startCellY = (-offsetY-clampedPanY)/cellSize;
		
		float minX = startCellX-1;
		float maxX = startCellX+outWidthCell+1;
		
		float minY = startCellY-1;
		float maxY = startCellY+outHeightCell+1;
		
		
		// Grid alpha grows with zoom: with fitZoom 1/3 it is 0 up to zoom 0.5 and full from zoom
		// 1.5 on.
		int gridAlpha = (int)Math.max(Math.min(255.0f*(zoom-fitZoom*1.5), 255.0f),0.0f);
		
		if(sourceBitmap == null)return;
		
		
		
		// The source fills destRect, so each source pixel becomes one pixelSize cell.
		canvas.drawBitmap(sourceBitmap, sourceRect, destRect, bitmapPaint);
		if(busy && (!fillingFromWorker))return;
		
		gridPaint.setAlpha(gridAlpha);
		if(maskBitmap==null){
			maskBitmap = Bitmap.createBitmap((int)((float)sourceBitmap.getWidth()*maxFitScale), (int)((float)sourceBitmap.getHeight()*maxFitScale), Bitmap.Config.ARGB_8888);
		}
		
		
		// With 20 or fewer cells across, cells come from coloredMap with grid lines and the mask
		// is not drawn.
		if(outWidthCell <= 20){
	for (int y = 0; y < sourceBitmap.getHeight(); y++) {
			
		if((y < minY)||(maxY < y))continue;
			
			for (int x = 0; x < sourceBitmap.getWidth(); x++) {
				
				if((x < minX)||(maxX < x))continue;
				
				drawCell(canvas, x, y, gridPaint, pixelSize);
				if(coloredMap[x][y]){
					drawCell(canvas,x,y, penPaint,pixelSize);
				}
			}
		}
		}
		
		// Above 20 cells across, the prebuilt mask is drawn instead of cell by cell.
		if(20 < outWidthCell){
			canvas.drawBitmap(maskBitmap, maskSourceRect , destRect, bitmapPaint);
		}
		
		

		
		canvas.restore();
		return;
	}
	
	
	/**
	 * Cell (x, y) covers x * size to (x + 1) * size; size is pixelSize for the view and
	 * maxFitScale for the mask, so x = 3 at scale 7 spans 21 to 28.
	 */
	private void drawCell(Canvas canvas, int x, int y, Paint p, float pixelSize) {
		float left = pixelSize * x;
		float top = pixelSize * y;
	float right = (pixelSize * (x+1));
	float bottom =  (pixelSize * (y+1));
		canvas.drawRect(left,top,right,bottom, p);
	}
	
	
					/**
					 * Recycles only the source; the mask bitmap is kept.
					 */
					public void recycleBitmap() {                        // Bitmapインスタンス解放
		 if (sourceBitmap!=null) {        // 元絵を持っていて
			 sourceBitmap.recycle();     // 解放
			 sourceBitmap =null;
		 }
	 }
	
	 /**
	  * Back finishes the activity unless busy; both paths return false.
	  */
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	     if (keyCode==KeyEvent.KEYCODE_BACK) { // 戻るボタンを押された？
	    	 if (busy) return false;
	      activity.finish();                    // 自画面を終了
	      return false;
	     } else {
	      return super.onKeyDown(keyCode, event);
	     }
	 }             
}
