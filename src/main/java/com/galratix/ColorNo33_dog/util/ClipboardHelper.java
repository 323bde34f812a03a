/*
 * Copies text to the system clipboard. On API 11 and above it uses the ClipData-based
 * ClipboardManager, and on older devices the android.text version. The constructor fetches exactly
 * one of the two, and copyText writes through whichever one is non-null.
 */
package com.galratix.ColorNo33_dog.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

@SuppressWarnings("deprecation")
public class ClipboardHelper {

    //クリップボードのオブジェクト
    private ClipboardManager clipboardManager = null;
    private android.text.ClipboardManager legacyClipboard = null;
    private Activity activity = null;
    //コンストラクタ
    public ClipboardHelper(Activity activity){
        //Onjectの生成
        //android.os.Build.VERSION.SDK_INT は端末のOSバージョンを示す
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && clipboardManager == null) {
            // The same CLIPBOARD_SERVICE object is cast to the newer class here and to the legacy
            // class below, depending on the OS level.
            clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        } else if (legacyClipboard == null) {
            legacyClipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        this.activity = activity;

    }

    //クリップボードにコピーするテキスト
    @SuppressLint("NewApi")
    public void copyText(String label, String text ){

        // The label is used only on this branch; the legacy clipboard stores just the text.
        if (clipboardManager != null) {
            // android 3.0 以上(11以上)の場合
            ClipData clip = ClipData.newPlainText(label, text);
            clipboardManager.setPrimaryClip(clip);
        } else {
            // android 2.3以下(3.0未満)の場合
            legacyClipboard.setText(text);
        }

    }

}
