/*
 * Maintains, for each figure, a mask PNG in the app's internal files directory and a painted
 * figure PNG in the "fig" folder of the app data path, and moves pixels between them and the
 * figure's source image. renderFigure compares the source with the saved figure and writes a mask
 * that is white where they match and black elsewhere. composeFigure goes the other way: it keeps
 * source pixels wherever the mask's blue byte is nonzero, clears the rest and saves the result as
 * the figure. scanAndRestore walks the stored masks, marks fully set ones completed in
 * FigureCompletionStore and records the rest in restoreList.txt, which loadRestoreList reads back.
 */
package com.galratix.ColorNo33_dog.galratixColorByNumber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galratix.ColorNo33_dog.galratixCameraFolder.BitmapStore;
import com.galratix.ColorNo33_dog.util.AppUtils;
import com.galratix.ColorNo33_dog.util.EncodingDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FigureImageUtil {

    /**
     * Overwrites restoreList.txt in the internal files directory with one name per line, keeping
     * list order. It is gated by the same external-storage check as the other writers, so it
     * returns false without writing when that check fails.
     */
    public static boolean writeRestoreList(List<String> figureNames, Context context) {
        if (!AppUtils.isExternalStorageWritable()) {
            return false;
        }
        try {
            String path = context.getFilesDir().getPath();
            File file = new File(path + "/restoreList.txt");
            FileOutputStream fos = new FileOutputStream(file, false);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < figureNames.size(); i++) {
                sb.append(figureNames.get(i));
                sb.append("\n");
            }
            writer.write(sb.toString());
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false only when the files directory cannot be listed; otherwise the restore list is
     * rewritten from scratch, and an IOException from listing the svg assets leaves it written
     * empty.
     */
    public static boolean scanAndRestore(Context context) {
        HashSet<String> completed = FigureCompletionStore.loadCompleted();
        String path = context.getFilesDir().getPath();
        List<String> restoreList = new ArrayList<>();
        File[] files = new File(path).listFiles();
        if (files == null) {
            return false;
        }
        boolean externalSvg = AssetImages.isExternalSvgMode();
        try {
            // Bundled SVG asset names are reduced to bare figure names, e.g. "z_fig_cat.svg"
            // becomes "cat". In external SVG mode no assets are listed and the set stays empty.
            HashSet<String> bundledSvg = new HashSet<>();
            if (!externalSvg) {
                String[] assetNames = context.getResources().getAssets().list("svg");
                for (int i = 0; i < assetNames.length; i++) {
                    if (assetNames[i].endsWith(".svg")) {
                        bundledSvg.add(assetNames[i].replace("z_fig_", "").replace(".svg", ""));
                    }
                }
            }
            for (int i = 0; i < files.length; i++) {
                // Only PNGs of figures not yet in comp.txt are examined, so completed figures are
                // neither re-marked nor listed.
                if (files[i].isFile() && files[i].getName().endsWith(".png")) {
                    String figName = files[i].getName().replace(".png", "");
                    if (!completed.contains(figName)) {
                        // With no drawable named "z_fig_<name>" and no matching bundled SVG, or in
                        // external SVG mode with no such drawable, the mask is handled as a user
                        // figure.
                        if (context.getResources().getIdentifier("z_fig_" + figName, "drawable", context.getPackageName()) == 0
                                && (externalSvg || !bundledSvg.contains(figName))) {
                            // user figures count only while their source image still exists
                            String[] split = figName.split("099_user__100_");
                            // The text after the delimiter names the source file under "user/",
                            // e.g. "a099_user__100_b" checks user/b; a name that does not split
                            // into exactly two parts, or whose source is gone, is neither marked
                            // nor listed.
                            if (split.length == 2 && new File(AppUtils.getAppDataPath() + "user/" + split[1]).exists()) {
                                if (isFullyOpaque(figName, context)) {
                                    FigureCompletionStore.markCompleted(figName);
                                } else {
                                    restoreList.add(figName);
                                }
                            }
                        } else if (isFullyOpaque(figName, context)) {
                            FigureCompletionStore.markCompleted(figName);
                        } else {
                            restoreList.add(figName);
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        writeRestoreList(restoreList, context);
        return true;
    }

    /**
     * Returns false for the "header space" placeholder, for a missing or undecodable mask, when no
     * source loads (always so for resId -3), on any size mismatch, or when the existing figure
     * already matches. Returns true once the output has been passed to Zoom_view.saveBitmap.
     */
    public static boolean composeFigure(int resId, String figName, String collectionName, Context context) {
        if (figName.equals("header space")) {
            return false;
        }
        Bitmap srcBitmap = null;
        Bitmap maskBitmap = null;
        Bitmap figure = null;

        String path = context.getFilesDir().getPath();
        File resFile = new File(path + "/" + figName + ".png");
        if (resFile.exists()) {
            try (FileInputStream in = new FileInputStream(resFile.getAbsolutePath())) {
                maskBitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
            }
        }
        if (maskBitmap == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes the drawable at its stored pixel size without density scaling, so
        // its dimensions can match the mask's.
        options.inScaled = false;
        // resId -2 loads the user image named by the part of figName after the delimiter; -4
        // prefers the asset's original PNG and falls back to rendering its SVG; -3 sets no source,
        // so the method returns false below.
        if (resId == -2 || resId == -3 || resId == -4) {
            if (resId == -2) {
                String[] split = figName.split("099_user__100_");
                if (split.length == 2) {
                    File userFile = new File(AppUtils.getAppDataPath() + "user/" + split[1]);
                    try {
                        srcBitmap = BitmapStore.load(userFile.getAbsolutePath());
                    } catch (Exception e) {
                    }
                }
            } else if (resId == -4) {
                srcBitmap = AssetImages.loadOriginalPng(figName + ".png", context);
                if (srcBitmap == null) {
                    srcBitmap = AssetImages.renderSvg(figName + ".svg", context, false, 240, false, true);
                }
            }
        } else {
            srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        }
        if (srcBitmap == null) {
            if (maskBitmap != null) {
                maskBitmap.recycle();
            }
            return false;
        }
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        // Source and mask must share dimensions because their pixels are paired by row and column
        // index.
        if (maskBitmap != null && (w != maskBitmap.getWidth() || h != maskBitmap.getHeight())) {
            if (srcBitmap != null) srcBitmap.recycle();
            if (maskBitmap != null) maskBitmap.recycle();
            return false;
        }
        try {
            File figFile = new File(AppUtils.getAppDataPath() + "fig/" + figName + ".png");
            if (figFile.exists()) {
                try (FileInputStream in = new FileInputStream(figFile.getAbsolutePath())) {
                    figure = BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception e) {
        }
        // An existing figure is left alone when it already equals the source in at least as many
        // pixels as the mask keeps. E.g. a mask with 3000 nonzero-blue pixels and a figure
        // matching the source at 3500 pixels gives false, and nothing is written.
        if (figure != null) {
            if (w != figure.getWidth() || h != figure.getHeight()) {
                if (srcBitmap != null) srcBitmap.recycle();
                if (maskBitmap != null) maskBitmap.recycle();
                if (figure != null) figure.recycle();
                return false;
            }
            int overlapCount = 0;
            int[] srcPixels = new int[w];
            int[] figPixels = new int[w];
            for (int row = 0; row < h; row++) {
                srcBitmap.getPixels(srcPixels, 0, w, 0, row, w, 1);
                figure.getPixels(figPixels, 0, w, 0, row, w, 1);
                for (int col = 0; col < w; col++) {
                    if (srcPixels[col] == figPixels[col]) {
                        overlapCount++;
                    }
                }
            }
            int maskCount = 0;
            for (int row = 0; row < h; row++) {
                // srcPixels is reused as the mask row buffer, since source rows are no longer
                // needed for this count.
                maskBitmap.getPixels(srcPixels, 0, w, 0, row, w, 1);
                for (int col = 0; col < w; col++) {
                    // Mask pixels are tested by the low 8 bits of the ARGB int, the blue channel;
                    // renderFigure's white and black give 255 and 0.
                    if ((srcPixels[col] & 255) != 0) {
                        maskCount++;
                    }
                }
            }
            if (maskCount <= overlapCount) {
                if (srcBitmap != null) srcBitmap.recycle();
                if (maskBitmap != null) maskBitmap.recycle();
                if (figure != null) figure.recycle();
                return false;
            }
        }
        int transparentColor = Color.argb(0, 0, 0, 0);
        // ARGB_8888 lets the cleared pixels keep alpha 0; every other pixel copies the source
        // colour unchanged.
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // pixels whose mask value is zero become transparent
        int[] pixels = new int[w];
        int[] maskPixels = new int[w];
        for (int row = 0; row < h; row++) {
            srcBitmap.getPixels(pixels, 0, w, 0, row, w, 1);
            maskBitmap.getPixels(maskPixels, 0, w, 0, row, w, 1);
            for (int col = 0; col < w; col++) {
                if ((maskPixels[col] & 255) == 0) {
                    pixels[col] = transparentColor;
                }
            }
            output.setPixels(pixels, 0, w, 0, row, w, 1);
        }
        String outputName = figName + ".png";
        // The save result is not checked; true is returned once the bitmap has been handed over.
        Zoom_view.saveBitmap(output, outputName, "fig", context);
        if (output != null) {
            output.recycle();
        }
        if (srcBitmap != null) srcBitmap.recycle();
        if (maskBitmap != null) maskBitmap.recycle();
        if (figure != null) figure.recycle();
        return true;
    }

    /**
     * Reads the internal mask, not the saved figure: true only when every mask pixel has a nonzero
     * blue byte, as in a mask renderFigure drew entirely white. A missing or undecodable mask
     * gives false.
     */
    public static boolean isFullyOpaque(String actualResourceName, Context context) {
        Bitmap maskBitmap = null;

        String path = context.getFilesDir().getPath();
        File resFile = new File(path + "/" + actualResourceName + ".png");
        if (resFile.exists()) {
            try (FileInputStream in = new FileInputStream(resFile.getAbsolutePath())) {
                maskBitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
            }
        }
        if (maskBitmap == null) {
            return false;
        }
        int w = maskBitmap.getWidth();
        int h = maskBitmap.getHeight();
        int[] pixels = new int[w];
        for (int row = 0; row < h; row++) {
            maskBitmap.getPixels(pixels, 0, w, 0, row, w, 1);
            for (int col = 0; col < w; col++) {
                // Stops at the first zero pixel and recycles the bitmap before returning.
                if ((pixels[col] & 255) == 0) {
                    if (maskBitmap != null) maskBitmap.recycle();
                    return false;
                }
            }
        }
        if (maskBitmap != null) maskBitmap.recycle();
        return true;
    }

    /**
     * Regenerates the internal mask PNG, white where the saved figure equals the source and black
     * elsewhere. keepExisting keeps an existing mask untouched. A completed figure, when not kept, is
     * forced to all white. Without force, a saved figure is required.
     */
    public static boolean renderFigure(int resId, String figName, String collectionName, Context context, boolean keepExisting, boolean forceRender) {
        if (figName.equals("header space")) {
            return false;
        }
        // hasFig only gates the unforced case; the figure itself is decoded further down.
        boolean hasFig = new File(AppUtils.getAppDataPath() + "fig/" + figName + ".png").exists();
        String path = context.getFilesDir().getPath();
        File outFile = new File(path + "/" + figName + ".png");
        // With keepExisting set, an existing mask returns false before anything is decoded.
        if (outFile.exists() && keepExisting) {
            return false;
        }
        // E.g. keepExisting false and figName listed in comp.txt produces an all-white mask even
        // when no figure is saved.
        if (!keepExisting && FigureCompletionStore.loadCompleted().contains(figName)) {
            forceRender = true;
        }
        if (!forceRender && !hasFig) {
            return false;
        }
        Bitmap maskBitmap = null;
        Bitmap figure = null;
        Bitmap srcBitmap = null;
        // The old mask is read only so its nonzero-blue pixels can be counted before deciding to
        // overwrite it.
        if (outFile.exists()) {
            try (FileInputStream in = new FileInputStream(outFile.getAbsolutePath())) {
                maskBitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        if (resId == -2 || resId == -3 || resId == -4) {
            if (resId == -2) {
                String[] split = figName.split("099_user__100_");
                if (split.length == 2) {
                    File userFile = new File(AppUtils.getAppDataPath() + "user/" + split[1]);
                    try {
                        srcBitmap = BitmapStore.load(userFile.getAbsolutePath());
                    } catch (Exception e) {
                    }
                }
            } else if (resId == -4) {
                srcBitmap = AssetImages.loadOriginalPng(figName + ".png", context);
                if (srcBitmap == null) {
                    srcBitmap = AssetImages.renderSvg(figName + ".svg", context, false, 240, false, true);
                }
            }
        } else {
            srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        }
        if (srcBitmap == null) {
            if (maskBitmap != null) maskBitmap.recycle();
            return false;
        }
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        // A mask of a different size is dropped instead of failing, which makes the new mask be
        // written unconditionally.
        if (maskBitmap != null && (w != maskBitmap.getWidth() || h != maskBitmap.getHeight())) {
            if (maskBitmap != null) {
                maskBitmap.recycle();
            }
            maskBitmap = null;
        }
        // A forced render never loads the saved figure; every output pixel becomes white.
        if (!forceRender) {
            try {
                File figFile = new File(AppUtils.getAppDataPath() + "fig/" + figName + ".png");
                if (figFile.exists()) {
                    try (FileInputStream in = new FileInputStream(figFile.getAbsolutePath())) {
                        figure = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception e) {
            }
        }
        // An unforced render whose figure did not decode returns false.
        if (!forceRender && figure == null) {
            if (maskBitmap != null) maskBitmap.recycle();
            if (srcBitmap != null) srcBitmap.recycle();
            return false;
        }
        if (figure != null && (w != figure.getWidth() || h != figure.getHeight())) {
            if (maskBitmap != null) maskBitmap.recycle();
            if (srcBitmap != null) srcBitmap.recycle();
            if (figure != null) figure.recycle();
            return false;
        }
        int[] diffPixels = new int[w];
        int[] srcRow = new int[w];
        // Both output colours survive RGB_565: white reads back with a blue byte of 255 and black
        // with 0, which isFullyOpaque and the mask counts rely on.
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        int blackColor = Color.rgb(0, 0, 0);
        // matching pixels turn white, the others black
        int whiteCount = 0;
        for (int row = 0; row < h; row++) {
            if (forceRender) {
                for (int col = 0; col < w; col++) {
                    diffPixels[col] = -1;
                    whiteCount++;
                }
            } else {
                srcBitmap.getPixels(srcRow, 0, w, 0, row, w, 1);
                figure.getPixels(diffPixels, 0, w, 0, row, w, 1);
                for (int col = 0; col < w; col++) {
                    // A match needs exact ARGB equality, so any difference, alpha included, makes
                    // the pixel black.
                    if (srcRow[col] == diffPixels[col]) {
                        diffPixels[col] = -1;
                        whiteCount++;
                    } else {
                        diffPixels[col] = blackColor;
                    }
                }
            }
            output.setPixels(diffPixels, 0, w, 0, row, w, 1);
        }
        int maskCount = 0;
        if (maskBitmap != null) {
            for (int row = 0; row < h; row++) {
                maskBitmap.getPixels(srcRow, 0, w, 0, row, w, 1);
                for (int col = 0; col < w; col++) {
                    if ((srcRow[col] & 255) != 0) {
                        maskCount++;
                    }
                }
            }
        }
        // A mask is never replaced by one with fewer or equally many white pixels. E.g. an old
        // mask with 400 and a new render with 350 keeps the old file, and the method still returns
        // true. Write failures are ignored.
        if (maskBitmap == null || maskCount < whiteCount) {
            try {
                outFile = new File(path + "/" + figName + ".png");
                FileOutputStream fos = new FileOutputStream(outFile);
                output.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
            }
        }
        if (srcBitmap != null) {
            srcBitmap.recycle();
        }
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }
        if (figure != null) figure.recycle();
        if (output != null) output.recycle();
        return true;
    }

    /**
     * Reads restoreList.txt the way FigureCompletionStore reads its sets: an empty set when the
     * storage check fails or the file is absent, blank lines skipped, other lines kept untrimmed,
     * and the detected charset with a UTF-8 fallback.
     */
    public static HashSet<String> loadRestoreList(Context context) {
        HashSet<String> hashSet = new HashSet<>();
        if (AppUtils.isExternalStorageWritable()) {
            try {
                String content = "";
                File file = new File(context.getFilesDir().getPath() + "/restoreList.txt");
                if (file.exists()) {
                    String encoding = new EncodingDetector(file.getPath()).detectEncoding();
                    if (encoding == null) {
                        content = FileUtils.readFileToString(file, "UTF-8");
                    } else {
                        content = FileUtils.readFileToString(file, encoding);
                    }
                }
                String[] lines = content.split("\n");
                if (lines.length < 1) {
                    return hashSet;
                }
                for (int i = 0; i < lines.length; i++) {
                    if (!lines[i].trim().isEmpty()) {
                        hashSet.add(lines[i]);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return hashSet;
    }

}
