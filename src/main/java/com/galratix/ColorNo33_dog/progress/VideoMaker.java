/*
 * Builds the popup that turns a colouring session into a short progress video, and renders the
 * numbered PNG frames for that video. The popup shows a preview from composeBitmap, and its pen,
 * gray, frame and colour options are stored in default SharedPreferences, which every renderer
 * reads again on each call. Pressing the make button runs a ProgressTask. It fills filesDir/tmp
 * with frames through writeFrame, built either from a coordinate list (exportAnimationFrames) or
 * from the bitonal masks that saveBitonalFrame writes (exportBitonalFrames), and then hands those
 * frames to VideoExporter. The share and check buttons then act on the mp4 in the app data share
 * folder. writeFrame keeps its work bitmaps in static fields, which the two export methods release
 * when they finish, so frame writing must not overlap.
 */
package com.galratix.ColorNo33_dog.progress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.dialog.VideoDialogFragment;
import com.galratix.ColorNo33_dog.popup.PopupHelper;
import com.galratix.ColorNo33_dog.util.AppUtils;
import com.galratix.ColorNo33_dog.util.ClipboardHelper;
import com.galratix.ColorNo33_dog.video.VideoExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Mixes static frame helpers with one popup instance; the popup's listeners read and write this
 * instance's preview, scale and message fields.
 */
public class VideoMaker {

    /**
     * These three static buffers belong to writeFrame, which reuses them from frame to frame and
     * reallocates only when the size changes; both export methods recycle them and set them to
     * null at the end.
     */
    public static Bitmap frameBitmap; // 各フレームの動画そのまま
    public static int[] framePixels; // 各フレームのピクセル
    public static Bitmap outputBitmap; // スケーリングのため

    /**
     * Owned by this instance: recycled when a new preview is composed or when the popup is
     * dismissed.
     */
    private Bitmap previewBitmap = null; // 色つけプレビュー画像
    /**
     * Divides the count of painted coordinates to give the spacing between animation frames, so
     * 300 gives about three times as many frames as 100; the checkbox switches it and it is read
     * when the task does its work.
     */
    private int scaleFactor = 100;
    /**
     * Captured when the make button creates the task, so changing the checkbox later does not
     * change a dialog that is already open.
     */
    private String progressMessage = "";

    // ビットマップのフレームのカウント
    public static int countBitonalFrames(String strFileName, Context context) {
        // Counts the saved mask files for one picture and returns 0 when that folder does not
        // exist or cannot be listed.
        File fFiles = null;
        File[] files = null;
        int intAll = 0;
        // The ".png" suffix is stripped because the mask folder is named after the bare picture
        // name, as in saveBitonalFrame.
        fFiles = new File(context.getFilesDir().getPath() + "/bitonal_i/" + strFileName.replace(".png",""));
        files = fFiles.listFiles();
        if (files == null) return 0;

        for (int i=0; i<files.length; i++) {
            // Any file name containing "b_" is counted, so b_last.png is included here although
            // exportBitonalFrames leaves it out.
            if (files[i].isFile() && files[i].getName().contains("b_")) {
                intAll++;
            }
        }

        return intAll;
    }

    /**
     * strFileName already carries the ".mp4" or "_s.mp4" suffix chosen by the caller; the file is
     * looked up in the share folder under the app data path.
     */
    private static void shareVideo(String strFileName, Activity activity) {
        String strAppName = activity.getString(R.string.app_name);
        // The body is the hashtags followed by the store link; the same text is used as the share
        // text and copied to the clipboard.
        String strShareBody = AppUtils.buildShareHashtags(activity) + "\nhttps://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog";

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
        // 共有するサービスの選択ダイアログに表示されるタイトルを設定
        builder.setChooserTitle(activity.getString(R.string.setting_share) + ":" + activity.getString(R.string.app_name));
        // 共有時の件名を設定
        builder.setSubject(strAppName);
        // 共有時の本文を設定
        builder.setText(strShareBody);
        // クリップボードにコピー
        ClipboardHelper cbh = new ClipboardHelper(activity);
        // The text is copied before any branch, so it reaches the clipboard even when only text is
        // shared.
        cbh.copyText(null, strShareBody);
        // 共有したい動画ファイルのURIを添付
        File file = new File(AppUtils.getAppDataPath() + "share/" + strFileName);
        if (file.exists()) {
            // From API 24 a file URI cannot be handed to another app, so a FileProvider content
            // URI is used with a read grant on the intent.
            if (Build.VERSION.SDK_INT >= 24) {
                builder.setStream(FileProvider.getUriForFile(activity, "com.galratix.ColorNo33_dog.fileprovider", file));
                builder.setType("video/mp4");
                // This path starts the plain send intent and returns early, so the chooser title
                // set above is used only by the startChooser call further down.
                Intent intent = builder.getIntent();
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                return;
            } else {
                // Below API 24 a direct file URI is attached and the shared startChooser call is
                // used.
                builder.setStream(Uri.fromFile(file));
                builder.setType("video/mp4");
            }
        } else {
            // With no video file, only the subject and text are shared.
            builder.setType("text/plain");

        }
        // アクティビティの開始
        builder.startChooser();
    }

