/*
 * Shows tutorial hints over an Activity: either a text bubble placed inside a RelativeLayout next
 * to an anchor view, or an image in a PopupWindow sized to fit a container. Each show call first
 * checks the per-mode hideGuide preference. Unless the call is forced, it then consumes one
 * character of the "strFlagExplain" preference string at the given slot, and that character
 * decides whether the hint appears this turn. The display itself is posted to a Handler; when the
 * anchor or container has no size yet, a pre-draw listener posts it once layout is ready. The
 * runnables read the settings from instance fields, so a new call overwrites what a still-pending
 * runnable will use, and every dismissal path ends in the overridable onExplainDismissed hook.
 */
package com.galratix.ColorNo33_dog.explain;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.util.AppUtils;

/**
 * 「説明ガイド」表示を担うヘルパークラス。
 *  - showTextExplain  : アンカービューに対する相対位置にテキスト吹き出しを表示
 *  - showImageExplain : 表示領域の中央に縦向き/横向き画像をポップアップ表示
 *  - removeTaggedView : 指定 ID のコンテナ内からタグ付きビューを取り除く
 *
 * 既読フラグは SharedPreferences キー "strFlagExplain" を介して文字列で管理する
 * （"T"=未読、"D"=既読、数字=表示を見送る残り回数）。
 * サブクラスで {@link #onExplainDismissed()} を override すると、閉じた後の処理を拾える。
 */
public class ExplainGuide {
    /**
     * Host Activity. Every preference lookup, view lookup and inflation goes through it, and the
     * public methods return early when it is null.
     */
    private Activity activity;

    // 既読フラグの初期値
    // "T"=未読（次回表示する）、"1"=次回は表示せず"T"へ、"2"～"5"=表示せずに 1 ずつ減らす
    private static String unseenFlags = "TTTTTTTTTTTT5TT1T2TTTTTTTTTTTTT2TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT";
    // 既読フラグの全スロット既読状態
    private static String seenFlags = "DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD";

    /**
     * Settings copied from the latest accepted showTextExplain call. positionRunnable reads them
     * only when it runs, so a second call made before then changes what gets laid out.
     */
    private String text;
    private String position;
    private int anchorId;
    private int containerId;
    /**
     * Passed to TextView.setTextSize(float), which interprets the value as sp.
     */
    private int textSize;
    /**
     * Bubble background drawable. It is picked per position code, and for the 4m bubble
     * blinkRunnable then swaps it between the a1 and a2 frames.
     */
    private int backgroundRes;
    private int blinkPhase;  // 4m 吹き出しの点滅アニメーション用（A1/A2の交互）

    /**
     * Image pair for showImageExplain. imagePopupRunnable picks one of them by comparing the
     * container's width and height.
     */
    private int portraitRes;
    private int landscapeRes;
    /**
     * imageRes and direction are read only by directionPopupRunnable.
     */
    private int imageRes;
    private String direction;

    // 画像説明のポップアップウィンドウ
    private PopupWindow popup;
    /**
     * The bubble that is pending or on screen. It is set to null when the bubble is tapped or when
     * a runnable finds the anchor or container gone, which also stops the blink loop at its next
     * tick.
     */
    private TextView textView;
    /**
     * Bound to the Looper of the thread that constructs this object. Every removeCallbacks before
     * a post keeps at most one pending copy of the positioning, image popup and blink runnables.
     */
    private Handler handler = new Handler();

    /**
     * @param activity 対象 Activity
     */
    public ExplainGuide(Activity activity){
        this.activity = activity;
    }

    /**
     * containerId 内のタグ付きビューを削除する（説明ポップアップの後始末用）。
     *
     * @param activity    対象 Activity
     * @param containerId 親 RelativeLayout の ID
     * @param tag         削除対象ビューに設定されたタグ
     * @return 削除された場合 true
     */
    public static boolean removeTaggedView(Activity activity, int containerId, int tag) {
        // Returns false instead of failing when either the container or the tagged view is absent.
        // The int tag is boxed to Integer, so it matches the bubble that showTextExplain tagged
        // with the same explainIndex.
        RelativeLayout container = activity.findViewById(containerId);
        if (container == null) return false;
        View view = container.findViewWithTag(tag);
        if (view == null) return false;
        container.removeView(view);
        return true;
    }

