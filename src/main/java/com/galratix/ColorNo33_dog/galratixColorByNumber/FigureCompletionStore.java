/*
 * Keeps two persisted sets of figure ids, one in comp.txt and one in comp_svg.txt inside the
 * "comp" folder under the app data path, each stored as one id per line. Every change loads the
 * whole set, edits it in memory and rewrites the whole file, and a write happens only when an id
 * was actually added or removed. resetFigure also deletes the figure's text file and image through
 * AssetImages, and deleteFigures removes saved PNGs from the "fig" folder. When storage is
 * reported unwritable, reads give an empty set and writes return false without touching disk.
 */
package com.galratix.ColorNo33_dog.galratixColorByNumber;

import android.content.Context;

import com.galratix.ColorNo33_dog.util.AppUtils;
import com.galratix.ColorNo33_dog.util.EncodingDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

public class FigureCompletionStore {

    public static void markCompleted(String id) {
        addToSet(id, false);
    }

    public static void unmarkCompleted(String id) {
        removeFromSet(id, false);
    }

    public static void markSvgCompleted(String id) {
        addToSet(id, true);
    }

    /**
     * Clears the id from the SVG set only, leaving comp.txt as it is, then asks AssetImages to
     * remove "<id>.txt" and the "<id>.png" image.
     */
    public static void resetFigure(String id, Context context) {
        removeFromSet(id, true);
        AssetImages.removeFile(id + ".txt");
        AssetImages.removeImage(id + ".png", context);
    }

    /**
     * Adding an id that is already present neither changes the set nor rewrites the file.
     */
    private static void addToSet(String id, boolean svg) {
        HashSet<String> set = svg ? loadSvgCompleted() : loadCompleted();
        if (!set.contains(id)) {
            set.add(id);
            if (svg) {
                saveSvgCompList(set);
            } else {
                saveCompList(set);
            }
        }
    }

    private static void removeFromSet(String id, boolean svg) {
        HashSet<String> set = svg ? loadSvgCompleted() : loadCompleted();
        if (set.contains(id)) {
            set.remove(id);
            if (svg) {
                saveSvgCompList(set);
            } else {
                saveCompList(set);
            }
        }
    }

    public static boolean saveCompList(HashSet<String> set) {
        return writeSet(set, "comp.txt");
    }

    private static boolean saveSvgCompList(HashSet<String> set) {
        return writeSet(set, "comp_svg.txt");
    }

    /**
     * Overwrites the file, since append is false, with every id followed by a newline in HashSet
     * iteration order, so line order is not stable between writes. The writer uses the platform
     * default charset. Returns false on unwritable storage or an IOException.
     */
    private static boolean writeSet(HashSet<String> set, String filename) {
        if (!AppUtils.isExternalStorageWritable()) {
            return false;
        }
        try {
            File dir = new File(AppUtils.getAppDataPath() + "comp");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, filename);
            FileOutputStream fos = new FileOutputStream(file, false);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            StringBuilder sb = new StringBuilder();
            for (String id : set) {
                sb.append(id);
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
     * Deletes "<id>.png" under the fig folder for each id; absent files are skipped and a failed
     * delete is not reported.
     */
    public static void deleteFigures(HashSet<String> ids) {
        String path = AppUtils.getAppDataPath() + "fig/";
        for (String id : ids) {
            File file = new File(path + id + ".png");
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static HashSet<String> loadCompleted() {
        return readSet("comp.txt");
    }

    public static HashSet<String> loadSvgCompleted() {
        return readSet("comp_svg.txt");
    }

    /**
     * A missing file leaves content empty, and "".split gives one empty line that the blank check
     * skips, so the result is an empty set. Non-blank lines are stored untrimmed, so surrounding
     * spaces or a carriage return stay part of the id.
     */
    private static HashSet<String> readSet(String filename) {
        HashSet<String> set = new HashSet<>();
        if (!AppUtils.isExternalStorageWritable()) {
            return set;
        }
        try {
            String content = "";
            File dir = new File(AppUtils.getAppDataPath() + "comp");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, filename);
            if (file.exists()) {
                // The detected charset decodes the file; when detection yields null, UTF-8 is
                // used.
                String detectedEncoding = new EncodingDetector(file.getPath()).detectEncoding();
                if (detectedEncoding == null) {
                    content = FileUtils.readFileToString(file, "UTF-8");
                } else {
                    content = FileUtils.readFileToString(file, detectedEncoding);
                }
            }
            String[] lines = content.split("\n");
            if (lines.length < 1) {
                return set;
            }
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].trim().isEmpty()) {
                    set.add(lines[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return set;
    }
}