    /**
     * Called after a preference setter so that composeBitmap, which reads the preferences again,
     * shows the new option.
     */
    private void updatePreview(ImageView ivPreview, Bitmap bmpCompressed, int[][] colorMap, Bitmap bmpImage, Context context) {
        // The old preview is recycled and the view cleared before the new bitmap is built, so at
        // most one preview bitmap exists at a time.
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
            ivPreview.setImageBitmap(null);
        }
        // composeBitmap may return null, for example when both colour sources are null; the view
        // is then left empty.
        previewBitmap = composeBitmap(bmpCompressed, colorMap, bmpImage, context);
        if (previewBitmap != null) ivPreview.setImageBitmap(previewBitmap);
    }

    // アニメーション対応 int[] coords, ArrayList<Integer> keyframes
    public PopupHelper showVideoPopup(AppCompatActivity context, Bitmap mBitmapCompressed, int[][] colorMap, Bitmap bmpImage, String strFileName, int[] coords, ArrayList<Integer> keyframes) {
        // Animation mode: the x3 checkbox is shown, frames come from coords and keyframes, and the
        // video is saved with the "_s.mp4" suffix.
        return buildVideoPopup(context, mBitmapCompressed, colorMap, bmpImage, strFileName, true, coords, keyframes);
    }

    // アニメーション外
    public PopupHelper showVideoPopup(AppCompatActivity context, Bitmap mBitmapCompressed, int[][] colorMap, Bitmap bmpImage, String strFileName) {
        // Bitonal mode: frames come from the saved masks and the output is plain ".mp4"; coords
        // and keyframes are not used.
        return buildVideoPopup(context, mBitmapCompressed, colorMap, bmpImage, strFileName, false, null, null);
    }

    // 共通 アニメーションオプション ON/OFF
    private PopupHelper buildVideoPopup(AppCompatActivity context, Bitmap mBitmapCompressed, int[][] colorMap, Bitmap bmpImage, String strFileName, boolean flagMakeX3, int[] coords, ArrayList<Integer> keyframes) {
        // flagMakeX3 selects the mode and the file suffix in every listener below. The overridden
        // dismissal hook frees the preview however the popup closes.
        final PopupHelper popup = new PopupHelper(context) {
            @Override
            public void onPopupDismissed() {
                if (previewBitmap != null) {
                    previewBitmap.recycle();
                    previewBitmap = null;
                }
            }
        };
        // Created on the thread that builds the popup, so a Runnable posted from doWork runs on
        // that thread and not on the worker.
        final Handler handler = new Handler();
        View contentView = context.getLayoutInflater().inflate(R.layout.popup_make_video, null);
        ImageView ivPreview = contentView.findViewById(R.id.ivPreview);
        // The first preview is built here; later option changes rebuild it through updatePreview.
        previewBitmap = composeBitmap(mBitmapCompressed,colorMap,bmpImage,context);
        ivPreview.setImageBitmap(previewBitmap);
        LinearLayout ll1 = contentView.findViewById(R.id.ll1);
        LinearLayout ll2 = contentView.findViewById(R.id.ll2);
        Button btnShare = contentView.findViewById(R.id.btnShare);
        Button btnMakeVideo = contentView.findViewById(R.id.btnMakeVideo);
        Button btnCheck = contentView.findViewById(R.id.btnCheck);
        ToggleButton togVideoPen = contentView.findViewById(R.id.togVideoPen);
        ToggleButton togVideoGray = contentView.findViewById(R.id.togVideoGray);
        ToggleButton togVideoFrame = contentView.findViewById(R.id.togVideoFrame);
        final Button btnVideoYellow = contentView.findViewById(R.id.btnVideoYellow);
        final Button btnVideoPink = contentView.findViewById(R.id.btnVideoPink);
        final Button btnVideoBlue = contentView.findViewById(R.id.btnVideoBlue);
        final Button btnVideoBlack = contentView.findViewById(R.id.btnVideoBlack);
        final CheckBox chb = contentView.findViewById(R.id.chbX3); // チェックボックス
        // Starts at the normal message because scaleFactor starts at 100; the checkbox keeps the
        // two in step.
        progressMessage = context.getString(R.string.view_popup_long_click_making_video);
        if (flagMakeX3) { // アニメーション対応
            chb.setVisibility(View.VISIBLE);
        } else { // アニメーション外
            chb.setVisibility(View.INVISIBLE);
        }
        // Keeps the text colour, scaleFactor and progressMessage in step: checked means 300 and
        // the x3 message, unchecked means 100 and the normal message.
        chb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chb.isChecked()) {
                    chb.setTextColor(Color.BLACK);
                    scaleFactor = 300;
                    progressMessage = context.getString(R.string.view_popup_long_click_making_video_x3);
                } else {
                    chb.setTextColor(Color.GRAY);
                    scaleFactor = 100;
                    progressMessage = context.getString(R.string.view_popup_long_click_making_video);
                }
            }
        });
        // The same suffix rule appears in the share, check and task listeners; all of them must
        // agree for the rows to find the file.
        String strSuf = ".mp4";
        if (flagMakeX3) strSuf = "_s.mp4";
        File fShare = new File(AppUtils.getAppDataPath() + "share/" + strFileName + strSuf);
        // ll1 and ll2 hold the share and check controls; they appear only after a video for this
        // picture and mode exists.
        if (fShare.exists()) {
            ll1.setVisibility(View.VISIBLE);
            ll2.setVisibility(View.VISIBLE);
        } else {
            ll1.setVisibility(View.GONE);
            ll2.setVisibility(View.GONE);
        }
        final Boolean blnPen = getFlagPen(context);
        Boolean blnGray = getFlagGray(context);
        Boolean blnFrame = getFlagFrame(context);
        // The toggle state is the inverse of the stored flag: a stored true, which is the default,
        // shows as unchecked, and each listener writes the opposite of isChecked.
        if (blnPen) togVideoPen.setChecked(false); else togVideoPen.setChecked(true);
        if (blnGray) togVideoGray.setChecked(false); else togVideoGray.setChecked(true);
        if (blnFrame) togVideoFrame.setChecked(false); else togVideoFrame.setChecked(true);
        // 設定色ボタ状態更新
        btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
        btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
        btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
        btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
        // All four colour buttons are first reset to off, and then one is turned on; any stored
        // value other than yellow, pink or blue lights black, which matches the black fallback in
        // the renderers.
        String strColor = getFlagColor(context);
        if (strColor.equals("yellow")) btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_on);
        else if (strColor.equals("pink")) btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_on);
        else if (strColor.equals("blue")) btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_on);
        else btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_on);
        final Button btnBack = contentView.findViewById(R.id.btnBack);
        Button btnClose = contentView.findViewById(R.id.btnClose);
        // The popup is closed before the share intent starts.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                String strSuf = ".mp4";
                if (flagMakeX3) strSuf = "_s.mp4";
                shareVideo(strFileName+strSuf, context);
            }
        });
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                String strSuf = ".mp4";
                if (flagMakeX3) strSuf = "_s.mp4";
                File fFile = new File(AppUtils.getAppDataPath() + "share/" + strFileName + strSuf);
                // The absolute mp4 path is stored under "path_mp4" with commit, which writes
                // synchronously, before the dialog is shown.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("path_mp4", fFile.getAbsolutePath());
                editor.commit();
                new VideoDialogFragment().show(context.getSupportFragmentManager(), DialogFragment.class.getSimpleName());
            }
        });
        btnMakeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the compressed picture is gone, the popup is closed but the task still
                // runs; the export methods then return false and doWork posts a second dismissal.
                if (mBitmapCompressed == null || mBitmapCompressed.isRecycled()) {
                    // 画像を潰したら動画保存する前にポップアップを閉じる
                    if (popup.getPopupWindow().isShowing()) {
                        popup.getPopupWindow().dismiss();
                    }
                    releasePreview();
                }
                // 動画を作る
                ProgressTask progressTask = new ProgressTask(context, progressMessage) {
                    @Override
                    protected Long doInBackground(String... param) {
                        // All work is done in doWork; its result is always 0L.
                        return doWork(param);
                    }
                    @Override
                    protected void onPostExecute(Long result) {
                        // The result is not used; dismissDialog closes the dialog and refreshes
                        // the share rows.
                        dismissDialog(result);
                    }
                    @Override
                    public void prepare() {
                        // Horizontal and determinate, so the values passed to reportProgress fill
                        // a bar.
                        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        dialog.setIndeterminate(false);
                    }
                    @Override
                    protected Long doWork(String... param) {
                        // The frame exporter reports progress from 0 to 50; VideoExporter receives
                        // the same task, presumably for the rest of the bar.
                        boolean blnFlag = false; // アニメーション対応
                        if (flagMakeX3) { // アニメーション対応
                            // The name is given with ".png" because the exporters strip that
                            // suffix to build frame names; scaleFactor is read now, at work time.
                            blnFlag = VideoMaker.exportAnimationFrames(strFileName+".png", mBitmapCompressed, colorMap, coords, context, this, scaleFactor, keyframes);
                        } else { // アニメーション外
                            blnFlag = VideoMaker.exportBitonalFrames(strFileName+".png", mBitmapCompressed, colorMap, bmpImage, context, this);
                        }
                        if (blnFlag) {
                            String strSuf = ".mp4";
                            if (flagMakeX3) strSuf = "_s.mp4";
                            // Encoding runs only when frames were written, and scaleFactor and the
                            // suffix are passed on so the output name matches the check and share
                            // buttons.
                            VideoExporter.exportVideo(strFileName+".png", context, this, scaleFactor, strSuf);
                        } else {
                            // doWork is not on the thread that owns the popup, so the dismissal is
                            // posted through the handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (popup.getPopupWindow().isShowing()) {
                                        popup.getPopupWindow().dismiss();
                                    }
                                }
                            });
                        }
                        return 0L;
                    }
                    @Override
                    protected void dismissDialog(Long a) {
                        // dialog is the task's progress dialog and is null-checked before it is
                        // dismissed.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        String strSuf = ".mp4";
                        if (flagMakeX3) strSuf = "_s.mp4";
                        // The rows are shown again only if the expected mp4 now exists, so they
                        // stay hidden after a failed export.
                        File fFile = new File(AppUtils.getAppDataPath() + "share/" + strFileName + strSuf);
                        if (fFile.exists()) {
                            ll1.setVisibility(View.VISIBLE);
                            ll2.setVisibility(View.VISIBLE);
                        } else {
                            ll1.setVisibility(View.GONE);
                            ll2.setVisibility(View.GONE);
                        }
                    }
                };
                // An empty argument array; doWork ignores its parameters.
                progressTask.execute(new String[0]);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back also calls releasePreview after closing the popup, whereas Close only
                // dismisses it.
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                releasePreview();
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
        // トグルボタンのイベントリスナ
        togVideoPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton btn = (ToggleButton) v;
                boolean checked = btn.isChecked();
                // Checked stores false and unchecked stores true, keeping the inverse mapping used
                // when the toggles were set up.
                if (checked == true) {
                    setFlagPen(context, false);
                } else {
                    setFlagPen(context, true);
                }
                updatePreview(ivPreview,mBitmapCompressed,colorMap,bmpImage,context);
            }
        });
        togVideoGray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton btn = (ToggleButton) v;
                boolean checked = btn.isChecked();
                if (checked == true) {
                    setFlagGray(context, false);
                } else {
                    setFlagGray(context, true);
                }
                updatePreview(ivPreview,mBitmapCompressed,colorMap,bmpImage,context);
            }
        });
        togVideoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton btn = (ToggleButton) v;
                boolean checked = btn.isChecked();
                if (checked == true) {
                    setFlagFrame(context, false);
                } else {
                    setFlagFrame(context, true);
                }
                updatePreview(ivPreview,mBitmapCompressed,colorMap,bmpImage,context);
            }
        });
        // Each colour button lights itself, turns off the other three, stores its colour name and
        // rebuilds the preview.
        btnVideoYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_on);
                btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
                btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
                btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
                setFlagColor(context, "yellow");
                updatePreview(ivPreview,mBitmapCompressed,colorMap,bmpImage,context);
            }
        });
        btnVideoPink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
                btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_on);
                btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
                btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
                setFlagColor(context, "pink");
                updatePreview(ivPreview,mBitmapCompressed,colorMap,bmpImage,context);
            }
        });
        btnVideoBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
                btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
                btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_on);
                btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_off);
                setFlagColor(context, "blue");
                updatePreview(ivPreview,mBitmapCompressed,colorMap,bmpImage,context);
            }
        });
        btnVideoBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnVideoYellow.setBackgroundResource(R.drawable.comp_video_color_yellow_off);
                btnVideoPink.setBackgroundResource(R.drawable.comp_video_color_pink_off);
                btnVideoBlue.setBackgroundResource(R.drawable.comp_video_color_blue_off);
                btnVideoBlack.setBackgroundResource(R.drawable.comp_video_color_black_on);
                setFlagColor(context, "black");
                updatePreview(ivPreview,mBitmapCompressed,colorMap,bmpImage,context);
            }
        });
        // setting the content view and layout of the popup
        popup.setContentView(contentView);
        // The popup is centred and attached to the rlRoot layout, and it accepts touches so its
        // buttons work.
        popup.setGravity(Gravity.CENTER);
        popup.setHeightRatio(-1.0);
        popup.attachToLayout(R.id.rlRoot);
        popup.setTouchable(true);
        return popup;
    }

    public void releasePreview() {
    }

    /**
     * Defaults to "black"; the renderers map any unknown value to black as well.
     */
    public static String getFlagColor(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String strFlagColor = pref.getString("strFlagColor", "black");
        return strFlagColor;
    }

    /**
     * commit writes synchronously, so a composeBitmap call that follows sees the new value.
     */
    public static void setFlagColor(Context context, String color) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("strFlagColor", color);
        editor.commit();
    }

    /**
     * Defaults to true, so the pen overlay is on until the user turns it off.
     */
    public static Boolean getFlagPen(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean blnValue = pref.getBoolean("flagPen", true);
        return blnValue;
    }

    public static void setFlagPen(Context context, Boolean blnValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("flagPen", blnValue);
        editor.commit();
    }

    /**
     * Defaults to true, so the gray base picture is drawn until turned off.
     */
    public static Boolean getFlagGray(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean blnValue = pref.getBoolean("flagGray", true);
        return blnValue;
    }

    public static void setFlagGray(Context context, Boolean blnValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("flagGray", blnValue);
        editor.commit();
    }

    /**
     * Defaults to true, so the coloured border is drawn until turned off.
     */
    public static Boolean getFlagFrame(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean blnValue = pref.getBoolean("flagFrame", true);
        return blnValue;
    }

    public static void setFlagFrame(Context context, Boolean blnValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("flagFrame", blnValue);
        editor.commit();
    }

    // プレビュー画像を作る
    public static Bitmap composeBitmap(Bitmap mBitmapCompressed, int[][] colorMap, Bitmap bmpImage, Context context) {
        // Preferences are read first so this preview always matches the options the exporters will
        // use.
        String strColor = getFlagColor(context);
        Boolean blnPen = getFlagPen(context);
        Boolean blnGray = getFlagGray(context);
        Boolean blnFrame = getFlagFrame(context);

        // With no compressed picture there is nothing to size or draw, so null is returned.
        if (mBitmapCompressed == null ) {
            return null;
        }

        int w = mBitmapCompressed.getWidth();
        int h = mBitmapCompressed.getHeight();

        // One colour source is needed: colorMap when given, otherwise the pixels of bmpImage.
        if (colorMap == null && bmpImage == null ) {
            return null;
        }

        // 元の colorMap を組み立てる
        if (colorMap == null && bmpImage != null ) {
            // The map is indexed [x][y] and sized from the compressed bitmap, so bmpImage must be
            // at least that large; if the read throws, the unread cells stay 0, which is
            // transparent.
            int[][] s = new int[w][h];
            try {
                // 読み込みしやすいバッファを作成
                int[] buf = new int[w];    //w=横、h=縦
                for(int y=0;y<h;y++){
                    // Reads one row of w pixels at a time, so only a single row buffer is needed
                    // instead of the whole image.
                    bmpImage.getPixels(buf, 0, w, 0, y, w, 1);
                    //１ラインごとにBitmapから情報を得る
                    for(int x=0;x<w;x++){
                        s[x][y] = buf[x];
                    }
                }
            } catch (Exception e) {
                //
            }
            colorMap = s;
        }

        // 対角線より左上だけ色を付け、残りは透明にする
        Bitmap mBitmapFrame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A value of 0 is fully transparent, so these pixels show the gray picture or the
        // background under them.
        int transparent = Color.argb(0, 0, 0, 0);
        try {
            int[] intFrameColor = new int[w * h];
            mBitmapFrame.getPixels(intFrameColor, 0, w, 0, 0, w, h);
            // With w=h=4, column 0 colours rows 0 to 3 and column 3 colours only row 0, which
            // leaves a coloured triangle in the upper left.
            for(int x=0;x<w;x++){
                for(int y=0;y<h;y++){
                    // Only pixels above the anti-diagonal, y < h - x, take colour from colorMap; the rest
                    // stay clear so the grey picture shows through and half coloured is seen.
                    if (y < h - x) {
                        intFrameColor[y*w+x] = colorMap[x][y];
                    } else {
                        intFrameColor[y*w+x] = transparent;
                    }
                }
            }
            mBitmapFrame.setPixels(intFrameColor, 0, w, 0, 0, w, h);
        } catch (Exception e) {
            //
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the pen drawable at its pixel size whatever the screen density, so
        // the scale factors below apply to its real size.
        options.inScaled = false;

        // 背景色を取得
        int intColor;
        Bitmap bitmapPen;
        // The pen image is decoded only when the pen option is on; otherwise bitmapPen stays null
        // and no overlay is drawn.
        if (strColor.equals("pink")) {
            intColor = Color.rgb(255,167,255);
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_pink_for240, options);
            else bitmapPen = null;
        } else if (strColor.equals("blue")) {
            intColor = Color.rgb(0,112,192);
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_blue_for240, options);
            else bitmapPen = null;
        } else if (strColor.equals("yellow")) {
            intColor = Color.rgb(204,204,0);
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_yellow_for240, options);
            else bitmapPen = null;
        } else {
            intColor = Color.BLACK;
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_black_for240, options);
            else bitmapPen = null;
        }

        // フレームなし
        if (!blnFrame) intColor = Color.rgb(255,255,255);

        // bmpImage is read here without a null check, so the preview throws when only colorMap was given
        // and bmpImage is null.
        float fWidth = bmpImage.getWidth();
        // The picture is scaled to a fixed width of 100 with a border, or 110 without one.
        float fSize = 100.0f;
        if (!blnFrame) fSize = 110.0f;
        // With an image 240 wide and the border on, fRate is 100/240, about 0.42.
        float fRate = fSize / fWidth;
        // Both cases give a 110 square: 100 times 1.1 truncates to 110 with the border, and 110 is
        // used directly without it.
        int intSize = (int) (fSize * 1.1);
        if (!blnFrame) intSize = (int) fSize;
        // The border is 5 pixels on each side ((110-100)/2) with the frame option on, and 0
        // without it.
        float offset = (intSize - fSize) * 0.5f;

        // 背景色のビットマップを生成
        Bitmap mBitmapCreated = Bitmap.createBitmap(intSize, intSize, bmpImage.getConfig());
        // The background is filled with the chosen colour, or with white when the frame option is
        // off.
        mBitmapCreated.eraseColor(intColor);
        Canvas canvas = new Canvas(mBitmapCreated);
        Matrix matrix = new Matrix();
        // Scale first, then translate, so the offset stays in output pixels and is not scaled.
        matrix.postScale(fRate, fRate);
        matrix.postTranslate(offset, offset);
        // Draw order is the gray picture (optional), the half-coloured layer, then the pen, so the
        // pen stays on top.
        if (blnGray) canvas.drawBitmap(mBitmapCompressed, matrix, null);
        canvas.drawBitmap(mBitmapFrame, matrix, null);
        if (bitmapPen != null) {
            // The pen is shown at twice its frame-writer size: fSize/240, doubled.
            float lw = fSize / 240.0f * 2.0f;
            Matrix pm = new Matrix();
            pm.postScale(lw, lw);
            // The pen is placed at image coordinate 60 scaled into the preview; with fRate 100/240
            // and a 5-pixel border its corner lands at 30.
            float penOffset = offset + 60 * fRate;
            pm.postTranslate(penOffset, penOffset);
            canvas.drawBitmap(bitmapPen, pm, null);
        }
        // Only the temporary pen and layer bitmaps are recycled; the caller owns the returned
        // bitmap and the inputs.
        if (bitmapPen != null) bitmapPen.recycle(); // 忘れずに
        if (mBitmapFrame != null) mBitmapFrame.recycle(); // 忘れずに

        return mBitmapCreated;
    }

    // 座標リストから動画の各コマを作る
    public static boolean exportAnimationFrames(String strFileName, Bitmap mBitmapCompressed, int[][] colorMap, int[] coords, Context context, ProgressTask progress,  int scaleFactor, ArrayList<Integer> keyframes )  {

        // A missing or recycled picture, or a missing colorMap, stops the export with false before
        // any frame is written.
        if (mBitmapCompressed == null || mBitmapCompressed.isRecycled()) {
            return false;
        }
        if (colorMap == null) {
            return false;
        }

        // フレーム準備
        Bitmap frameBitmapCompressed = mBitmapCompressed.copy(Bitmap.Config.ARGB_8888, true);

        // inScaled false keeps the pen and logo drawables at their pixel sizes, on which
        // writeFrame's scale factors depend.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        // The options are read once here, so changes made during the export do not apply until the
        // next run.
        String strColor = getFlagColor(context);
        Boolean blnFrame  = getFlagFrame(context);
        Boolean blnPen    = getFlagPen(context);
        Boolean blnGray   = getFlagGray(context);

        // 背景色を取得
        int intColor;
        Bitmap bitmapPen;
        if (strColor.equals("pink")) {
            intColor = Color.rgb(255,167,255);
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_pink_for240, options);
            else bitmapPen = null;
        } else if (strColor.equals("blue")) {
            intColor = Color.rgb(0,112,192);
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_blue_for240, options);
            else bitmapPen = null;
        } else if (strColor.equals("yellow")) {
            intColor = Color.rgb(204,204,0);
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_yellow_for240, options);
            else bitmapPen = null;
        } else {
            intColor = Color.BLACK;
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_black_for240, options);
            else bitmapPen = null;
        }

        // フレームなし
        int intBackColor = !blnFrame ? Color.rgb(255,255,255) : intColor;

        // 最後のコマ
        Bitmap bitmapLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo480, options);

        // アニメーション対応
        int w = frameBitmapCompressed.getWidth();
        int h = frameBitmapCompressed.getHeight();

        // 間引かれる分を除いた座標数
        int N = w*h;
        // Each triple in keyframes is (cycle, start, stop): between the start and stop coordinate
        // indexes, only one in every cycle candidate frames is written.
        int intFrameDeleted = 0;
        for (int i=0; i<keyframes.size()/3; i++) {
            int cycle = keyframes.get(i * 3 + 0);
            int start = keyframes.get(i * 3 + 1);
            int stop  = keyframes.get(i * 3 + 2);
            // Estimates how many coordinates a thinned scene removes; for example cycle 3, start
            // 100, stop 400 removes 300*2/3=200. Integer division rounds down.
            intFrameDeleted += (stop -start) * (cycle - 1) / cycle;
        }
        // N, the pixel count minus the thinned share, sets the frame spacing so that thinned
        // scenes do not shorten the video.
        N -= intFrameDeleted;
        Log.i("hogehoge", "w*h:" + w * h + " :" + N);

        // シーン切り替え対応
        int intSkip;
        int start;
        int stop;

        // At least one full triple is needed to start in scene mode; intSkip starts at cycle-1 so
        // the first candidate inside the scene reaches a multiple of cycle and is written.
        if (2 < keyframes.size()) {
            int cycle = keyframes.get(0);
            start = keyframes.get(1);
            stop  = keyframes.get(2);
            intSkip = cycle - 1;
        } else {
            // With no scenes, start and stop are set to twice the pixel count, above any index up
            // to w*h, so no scene branch runs.
            start = w*h * 2;
            stop  = start;
            intSkip = 0;
        }

        // 間引き率
        int intModulus = N / scaleFactor;

        // Cumulative: cells are only ever set to true, so each frame shows everything painted so
        // far.
        boolean drawMap[][] = new boolean[w][h];
        ArrayList<Integer> listX = new ArrayList<Integer>();
        ArrayList<Integer> listY = new ArrayList<Integer>();
        int x = 0;
        int y = 0;

        // 白抜きの０コマ目
        writeFrame(strFileName.replace(".png", "") + "_000.png", frameBitmapCompressed, drawMap, colorMap, null, 0, 0, intBackColor, null, blnGray, blnFrame, context);
        // intDraw is the current thinning cycle; 1 means every candidate is written. intFrame is
        // the next output number, and 0 is already used by the blank frame.
        int intDraw = 1;
        int intCurrent = 0; // 現在のシーン番号
        int intFrame = 1;
        // coords lists painted pixels in painting order; the painting grows one coordinate at a
        // time, and only candidate indexes write frames.
        for (int i=0; i<coords.length; i++) {
            // Each entry packs x*10000+y, so 1230045 gives x=123 and y=45; y must be below 10000.
            int xr = coords[i]/10000;
            int yr = coords[i]%10000;
            drawMap[xr][yr] = true;
            listX.add(xr);
            listY.add(yr);

            // Every intModulus-th coordinate, index 0 included, is a candidate frame; with N=50000
            // and scaleFactor 100 that is every 500th coordinate.
            if (i%intModulus==0) {
                // Past the scene start, the scene's cycle becomes the divisor and the skip counter
                // advances once per candidate; with cycle 3 and intSkip starting at 2, candidates
                // 3, 6, 9 and so on pass.
                if (start < i) {
                    intDraw = keyframes.get(intCurrent * 3 + 0);
                    intSkip++;
                }
                // Coordinates at skipped candidates stay in drawMap and in the lists, so they
                // appear in the next written frame.
                if (intDraw == 1 || intSkip % intDraw == 0) {
                    // Drawing frames report progress from 0 to 50 over the coordinates' steps; the
                    // rest of the bar is left for the video export step. One coordinate has no step
                    // and reports 0.
                    progress.reportProgress(i * 100 / Math.max(1, coords.length - 1) / 2);
                    // ペンの位置は抽出座標の中央値
                    Collections.sort(listX);
                    // Sorting each list separately gives the median x and the median y of the
                    // coordinates painted since the last written frame, for example index 2 of 5
                    // entries or 2 of 4.
                    Collections.sort(listY);
                    x = listX.get(listX.size() / 2);
                    y = listY.get(listY.size() / 2);
                    // The frame name has the ".png" suffix stripped and a three-digit sequence
                    // number added, such as "_001.png".
                    writeFrame(strFileName.replace(".png", "") + String.format("_%03d.png", intFrame), frameBitmapCompressed, drawMap, colorMap, bitmapPen, x, y, intBackColor, null, blnGray, blnFrame, context);
                    intFrame++;

                    // New lists start each frame so the pen follows only the newest strokes.
                    listX = new ArrayList<Integer>();
                    listY = new ArrayList<Integer>();
                }

                // The scene check comes after the write, so the candidate just past stop is still
                // thinned before the next triple is loaded.
                if (stop < i) { // シーンチェンジ
                    intCurrent++;
                    // Loads the next triple if there is one; otherwise start and stop move past
                    // every index and thinning ends.
                    if (intCurrent * 3 + 2 < keyframes.size()) {
                        intDraw = keyframes.get(intCurrent * 3 + 0);
                        start   = keyframes.get(intCurrent * 3 + 1);
                        stop    = keyframes.get(intCurrent * 3 + 2);
                    } else {
                        start   = w*h * 2;
                        stop    = start;
                    }
                    // Between scenes, intDraw goes back to 1 so every candidate is written, and
                    // intSkip is set from the next cycle so its first candidate passes.
                    intSkip = intDraw - 1;
                    intDraw = 1;
                }
            }
        }

        // すべて塗ったコマ
        for (int dy=0; dy < h; dy++) {
            // Every cell is set so the second-to-last frame shows the whole picture coloured, with
            // no pen.
            for (int dx=0; dx < w; dx++) {
                drawMap[dx][dy] = true;
            }
        }
        // The final frame gets the logo; writeFrame repeats it as the next nine numbers, so the
        // last picture is held for ten frames.
        writeFrame(strFileName.replace(".png", "") + String.format("_%03d.png", intFrame), frameBitmapCompressed, drawMap, colorMap, null, x, y, intBackColor, null, blnGray, blnFrame, context);
        intFrame++;
        // 最後のロゴのコマ
        writeFrame(strFileName.replace(".png", "") + String.format("_%03d.png", intFrame), frameBitmapCompressed, drawMap, colorMap, null, x, y, intBackColor, bitmapLogo, blnGray, blnFrame, context);

        // オブジェクト破棄
        if(frameBitmap != null){
            // Frees writeFrame's shared buffers and this method's own bitmaps; the caller's
            // mBitmapCompressed is left untouched.
            frameBitmap.recycle();
            frameBitmap=null;
        }
        if(framePixels != null){
            framePixels=null;
        }
        if(outputBitmap != null){
            outputBitmap.recycle();
            outputBitmap=null;
        }
        if(bitmapPen != null){
            bitmapPen.recycle();
        }
        if(bitmapLogo != null){
            bitmapLogo.recycle();
        }
        if (frameBitmapCompressed != null) {
            frameBitmapCompressed.recycle();
        }

        // true means frames were written; problems inside writeFrame are not reported here.
        return true;
    }

    // ビットマップ版
    public static boolean exportBitonalFrames(String strFileName, Bitmap mBitmapCompressed, int[][] colorMap, Bitmap bmpImage, Context context, ProgressTask progress) {

        // Fails early without writing frames when the picture is missing or recycled, or when
        // there is neither a colorMap nor a bmpImage.
        if (mBitmapCompressed == null || mBitmapCompressed.isRecycled()) {
            return false;
        }
        if (colorMap == null && bmpImage == null ) {
            return false;
        }

        // フレーム準備
        Bitmap frameBitmapCompressed = mBitmapCompressed.copy(Bitmap.Config.ARGB_8888, true);

        // 元の colorMap を組み立てる
        if (colorMap == null && bmpImage != null ) {
            // This time the map is sized from bmpImage itself, so it must be at least as large as
            // the compressed picture for the lookups in writeFrame.
            int w = bmpImage.getWidth();
            int h = bmpImage.getHeight();
            int[][] s = new int[w][h];
            try {
                // 読み込みしやすいバッファを作成
                int[] buf = new int[w];    //w=横、h=縦
                for(int y=0;y<h;y++){
                    bmpImage.getPixels(buf, 0, w, 0, y, w, 1);
                    //１ラインごとにBitmapから情報を得る
                    for(int x=0;x<w;x++){
                        s[x][y] = buf[x];
                    }
                }
            } catch (Exception e) {
                //
            }
            colorMap = s;
        }

        // フォルダを読み込む
        File fFolder = new File(context.getFilesDir().getPath() + "/bitonal_i");
        // The base folder is created if missing, but a missing per-picture folder means no masks
        // were saved, so false is returned after freeing the copy.
        if(!fFolder.exists()){
            fFolder.mkdir();
        }
        fFolder = new File(context.getFilesDir().getPath() + "/bitonal_i/" + strFileName.replace(".png",""));
        if(!fFolder.exists()){
            if (frameBitmapCompressed != null) {
                frameBitmapCompressed.recycle();
            }
            return false;
        }

        // 「b_」と「.png」を含むファイルのみ抽出
        ArrayList<String> listBitmap = new ArrayList<>();
        // listFiles returns null when the path cannot be listed; that case fails the same way as a
        // missing folder.
        File[] files = fFolder.listFiles();
        if (files == null) {
            if (frameBitmapCompressed != null) {
                frameBitmapCompressed.recycle();
            }
            return false;
        }
        for (int i=0; i<files.length; i++) {
            if (files[i].isFile()) {
                if (files[i].getName().contains("b_")) {
                    // Only mask files "b_*.png" are kept; b_last.png is left out because it is not
                    // a step of its own.
                    if (!files[i].getName().contains("_last.png") && files[i].getName().contains(".png")) {
                        listBitmap.add(files[i].getAbsolutePath());
                    }
                }
            }
        }
        // ビットマップのファイル名を並び替え
        Collections.sort(listBitmap);
        // Masks are ordered by string sort of their paths, so b_10.png comes before b_2.png; the
        // order follows the sequence only when the numbers have the same width.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        // The options are read once for the whole run; the background colour below is the same
        // choice exportAnimationFrames makes.
        String strColor = getFlagColor(context);
        Boolean blnFrame  = getFlagFrame(context);
        Boolean blnPen    = getFlagPen(context);
        Boolean blnGray   = getFlagGray(context);

        // 背景色を取得
        int intColor;
        Bitmap bitmapPen;
        if (strColor.equals("pink")) {
            intColor = Color.rgb(255,167,255);
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_pink_for240, options);
            else bitmapPen = null;
        } else if (strColor.equals("blue")) {
            intColor = Color.rgb(0,112,192);
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_blue_for240, options);
            else bitmapPen = null;
        } else if (strColor.equals("yellow")) {
            intColor = Color.rgb(204,204,0);
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_yellow_for240, options);
            else bitmapPen = null;
        } else {
            intColor = Color.BLACK;
            if (blnPen) bitmapPen = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_black_for240, options);
            else bitmapPen = null;
        }

        // フレームなし
        if (!blnFrame) intColor = Color.rgb(255,255,255);

        // 最後のコマ
        Bitmap mBitmapLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo480, options);

        // Frame geometry comes from the copy; every mask must be at least this size, since each is
        // read with the same width and height.
        int w = frameBitmapCompressed.getWidth();
        int h = frameBitmapCompressed.getHeight();
        // Masks add to this map and nothing clears it, so frame k shows the union of the first k
        // masks.
        boolean drawMap[][] = new boolean[w][h];
        // The pen starts at the origin and keeps its last position whenever a mask adds nothing.
        int penX = 0;
        int penY = 0;

        // ０コマ目
        writeFrame(strFileName.replace(".png", "") + "_000.png", frameBitmapCompressed, drawMap, colorMap, null, 0, 0, intColor, null, blnGray, blnFrame, context);

        // 間引きなしビットマップすべてで行う
        for (int i=0; i<listBitmap.size(); i++) {

            // Progress runs from 0 to 50 over the masks' steps; a single mask has no step and
            // reports 0.
            progress.reportProgress(i * 100 / Math.max(1, listBitmap.size()-1) / 2);

            // A mask that cannot be decoded still produces a frame, unchanged from the one before,
            // so frame numbers stay tied to mask positions.
            Bitmap bmp = null;
            try (FileInputStream in = new FileInputStream(listBitmap.get(i))) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                //
            }
            if (bmp != null) {
                // 塗られた座標を drawMap に足す
                ArrayList<Integer> listX = new ArrayList<Integer>();
                ArrayList<Integer> listY = new ArrayList<Integer>();
                int[] colors = new int[w];
                for (int y=0; y<h; y++) {
                    bmp.getPixels(colors, 0, w, 0, y, w, 1);
                    for (int x=0; x<w; x++) {
                        // The lowest byte is the blue channel; saveBitonalFrame writes white (-1)
                        // for newly painted pixels and black otherwise, so only the white pixels
                        // count.
                        if ((colors[x] & 0xff) != 0) {
                            drawMap[x][y] = true;
                            listX.add(x);
                            listY.add(y);
                        }
                    }
                }
                // Sorting x and y separately gives the medians of this mask's painted pixels,
                // which place the pen.
                Collections.sort(listX);
                Collections.sort(listY);
                // A mask with no newly painted pixels leaves the pen where it was.
                if (!listX.isEmpty()) {
                    penX = listX.get(listX.size() / 2);
                    penY = listY.get(listY.size() / 2);
                }
            }

            // Mask i becomes frame i+1; frame 0 is the blank frame written before the loop.
            String frameName = strFileName.replace(".png", "")+ String.format("_%03d.png", i + 1);
            writeFrame(frameName, frameBitmapCompressed, drawMap, colorMap, bitmapPen, penX, penY, intColor, null, blnGray, blnFrame, context);
            if (bmp != null) {
                bmp.recycle();
            }
        } // ビットマップの数で繰り返す

        // すべて塗ったコマ
        for (int dy=0; dy < h; dy++) {
            for (int dx=0; dx < w; dx++) {
                drawMap[dx][dy] = true;
            }
        }
        // With M masks, the full picture is frame M+1 and the logo is M+2, and writeFrame adds
        // copies M+3 to M+11.
        writeFrame(strFileName.replace(".png", "") + String.format("_%03d.png", listBitmap.size() + 1), frameBitmapCompressed, drawMap, colorMap, null, penX, penY, intColor, null, blnGray, blnFrame, context);
        // 最後のロゴのコマ
        writeFrame(strFileName.replace(".png", "") + String.format("_%03d.png", listBitmap.size() + 2), frameBitmapCompressed, drawMap, colorMap, null, penX, penY, intColor, mBitmapLogo, blnGray, blnFrame, context);

        // オブジェクト破棄
        if(frameBitmap != null){
            // Releases the static buffers writeFrame shares and the bitmaps decoded here; the
            // caller still owns mBitmapCompressed and bmpImage.
            frameBitmap.recycle();
            frameBitmap=null;
        }
        if(framePixels != null){
            framePixels=null;
        }
        if(outputBitmap != null){
            outputBitmap.recycle();
            outputBitmap=null;
        }
        if(bitmapPen != null){
            bitmapPen.recycle();
        }
        if(mBitmapLogo != null){
            mBitmapLogo.recycle();
        }
        if (frameBitmapCompressed != null) {
            frameBitmapCompressed.recycle();
        }

        // Returns true once the last frames are written, even if some masks could not be decoded.
        return true;
    }

    //ビットマップ書き出し
    public static boolean saveBitonalFrame(String strFileName, String strSequenceNo, Bitmap bmp, boolean[][] drawMap, boolean blnCheck, Context context) {

        // bmp only gives the mask size; its pixels are never read.
        if (bmp == null) {
            return false;
        }

        // 前回のビットマップを読み込む
        Bitmap mBitmapLast = null;
        // With blnCheck, the previous mask b_last.png is loaded so that pixels it already marks
        // come out black here.
        if (blnCheck) {
            File fFolder = new File(context.getFilesDir().getPath() + "/bitonal_i/");
            if(!fFolder.exists()){
                fFolder.mkdir();
            }
            // strFileName is used as the folder name as given, with no suffix stripped, so it must
            // match the bare name the exporters use.
            fFolder = new File(context.getFilesDir().getPath() + "/bitonal_i/" + strFileName);
            if(!fFolder.exists()){
                fFolder.mkdir();
            }
            File f = new File(fFolder, "b_last.png");
            if (f.exists()) {
                try (FileInputStream in = new FileInputStream(f.getAbsolutePath())) {
                    mBitmapLast = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    mBitmapLast = null;
                }
            }
        }

        // drawMap must cover this width and height; b_last.png is read with the same size.
        int h = bmp.getHeight();
        int w = bmp.getWidth();
        int[] pixels = new int[w];
        int[] pixelsLast = new int[w];
        // Counts pixels marked in the previous mask and cells painted now; if fewer are painted
        // now than before, the old mask is dropped and every painted cell counts as new.
        if (mBitmapLast != null) {
            int cntLast = 0;
            int cntMine = 0;
            for (int y=0; y < h; y++) {
                mBitmapLast.getPixels(pixelsLast, 0, w,0, y, w, 1);
                for (int x=0; x < w; x++) {
                    if ((pixelsLast[x] & 0xff) != 0) { cntLast++; }
                    if (drawMap[x][y] ) { cntMine++; }
                }
            }
            // 前のより少なければ前のは使わない
            if (cntMine < cntLast && mBitmapLast != null) {
                mBitmapLast.recycle();
                mBitmapLast = null;
            }
        }

        // RGB_565 is enough for pure black and white; -1 is stored as white, and its blue channel
        // stays non-zero when the mask is read back.
        Bitmap mBitmapSaved = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        // Black: its low byte is 0, so the reader treats it as not newly painted.
        int newColor = Color.rgb(0,0,0);
        for (int y=0; y < h; y++) {
            mBitmapSaved.getPixels(pixels, 0, w,0, y, w, 1);
            if (mBitmapLast != null) {
                mBitmapLast.getPixels(pixelsLast, 0, w,0, y, w, 1);
            }
            for (int x=0; x < w; x++) {
                if (drawMap[x][y]) {
                    // A painted cell already marked in the previous mask is written black, so only
                    // the difference is marked.
                    if (mBitmapLast != null && (pixelsLast[x] & 0xff) != 0) {
                        pixels[x] = newColor;
                    } else {
                        // -1 is opaque white, the mark for a newly painted pixel.
                        pixels[x] = -1;
                    }
                } else {
                    // Unpainted cells are always black.
                    pixels[x] = newColor;
                }
            }
            mBitmapSaved.setPixels(pixels, 0, w,0, y, w, 1);
        }

        // ストレージに書き出す
        boolean blnFlag = false;
        if (mBitmapSaved != null) {
            // mkdirs creates the missing folders when blnCheck was false and the earlier step did
            // not run.
            File destDir = new File(context.getFilesDir().getPath() + "/bitonal_i/" + strFileName);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            // The sequence string goes into the file name as given; exportBitonalFrames orders
            // these files by string sort.
            File fFile = new File(destDir, "b_" + strSequenceNo + ".png");
            try {
                OutputStream out = new FileOutputStream(fFile);
                // The result is whatever compress returns; an exception while opening or writing
                // gives false.
                blnFlag = mBitmapSaved.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                blnFlag = false;
            }
        }

        // Both the new mask and the previous one are freed; nothing from this call stays in
        // memory.
        if (mBitmapSaved != null) mBitmapSaved.recycle(); // 忘れずに
        if (mBitmapLast != null) mBitmapLast.recycle(); // 忘れずに

        return blnFlag;
    }

    // 現在のフレームを書き出す
    public static boolean writeFrame(String strFileName, Bitmap frameBitmapCompressed, boolean[][] drawMap, int[][] colorMap, Bitmap bitmapPen, int penX, int penY, int intColor, Bitmap bitmapLogo, boolean blnGray, boolean blnFrame, Context context) {

        // Without the base picture there is nothing to size or draw, so no file is written.
        if (frameBitmapCompressed == null) {
            return false;
        }

        // The frame size follows the compressed picture; drawMap and colorMap must cover the same
        // area.
        int h = frameBitmapCompressed.getHeight();
        int w = frameBitmapCompressed.getWidth();

        // フレームをメモリ確保
        if (frameBitmap == null || frameBitmap.getWidth() != w || frameBitmap.getHeight() != h) {
            // Reused across calls and reallocated only when the size changes; calls must not
            // overlap, because each one overwrites this shared bitmap.
            frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // Transparent pixels let the gray picture or the background show where nothing is painted.
        int transparent = Color.argb(0, 0, 0, 0);
        try{
            // フレームピクセルを最初から準備
            if (framePixels == null || framePixels.length != w*h) {
                // Reading pixels once on allocation is enough, since the loop below writes every
                // element.
                framePixels = new int[w * h];
                frameBitmap.getPixels(framePixels,0,w,0,0,w,h);
            }

            // 塗られた座標だけ色を設定
            for(int x=0;x<w;x++){
                for(int y=0;y<h;y++){
                    // Painted cells take their colour from colorMap; all others are cleared, so
                    // the frame reflects drawMap alone.
                    if (drawMap[x][y]) {
                        framePixels[(y*w+x)] = colorMap[x][y];
                    } else {
                        framePixels[(y*w+x)] = transparent;
                    }
                }
            }
            // Pushes the whole buffer to the shared bitmap, which the canvas then draws scaled.
            frameBitmap.setPixels(framePixels, 0, w, 0, 0, w, h);

            // Normal frames are scaled to at least 240 wide; a logo frame is drawn at a fixed 480.
            if (bitmapLogo == null) {
                // フレームつき出力
                float fSize = Math.max(w, 240);
                // Small pictures are enlarged and larger ones are kept: w=200 gives fSize 240 and
                // fRate 1.2, while w=500 gives 500 and 1.
                float fRate = fSize / w;
                // The border adds 10 percent: 240 gives a 264 square and 500 gives 550; with the
                // border off the square is just fSize.
                int outputSize = (int) (fSize * 1.1);
                if (!blnFrame) outputSize = (int) fSize;
                // Centres the image: (264-240)/2 = 12 pixels on each side, or 0 when the border is
                // off.
                float offset = (outputSize - fSize) * 0.5f;

                // Reused while the square size stays the same; switching between normal and logo
                // frames reallocates it.
                if (outputBitmap == null || outputBitmap.getWidth() != outputSize || outputBitmap.getHeight() != outputSize) {
                    outputBitmap = Bitmap.createBitmap(outputSize, outputSize, frameBitmap.getConfig());
                }
                // Clears the previous frame and fills the border and background in one step.
                outputBitmap.eraseColor(intColor);
                Canvas canvas = new Canvas(outputBitmap);
                Matrix matrix = new Matrix();
                matrix.postScale(fRate, fRate);
                matrix.postTranslate(offset, offset);
                // The gray picture is optional; the coloured layer always goes above it.
                if (blnGray) canvas.drawBitmap(frameBitmapCompressed, matrix, null);
                canvas.drawBitmap(frameBitmap, matrix, null);
                // オーバーレイ
                if (bitmapPen != null) {
                    // The pen is drawn at its own size up to 240 wide and grows with larger
                    // pictures.
                    float lw = fSize / 240.0f;
                    Matrix pm = new Matrix();
                    pm.postScale(lw, lw);
                    // The pen's top left corner sits on the scaled median point: penX 50 at fRate
                    // 1.2 with a 12 offset lands at 72.
                    pm.postTranslate(penX * fRate + offset, offset + penY * fRate);
                    canvas.drawBitmap(bitmapPen, pm, null);
                }
            } else {
                // 最後のロゴのコマ
                float fRate = 480.0f / w;
                // The logo frame is 528 square with the border (480 times 1.1) or 480 without it,
                // and the offset is 24 or 0.
                int outputSize = (int) (480.0f * 1.1);
                if (!blnFrame) outputSize = (int) 480.0f;
                float offset = (outputSize - 480.0f) * 0.5f;

                if (outputBitmap == null || outputBitmap.getWidth() != outputSize || outputBitmap.getHeight() != outputSize) {
                    outputBitmap = Bitmap.createBitmap(outputSize, outputSize, frameBitmap.getConfig());
                }
                outputBitmap.eraseColor(intColor);
                Canvas canvas = new Canvas(outputBitmap);
                Matrix matrix = new Matrix();
                matrix.postScale(fRate, fRate);
                matrix.postTranslate(offset, offset);
                // Only the coloured layer is drawn here; the gray picture is left out of the logo
                // frame whatever blnGray says.
                canvas.drawBitmap(frameBitmap, matrix, null);
                Matrix matrixLogo = new Matrix();
                // The logo is placed at the offset without scaling, so it is drawn at its decoded
                // pixel size.
                matrixLogo.postTranslate(offset, offset);
                canvas.drawBitmap(bitmapLogo, matrixLogo, null);
            }
        } catch (Exception e) {
            //
        }
        // The file is written even when drawing threw, because outputBitmap and frameBitmap are
        // still set; the flag reports only the file write.
        boolean blnFlag = false;
        if (outputBitmap != null && frameBitmap != null) {
            // The app data folder is created here as well, although the frame itself goes to the
            // private tmp folder.
            File appRoot = new File(AppUtils.getAppDataPath());
            if(!appRoot.exists()){
                appRoot.mkdirs();
            }
            File rootTmpDir = new File(context.getFilesDir().getPath() + "/tmp");
            if(!rootTmpDir.exists()){
                rootTmpDir.mkdir();
            }
            // Frames go to filesDir/tmp under the name the caller built, with the "_NNN.png"
            // number the exporter expects.
            File fFile = new File(rootTmpDir, strFileName);
            try {
                OutputStream out = new FileOutputStream(fFile);
                // PNG is lossless, so the quality value 100 has no effect; flush and close finish
                // the file before it is copied below.
                outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                blnFlag = true;
            } catch (Exception e) {
                blnFlag = false;
            }
        }

        // 最後のコマを連写
        if (bitmapLogo != null) {
            // Copies are made only if the logo frame was actually written.
            File f = new File(context.getFilesDir().getPath() + "/tmp/" + strFileName);
            if (f.exists()) {
                // The greedy ".*_" removes everything up to the last underscore, so "pic_012.png"
                // gives "012" and the number 12.
                String frameNumber = strFileName.replaceAll(".*_", "").replace(".png", "");
                int intFrame = Integer.parseInt(frameNumber);
                // Makes nine copies numbered intFrame+1 to intFrame+9, so the logo shows for ten
                // frames in a row.
                for (int i=intFrame+1; i< intFrame + 10; i=i+1) {
                    // The pattern swaps the three-digit number for the new one; its unescaped "."
                    // matches the dot before "png".
                    String copyName = strFileName.replaceAll("_[0-9][0-9][0-9].png", String.format("_%03d.png", i));
                    copyFile(f, new File(context.getFilesDir().getPath() + "/tmp/" + copyName));
                }
            }
        }

        // Reports only the original frame write; copy errors are printed by copyFile and not
        // returned.
        return blnFlag;
    }

    /**
     * Copies the whole file through channels; a failed copy is printed and not reported to the
     * caller.
     */
    public static void copyFile(File fileIn, File fileOut) {
        // copyfile
        FileChannel fcIn = null;
        FileChannel fcOut = null;
        try {
            fcIn  = new FileInputStream(fileIn).getChannel();
            fcOut = new FileOutputStream(fileOut).getChannel();
            // Transfers from position 0 for the input's full size into the output, which
            // FileOutputStream has already truncated.
            fcIn.transferTo(0, fcIn.size(), fcOut);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Each channel is closed on its own, so an error closing one does not keep the other
            // open.
            if (fcIn != null) {
                try {
                    fcIn.close();
                } catch (IOException e) {
                    //
                }
            }
            if (fcOut != null) {
                try {
                    fcOut.close();
                } catch (IOException e) {
                    //
                }
            }
        }
    }

}