    //-----------
    // テキスト説明を指定アンカーの位置に吹き出しとして表示する。
    //   pos: 4m / lt / tl / tr / rt / rb / br / bl / lb
    //   align: "center" または "left"
    //   text: 表示する文字列
    //   containerId: 親コンテナ（RelativeLayout）の ID
    //   anchorId: 位置計算の基準にするビューの ID
    //   textSize: テキストサイズ（sp）
    //   force: true にすると既読フラグを消費せず強制表示
    //   explainIndex: SharedPreferences 上のスロットインデックス（strFlagExplain）
    //-----------
    public void showTextExplain(String pos, String align, String text, int containerId, int anchorId, int textSize, boolean force, int explainIndex) {
        // This null check comes before any preference read, because those reads dereference
        // activity.
        if(activity == null) return;
        // hideGuide が有効なら一切表示しない（既読フラグも消費しない）
        if(activity != null && isGuideHidden(activity)) return;
        // force でない場合は既読フラグを更新し、表示対象でなければ終了する
        if (!force && !consumeExplainTurn(explainIndex))
            return;
        // The fields are stored only after a turn has been granted, so a skipped turn leaves the
        // settings of any earlier bubble as they were.
        this.text = text;
        this.position = pos;
        this.anchorId = anchorId;
        this.containerId = containerId;
        this.textSize = textSize;
        // 位置ごとに吹き出し画像の背景リソースを指定する
        if (position.equals("4m")) {
            backgroundRes = R.drawable.explain999_util_4m_a1;
        } else if (position.equals("lt")) {
            backgroundRes = R.drawable.explain999_util_lt;
        } else if (position.equals("tl")) {
            backgroundRes = R.drawable.explain999_util_tl;
        } else if (position.equals("tr")) {
            backgroundRes = R.drawable.explain999_util_tr;
        } else if (position.equals("rt")) {
            backgroundRes = R.drawable.explain999_util_rt;
        } else if (position.equals("rb")) {
            backgroundRes = R.drawable.explain999_util_rb;
        } else if (position.equals("br")) {
            backgroundRes = R.drawable.explain999_util_br;
        } else if (position.equals("bl")) {
            backgroundRes = R.drawable.explain999_util_bl;
        } else if (position.equals("lb")) {
            backgroundRes = R.drawable.explain999_util_lb;
        }
        else {
            // Any other position code shows nothing. It removes the current bubble from the
            // container named in this call and returns, and for non-forced calls the flag turn has
            // already been consumed above.
            if(textView != null) {
                RelativeLayout rl = activity.findViewById(this.containerId);
                rl.removeView(textView);
            }
            return;
        }
		// A new view is built on every accepted call. The click listener and the runnables act on
		// whichever view sits in the textView field when they run.
		textView = new TextView(activity);
        textView.setTag(explainIndex);  // タグで削除時に対象を特定する
        textView.setTextSize(this.textSize);
		textView.setText(this.text);
        // テキスト配置（中央 / 左）
		if(align.equals("center")){
			// Align values other than "center" and "left" keep the TextView's default gravity.
			textView.setGravity(Gravity.CENTER);
		}else if(align.equals("left")){
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		}
        textView.setTextColor(ContextCompat.getColor(activity, R.color.black));
        textView.setBackgroundResource(backgroundRes);  // 吹き出し画像を背景として設定
        // Tapping the bubble removes it, cancels pending blink ticks and clears the field so that
        // later runnables bail out; only then does the subclass hook run.
        textView.setClickable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout rl = activity.findViewById(ExplainGuide.this.containerId);
                rl.removeView(textView);
                handler.removeCallbacks(blinkRunnable);
                textView = null;
                // 閉じた後の処理を通知（サブクラスで override）
                onExplainDismissed();
            }
        });
        // 4m の吹き出しは点滅アニメーション（A1/A2を交互切替）を開始する
        if (position.equals("4m")) {
            // Resetting to phase 0 means the first tick, 100 ms later, sets the a1 frame and phase
            // 1 and then waits 1000 ms. The next tick sets a2 for 400 ms, and the two frames keep
            // alternating until textView is null.
            blinkPhase = 0;
            handler.removeCallbacks(blinkRunnable);
            handler.postDelayed(blinkRunnable, 100);
        } else {
            // For every other position, any blink loop left from an earlier 4m bubble is
            // cancelled; otherwise it would keep swapping the background of this new view, since
            // it reads the shared field.
            handler.removeCallbacks(blinkRunnable);
        }

        // anchorView がレイアウト済みか確認し、未確定なら onPreDraw でコールバックする
        final View anchorView = activity.findViewById(this.anchorId);
        if(anchorView.getWidth() == 0 ||
                anchorView.getHeight() == 0 ||
                !anchorView.isShown()){
            ViewTreeObserver vto = anchorView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Each pre-draw pass posts the positioning to the message queue instead of
                    // running it inside the draw callback.
                    handler.removeCallbacks(positionRunnable);
                    handler.postDelayed(positionRunnable, 0);

                    // If the anchor is gone or the bubble was already dismissed, the listener
                    // stays registered and returns true so drawing continues. The positioning just
                    // posted will also stop at its own null check.
                    View anchor = activity.findViewById(ExplainGuide.this.anchorId);
                    if (anchor == null || textView == null) {
                        handler.removeCallbacks(blinkRunnable);
                        textView = null;
                        return true;
                    }

                    // 以後の呼び出しを抑制（PreDraw リスナーを登録解除）
                    anchor.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        } else{
            // Even when the anchor is already measured, positioning is posted, so it runs after
            // this method returns, on the handler's thread.
            handler.removeCallbacks(positionRunnable);
            handler.postDelayed(positionRunnable, 0);
        }
    }

    private Runnable positionRunnable = new Runnable(){
        public void run() {
            RelativeLayout rl = activity.findViewById(containerId);
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            View anchor = activity.findViewById(anchorId);
            // If any of the three is missing, blinking is cancelled and the bubble field is
            // cleared, which ends this display attempt without touching the container.
            if (anchor == null || textView == null || rl == null) {
                handler.removeCallbacks(blinkRunnable);
                textView = null;
                return;
            }
            int[] anchorPos = {0, 0};
            int[] containerPos = {0, 0};
            int marginX = 0;
            int marginY = 0;
            // 親レイアウトからの相対座標に補正
            anchor.getLocationOnScreen(anchorPos);
            rl.getLocationOnScreen(containerPos);
            // Subtracting the container's screen location turns the anchor's screen coordinates
            // into container-local ones. For example, an anchor at screen (300, 500) in a
            // container at (0, 200) becomes (300, 300).
            anchorPos[0] -= containerPos[0];
            anchorPos[1] -= containerPos[1];
            // anchorView の座標からテキスト配置位置をマージン計算して指定する
            // 4m: 親レイアウトの中央に配置
            if (position.equals("4m")) {
                lps.addRule(RelativeLayout.CENTER_VERTICAL);
                lps.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else if (position.equals("lt")) {
                // テキストをアンカーの右側に配置
                lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The bubble's left edge sits on the anchor's right edge, and its top sits 30% of
                // the anchor height below the anchor's top. Example: an anchor at (100, 300) sized
                // 80x60 gives margins (180, 318).
                marginX = anchorPos[0] + anchor.getWidth();
                marginY = anchorPos[1] + (int)(anchor.getHeight() * 0.3);
                lps.setMargins(marginX, marginY, 0, 0);
            } else if (position.equals("tl")) {
                // テキストをアンカーの下左に配置
                lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The bubble starts 30% of the anchor width in from the anchor's left edge and
                // directly below it. The same 80x60 anchor at (100, 300) gives margins (124, 360).
                marginX = anchorPos[0] + (int)(anchor.getWidth() * 0.3);
                marginY = anchorPos[1] + anchor.getHeight();
                lps.setMargins(marginX, marginY, 0, 0);
            } else if (position.equals("tr")) {
                // テキストをアンカーの下右に配置
                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The right margin runs from the container's right edge to a point 30% of the
                // anchor width in from the anchor's right edge. With a container width of 1000,
                // anchor x 600 and width 100, it is 1000 - 600 - 100 + 30 = 330.
                marginX = rl.getWidth() - anchorPos[0] - anchor.getWidth() + (int)(anchor.getWidth() * 0.3);
                marginY = anchorPos[1] + anchor.getHeight();
                lps.setMargins(0, marginY, marginX, 0);
            } else if (position.equals("rt")) {
                // テキストをアンカーの左側に配置
                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The bubble's right edge lands on the anchor's left edge. A container width of
                // 1000 and anchor x 600 give a right margin of 400.
                marginX = rl.getWidth() - anchorPos[0];
                marginY = anchorPos[1] + (int)(anchor.getHeight() * 0.3);
                lps.setMargins(0, marginY, marginX, 0);
            } else if (position.equals("rb")) {
                // テキストをアンカーの左側に配置（下寄り）
                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                marginX = rl.getWidth() - anchorPos[0];
                // The bottom margin places the bubble's bottom 30% of the anchor height above the
                // anchor's bottom. With a container height of 1500, anchor y 1200 and height 100,
                // it is 1500 - 1200 - 100 + 30 = 230.
                marginY = rl.getHeight() - anchorPos[1] - anchor.getHeight() + (int)(anchor.getHeight() * 0.3);
                lps.setMargins(0, 0, marginX, marginY);
            } else if (position.equals("br")) {
                // テキストをアンカーの上右に配置
                lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                marginX = rl.getWidth() - anchorPos[0] - anchor.getWidth() + (int)(anchor.getWidth() * 0.3);
                // Container height minus the anchor's top makes the bubble's bottom touch the
                // anchor's top edge. The horizontal offset follows the tr rule.
                marginY = rl.getHeight() - anchorPos[1];
                lps.setMargins(0, 0, marginX, marginY);
            } else if (position.equals("bl")) {
                // テキストをアンカーの上左に配置
                lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The horizontal inset follows the tl rule, and the bottom margin follows br, so
                // the bubble sits above the anchor.
                marginX = anchorPos[0] + (int)(anchor.getWidth() * 0.3);
                marginY = rl.getHeight() - anchorPos[1];
                lps.setMargins(marginX, 0, 0, marginY);
            } else if (position.equals("lb")) {
                // テキストをアンカーの右側に配置（下寄り）
                lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Horizontally the same as lt, and vertically the same as rb, so the bubble's
                // bottom is 30% of the anchor height above the anchor's bottom.
                marginX = anchorPos[0] + anchor.getWidth();
                marginY = rl.getHeight() - anchorPos[1] - anchor.getHeight() + (int)(anchor.getHeight() * 0.3);
                lps.setMargins(marginX, 0, 0, marginY);
            }
            // 既存テキストを削除してから新しい位置で再配置
            rl.removeView(textView);
            rl.addView(textView, lps);
        }
    };
    //blinking
    private Runnable blinkRunnable = new Runnable(){
        public void run() {
            // Returning without reposting is the only way this loop ends, so clearing textView is
            // what stops it.
            if(textView==null) return;
            int delay;
            // A1 と A2 を交互に切り替える 2 段階点滅
            if (blinkPhase == 1) {
                backgroundRes = R.drawable.explain999_util_4m_a2;
                blinkPhase = 0;
                delay = 400;
            } else {
                backgroundRes = R.drawable.explain999_util_4m_a1;
                blinkPhase = 1;
                delay = 1000;
            }
            // A failure while setting the frame is printed, and the loop still reposts itself
            // below.
            try{
                textView.setBackgroundResource(backgroundRes);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            handler.postDelayed(this, delay);
        }
    };

    //-----------
    // 表示領域の中央に縦向き/横向き画像のポップアップを表示する。
    // 画像は表示領域の向きに応じて選択される（幅 < 高さ なら縦向き）。
    //-----------
    public void showImageExplain(int containerId, int portraitRes, int landscapeRes, boolean force, int explainIndex) {
        // The gates run in the same order as in showTextExplain: activity, hidden guide, then flag
        // consumption unless forced. A missing container returns after the turn has already been
        // consumed.
        if(activity == null) return;
        if(activity != null && isGuideHidden(activity)) return;
        if(!force && !consumeExplainTurn(explainIndex)) return;
        this.containerId = containerId;
        this.portraitRes = portraitRes;
        this.landscapeRes = landscapeRes;
        final RelativeLayout container = activity.findViewById(this.containerId);
        if(container == null){
            return;
        }

        // Waits until the container is shown and has a nonzero size, because the popup is sized
        // from the container's width and height.
        if(container.getWidth() == 0 ||
           container.getHeight() == 0 ||
           !container.isShown()){
            ViewTreeObserver vto = container.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    handler.removeCallbacks(imagePopupRunnable);
                    handler.postDelayed(imagePopupRunnable, 0);

                    // If the container has vanished, only the unregistering is skipped; the
                    // runnable just posted checks for the container again.
                    RelativeLayout layout = activity.findViewById(ExplainGuide.this.containerId);
                    if(layout == null) {
                        return true;
                    }
                    layout.getViewTreeObserver().removeOnPreDrawListener(this);

                    return true;
                }
            });
        } else{
            handler.removeCallbacks(imagePopupRunnable);
            handler.postDelayed(imagePopupRunnable, 0);
        }
    }

    private Runnable imagePopupRunnable = new Runnable(){
        public void run() {
            // Builds a new PopupWindow on each run and stores it in popup, which the touch and
            // click handlers read when they dismiss it.
            RelativeLayout rl = activity.findViewById(containerId);
            if(rl == null){
                return;
            }
            int layoutWidth = rl.getWidth(), layoutHeight = rl.getHeight();
            LayoutInflater inflater = activity.getLayoutInflater();
            popup = new PopupWindow(activity);
            View layout = inflater.inflate(R.layout.util_explain_popup, null);


            popup.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nothing, null));
            // A touch delivered to the popup window dismisses it if it is showing and then
            // notifies the subclass; returning true marks the event as consumed.
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                        onExplainDismissed();
                    }
                    return true;
                }
            });


            // 表示領域の向きで画像を選択し、縦横比を保ったまま収まるサイズを求める
            int imageId = 0;
            int imageWidth = 0, imageHeight = 0;
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;  // 実際のデコードは行わずサイズのみ取得
            // Width less than height selects the portrait image; a square or wider container uses
            // the landscape image.
            if(layoutWidth < layoutHeight){
                // Portrait
                imageId = portraitRes;
                BitmapFactory.decodeResource(activity.getResources(), imageId, option);
                // レイアウトと画像のアスペクト比を比較してスケーリング（縦長/横長どちらに収めるか判定）
                if(((double)layoutHeight) / ((double)layoutWidth) > ((double)option.outHeight) / ((double)option.outWidth)){
                    // 画像が横幅優先スケールになるケース
                    imageWidth = layoutWidth;
                    imageHeight = (int)(((double)layoutWidth) * ((double)option.outHeight) / ((double)option.outWidth));
                } else{
                    // 画像が高さ優先スケールになるケース
                    imageWidth = (int)(((double)layoutHeight) * ((double)option.outWidth) / ((double)option.outHeight));
                    imageHeight = layoutHeight;
                }
            } else{
                // Landscape
                imageId = landscapeRes;
                BitmapFactory.decodeResource(activity.getResources(), imageId, option);
                // Same fit rule as the portrait branch. A 1920x1080 container (0.5625) with a
                // 1600x800 image (0.5) fills the width, giving 1920x960.
                if(((double)layoutHeight) / ((double)layoutWidth) > ((double)option.outHeight) / ((double)option.outWidth)){
                    // 画像が横幅優先スケールになるケース
                    imageWidth = layoutWidth;
                    imageHeight = (int)(((double)layoutWidth) * ((double)option.outHeight) / ((double)option.outWidth));
                } else{
                    // 画像が高さ優先スケールになるケース
                    imageWidth = (int)(((double)layoutHeight) * ((double)option.outWidth) / ((double)option.outHeight));
                    imageHeight = layoutHeight;
                }
            }
            // The button carries the chosen image as its background. Clicking it dismisses the
            // popup and always calls the subclass hook.
            final Button popupButton = layout.findViewById(R.id.bPopupExplain);
            popupButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(popup.isShowing())popup.dismiss();
                    onExplainDismissed();
				}
            });
            popup.setContentView(layout);
            popup.setHeight(imageHeight);
            popup.setWidth(imageWidth);

            // ボタンの背景に imageId の画像を設定
            popupButton.setBackgroundResource(imageId);
            
            // ボタンのサイズもポップアップに追従させる
            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            childParams.addRule(RelativeLayout.CENTER_VERTICAL);
            childParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            popupButton.setLayoutParams(childParams);
            
            // ポップアップ外タッチで閉じるを有効化
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setAnimationStyle(R.style.PopupAnimation);
            // 表示領域の中央に配置
            popup.showAtLocation(rl, Gravity.CENTER, 0, 0);
        }
    };

    //-----------
    // 表示領域の指定された方向（上/右/下/左）の端に画像ポップアップを表示する。
    // direction: "t"（上）/ "r"（右）/ "b"（下）/ "l"（左）
    // imageRes: 方向別の画像リソース ID
    //-----------
    private Runnable directionPopupRunnable = new Runnable(){
        // Works like imagePopupRunnable, but only one dimension comes from the image: "t" and "b"
        // keep the container width and take the image height, while "r" and "l" keep the container
        // height and take the image width.
        public void run() {
            RelativeLayout rl = activity.findViewById(containerId);
            if(rl == null){
                return;
            }
            int layoutWidth = rl.getWidth(), layoutHeight = rl.getHeight();
            LayoutInflater inflater = activity.getLayoutInflater();
            popup = new PopupWindow(activity);
            View layout = inflater.inflate(R.layout.util_explain_popup, null);


            popup.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nothing, null));
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                        onExplainDismissed();
                    }
                    return true;
                }
            });


            // direction（上/右/下/左）ごとに画像サイズを dp から px に換算して取得
            int imageId = imageRes;
            // Both dimensions start at the container size. For an unrecognized direction the popup
            // keeps that size, but no showAtLocation branch below matches, so it is never shown.
            int imageWidth = layoutWidth, imageHeight = layoutHeight;
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;  // サイズのみ取得（デコードなし）
            // Only the bounds are read. Each branch passes the relevant bound through
            // AppUtils.dpToPx before using it as a popup dimension.
            BitmapFactory.decodeResource(activity.getResources(), imageId, option);
            if(direction.equals("t")){
                imageHeight = (int)AppUtils.dpToPx(option.outHeight, activity);
            }else if(direction.equals("r")){
                imageWidth = (int)AppUtils.dpToPx(option.outWidth, activity);
            }else if(direction.equals("b")){
            	imageHeight = (int)AppUtils.dpToPx(option.outHeight, activity);
            }else if(direction.equals("l")){
                imageWidth = (int)AppUtils.dpToPx(option.outWidth, activity);
            }
            final Button popupButton = layout.findViewById(R.id.bPopupExplain);
            popupButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(popup.isShowing())popup.dismiss();
                    onExplainDismissed();
				}
            });
            popup.setContentView(layout);
            popup.setHeight(imageHeight);
            popup.setWidth(imageWidth);
            popupButton.setBackgroundResource(imageId);

            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            childParams.addRule(RelativeLayout.CENTER_VERTICAL);
            childParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            popupButton.setLayoutParams(childParams);
            
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setAnimationStyle(R.style.PopupAnimation);

            // 方向ごとにポップアップを表示領域の上/右/下/左端に配置
            if (direction.equals("t")) {
                popup.showAtLocation(rl, Gravity.TOP, 0, 0);
            } else if (direction.equals("r")) {
                popup.showAtLocation(rl, Gravity.RIGHT, 0, 0);
            } else if (direction.equals("b")) {
                popup.showAtLocation(rl, Gravity.BOTTOM, 0, 0);
            } else if (direction.equals("l")) {
                popup.showAtLocation(rl, Gravity.LEFT, 0, 0);
            }
        }
    };

    // ========================================================================
    //  既読フラグ管理
    //
    //  {@link #markExplainShown} / {@link #isExplainPending}
    //  / {@link #resetExplainFlags()} / {@link #markAllExplainsShown()}
    // ========================================================================

    /** 指定スロットの説明を「既読」（"D"）にする。  */
    public static void markExplainShown(int pos, Activity activity) {
        // When the preference is missing, the initial flag string is used. A slot at or beyond the
        // string's length is ignored and nothing is written.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String flags = sharedPreferences.getString("strFlagExplain", unseenFlags);
        if(flags.length() <= pos)  return;
        // すでに既読の場合は何もしない
        if(flags.substring(pos, pos + 1).equals("D"))  return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Exactly one character is replaced, so the length is kept. For example, pos 2 in "TT5T"
        // gives "TTDT".
        String result = flags.substring(0, pos) + "D" + flags.substring(pos + 1);
        editor.putString("strFlagExplain", result);
        // commit writes synchronously before returning; its boolean result is not used here.
        editor.commit();
    }

    /** 指定スロットの説明が未読か。  */
    public static boolean isExplainPending(int pos, Activity activity) {
        // A null activity and an out-of-range slot both report false. Any character other than D,
        // including the countdown digits, counts as pending.
        if (activity == null) return false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String flags = sharedPreferences.getString("strFlagExplain", unseenFlags);
        if(flags.length() <= pos)  return false;
        return !flags.substring(pos, pos + 1).equals("D");
    }

    // "hideGuide" 設定（音声/動画モード別）でガイドが非表示にされているか
    private boolean isGuideHidden(Activity activity) {
        // The key depends on flagAudio: true reads "hideGuideAudio", while false or absent reads
        // "hideGuideVideo". A missing key means the guide is not hidden.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return sharedPreferences.getBoolean("hideGuide"
                + (sharedPreferences.getBoolean("flagAudio", false) ? "Audio" : "Video"), false);
    }

    // 既読フラグを 1 回分進め、今回表示すべきかを返す。
    // T:未読。表示して D へ変更
    // D:既読。表示しない
    // 1:今回は表示せず T へ変更（次回表示）
    // 2～5:今回は表示せず 1 減らす
    // スロットがフラグ文字列の範囲外なら常に表示する
    private boolean consumeExplainTurn(int pos) {
        // Example for a slot that starts at "2": the first call writes "1", the second writes "T",
        // and the third writes "D" and returns true. The hint therefore appears on the third
        // request and never again.
        if (activity == null) return false;
    	boolean show = false;
    	String flags;
        String newFlags;
    	
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        flags = sharedPreferences.getString("strFlagExplain", unseenFlags);
        // Nothing is written back for an out-of-range slot, so it shows on every call.
        if(flags.length() <= pos)  return true;

        String flag = flags.substring(pos, pos + 1);
        // A read slot is left unchanged and nothing is written.
        if(flag.equals("D")) {
             show = false;
        }
         else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(flag.equals("T")){
                newFlags = flags.substring(0, pos) + "D" + flags.substring(pos + 1);
                editor.putString("strFlagExplain", newFlags);
                editor.commit();
                show = true;
            } else if(flag.equals("2") || flag.equals("3") || flag.equals("4") || flag.equals("5")) {
                // The branch only accepts the single digits 2 to 5, so the decremented value is
                // one digit and the string keeps its length. For example, "3" becomes "2".
                newFlags = String.valueOf(AppUtils.parseIntOr(flag, 2) - 1);
                newFlags = flags.substring(0, pos) + newFlags + flags.substring(pos + 1);
                editor.putString("strFlagExplain", newFlags);
                editor.commit();
                show = false;
            }

            else if(flag.equals("1")){
                newFlags = flags.substring(0, pos) + "T" + flags.substring(pos + 1);
                editor.putString("strFlagExplain", newFlags);
                editor.commit();
                show = false;
            }

        }
        // A character other than D, T or 1 to 5 falls through with show still false, and nothing
        // is written.
        return show;
    }

    /** 既読フラグを初期値に戻す。 */
    public void resetExplainFlags() {
        // Overwrites every slot with the initial string, including countdowns already used up, so
        // each hint becomes eligible again.
        if (activity == null) return;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("strFlagExplain", unseenFlags);
        editor.commit();
    }

    /** 全スロットを既読にする。 */
    public void markAllExplainsShown() {
        // After this call, isExplainPending returns false and consumeExplainTurn returns false for
        // every slot within the string's length. Slots past its end still show on every call.
        if (activity == null) return;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("strFlagExplain", seenFlags);
        editor.commit();
    }

    /** 説明を閉じた後に呼ばれる。サブクラスで override して処理を追加する。 */
    public void onExplainDismissed() {}
}
