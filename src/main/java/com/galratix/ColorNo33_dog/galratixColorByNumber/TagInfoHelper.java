/*
 * Loads per-figure tag and credit data from the tagInfo.txt asset into two static maps and shows
 * it in a popup. hasTagInfo checks that the asset exists and the figure is completed, and fills
 * defaultTags and japaneseTags when needed. It then looks up the figure's trailing number.
 * showTagInfo reads those maps without loading them, so it relies on an earlier hasTagInfo call
 * having filled them, and it builds an HTML message for a PopupHelper.
 */
package com.galratix.ColorNo33_dog.galratixColorByNumber;

import android.app.Activity;
import android.content.res.AssetManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.popup.PopupHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TagInfoHelper
{
    /**
     * Keyed by the figure number from the first tab-separated field; holds rows whose page URL
     * lacks "/ja/".
     */
    public static HashMap<String,FigureInfo> defaultTags = null;
    /**
     * Holds the rows whose page URL contains "/ja/", keyed the same way as defaultTags.
     */
    public static HashMap<String,FigureInfo> japaneseTags = null;

    /**
     * タグ情報が存在するかどうかを判定する。
     *
     * 条件
     *   ・tagInfo.txt が存在すること
     *   ・その絵が完成状態(png形式or svg形式)となっていること
     */
    public static boolean hasTagInfo(String figureName, Activity activity) {
        // tagInfo.txt が存在するかどうかを確認
        AssetManager am = activity.getAssets();
        List<String> assetFileList = null;
        try {
            assetFileList = Arrays.asList(am.list(""));
        } catch (IOException ignored) {}
        if (!assetFileList.contains("tagInfo.txt")) {
            return false;
        }

        // その絵が完成されているかどうかを確認(png形式でもsvg形式でも)
        if (!FigureCompletionStore.loadCompleted().contains(figureName) &&
                !FigureCompletionStore.loadSvgCompleted().contains(figureName)) {
            return false;
        }

        // Either map being null or holding fewer than 10 entries counts as not yet loaded, so both
        // maps are rebuilt from scratch.
        if ((defaultTags == null) || (defaultTags.size() < 10) ||
                (japaneseTags == null) || (japaneseTags.size() < 10)) {
            defaultTags = new HashMap<String, FigureInfo>();
            japaneseTags = new HashMap<String, FigureInfo>();
            InputStream in = null;
            BufferedReader br = null;
            try {
                in = activity.getAssets().open("tagInfo.txt");
                br = new BufferedReader(new InputStreamReader(in));

                String line;
                while ((line = br.readLine()) != null) {
                    String[] fields = line.split("\t");
                    // Only lines with exactly six tab-separated fields are kept; the sixth field
                    // is not read. A repeated number overwrites the earlier row in its map.
                    if ((fields != null) && (fields.length == 6)) {
                        if (fields[2].contains("/ja/")) {
                            FigureInfo info = new FigureInfo();
                            String resId = fields[0];
                            info.tags = fields[1];
                            info.pageUrl = fields[2];
                            info.creditName = fields[3];
                            info.creditUrl = fields[4];
                            japaneseTags.put(resId, info);
                        } else {
                            FigureInfo info = new FigureInfo();
                            String resId = fields[0];
                            info.tags = fields[1];
                            info.pageUrl = fields[2];
                            info.creditName = fields[3];
                            info.creditUrl = fields[4];
                            defaultTags.put(resId, info);
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    if (in != null) in.close();
                    if (br != null) br.close();
                } catch (Exception ignored) {}
            }
        }

        // A load that failed or produced fewer than 10 rows in either map means no tag info for
        // any figure.
        if ((defaultTags == null) || (defaultTags.size() < 10) ||
                (japaneseTags == null) || (japaneseTags.size() < 10)) {
            return false;
        }

        // 図形名からlastIndexOf('_')の後ろの番号から該当する番号を取得する。
        String number;
        // Example: "dog_12a" gives "12a". If no key matches, stripping non-digits gives "12",
        // which is tried next. A name with no underscore has no number.
        int i = figureName.lastIndexOf("_");
        if (i >= 0) {
            number = figureName.substring(i + 1);

            // defaultTagsの中にnumberがkeyとして存在するかどうかを判定する。
            if (defaultTags.containsKey(number)) {
                return true;
            }
            else {
                // 一致しない場合、数字以外を消して数字だけで再度判定する
                String digits = number.replaceAll("[^0-9]", "");
                if (defaultTags.containsKey(digits)) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        else {
            return false;
        }
    }

    /**
     * タグ情報を表示する。
     */
    public static void showTagInfo(String figureName, Activity activity)
    {
        // 図形名からlastIndexOf('_')の後ろの番号から該当する番号を取得する。
        String number;
        // Uses the same number lookup as hasTagInfo. It returns without showing anything when no
        // default row matches.
        int i = figureName.lastIndexOf("_");
        if (i >= 0) {
            number = figureName.substring(i+1);
            if (!defaultTags.containsKey(number)) {
                number = number.replaceAll("[^0-9]", "");
                if (!defaultTags.containsKey(number)) {
                    return;
                }
            }
        }
        else {
            return;
        }

        String msg;
        // 言語が日本人ならば、日本語のデータを参照する。
        // A figure with no Japanese row shows the default data instead.
        if (Locale.JAPAN.equals(Locale.getDefault()) && japaneseTags.containsKey(number)) {
            // The Japanese branch lists the Japanese tags, then the default row's tags for the
            // same number under the same heading. The credit link comes from the Japanese row.
            FigureInfo info = japaneseTags.get(number);
            // Tags are stored joined by "__", so "cute__dog" is shown as "#cute #dog".
            msg = "<html>"
                    + "<h3>* "  + activity.getString(R.string.popup_info_tags)  + "<br>#" + info.tags.replace("__"," #") + "<br>"
                    + "#" + defaultTags.get(number).tags.replace("__"," #") + "<br><br>"
                    + "<h3>* " + activity.getString(R.string.popup_info_special_thanks) + "<br>"
                    + "<a href=\"" + info.creditUrl + "\" target=\"_blank\">" + info.creditName + "</a></h3>"
                    + "</html>"
            ;
        }
        // 言語が日本人以外ならば、英語のデータを参照する。
        else {
            FigureInfo info = defaultTags.get(number);
            msg = "<html>"
                    + "<h3>* "  + activity.getString(R.string.popup_info_tags)  + "<br>#" + info.tags.replace("__"," #") + "<br><br>"
                    + "<h3>* " + activity.getString(R.string.popup_info_special_thanks) + "<br>"
                    + "<a href=\"" + info.creditUrl + "\" target=\"_blank\">" + info.creditName + "</a></h3>"
                    + "</html>"
            ;
        }

        // The dismiss callback does nothing; the popup is closed only through the close button
        // below.
        final PopupHelper popupHelper = new PopupHelper(activity) {
            @Override
            public void onPopupDismissed() {
            }
        };

        View popupLayout = activity.getLayoutInflater().inflate(R.layout.popup_tag_info, null);

        // インフォメーション欄設定
        TextView txtInfo = popupLayout.findViewById(R.id.txtInfo);
        txtInfo.setText(Html.fromHtml(msg));
        // Without LinkMovementMethod the credit anchor would render but not respond to taps.
        txtInfo.setMovementMethod(LinkMovementMethod.getInstance());

        // 閉じるボタン
        Button btnClose = popupLayout.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupHelper.getPopupWindow().isShowing())
                    popupHelper.getPopupWindow().dismiss();
            }
        });

        popupHelper.setContentView(popupLayout);
        popupHelper.setGravity(Gravity.CENTER);
        popupHelper.setHeightRatio(-1.0);
        popupHelper.attachToLayout(R.id.rlRoot);
        popupHelper.setTouchable(true);
    }

}
