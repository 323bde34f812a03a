/*
 * Builds a static catalogue of coloring images and splits it into pages by group. init loads the
 * optional asset lists new.txt, video.txt and hide.txt. It then chooses among bundled resource
 * ids, SVG asset names and the order-folder path, and calls reload. reload fills entries and
 * derives groupNames from the part of each name before the first "__", after dropping "z_fig_". In
 * MODE_ORDER only figures backed by files in the app data folders or by completion records are
 * collected. All state is static, so a mode change takes effect only at the next init, and callers
 * must run init before getPageCount or loadImages.
 */
package com.galratix.ColorNo33_dog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galratix.ColorNo33_dog.galratixColorByNumber.AssetImages;
import com.galratix.ColorNo33_dog.galratixColorByNumber.FigureCompletionStore;
import com.galratix.ColorNo33_dog.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ColorPalette {
    /**
     * Values for mode; these are plain static ints, and reload and the loaders compare mode
     * against them.
     */
    public static int MODE_FIGURE = 0;
    public static int MODE_ORDER = 1;
    /**
     * Items from the last reload in sortEntries order; null before the first reload and after
     * reset.
     */
    private static ArrayList<ImageItem> entries;
    /**
     * Distinct group keys in first-appearance order over the sorted entries, so a page index is a
     * position in this list.
     */
    private static ArrayList<String> groupNames;
    private static Activity activity;
    private static int mode = MODE_FIGURE;
    /**
     * Taken from AssetImages at each init: true reads resource ids by reflection on
     * FigureIds.FigureIdList, false lists the svg asset folder.
     */
    private static boolean useBundledFields = true;
    /**
     * Set only when hide.txt exists in the asset root; stays null otherwise, and isHidden then
     * returns false.
     */
    static HashSet<String> hiddenNames = null;
    static boolean hideEnabled = false;
    /**
     * Maps each non-blank line of new.txt to its position; it drives getInitialPage, isNew and the
     * order inside a group.
     */
    static HashMap<String, Integer> newNames = null;
    static HashSet<String> videoNames = null;
    static HashMap<String, String> localizedLabels = new HashMap();
    static HashMap<String, String> unusedLabels = new HashMap();
    /**
     * From AssetImages.isSvgMode; when true, reload builds entries from svg assets through
     * addOrderEntries and skips every other loader.
     */
    private static boolean orderMode = false;

    /**
     * One catalogue item: name is the lookup key, path is a file on disk or empty, and id is a
     * resource id or one of the markers -2, -3 or -4 set by the loaders.
     */
    public static class ImageItem {
        public String name;
        public String path;
        public int id;

        public ImageItem() {
            this.id = 0;
            this.name = "";
            this.path = "";
        }
    }

    /**
     * Only sets the mode; entries keep the old mode's items until init runs again.
     */
    public static void selectGalleryMode() {
        mode = MODE_ORDER;
    }

    public static void selectMainMode() {
        mode = MODE_FIGURE;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Returns the page of the item on the first line of new.txt. Only the entry with value 0 is
     * considered: if that name is in entries, its group's index is returned, else 0. For example,
     * a first line of z_fig_001_dog02__b with groupNames [001_dog01, 001_dog02] gives 1.
     */
    public static int getInitialPage() {
        if (newNames == null || newNames.isEmpty()) {
            return 0;
        }
        // A set of entry names so each membership test is a hash lookup.
        HashSet<String> entryNames = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            entryNames.add(entries.get(i).name);
        }
        // HashMap iteration has no order, so the loop searches for the value 0 rather than taking
        // the first entry.
        for (Map.Entry<String, Integer> entry : newNames.entrySet()) {
            if (entry.getValue().intValue() == 0) {
                String key = entry.getKey();
                String group = key.replace("z_fig_", "").split("__")[0];
                if (entryNames.contains(key)) {
                    for (int i = 0; i < groupNames.size(); i++) {
                        if (groupNames.get(i).equals(group)) {
                            return i;
                        }
                    }
                }
                // The first line's item is absent, for example skipped as hidden, so page 0 is
                // returned without checking later lines.
                return 0;
            }
        }
        return 0;
    }

    /**
     * init(null), called from getGroupName, keeps the stored activity and only refreshes
     * useBundledFields and rebuilds.
     */
    public static void init(Activity activity) {
        useBundledFields = AssetImages.useBundledFields();
        // Each list is loaded only while its field is still null, so later inits reuse it.
        if (activity != null && newNames == null) {
            loadNewAndVideoNames(activity);
        }
        // hiddenNames stays null when hide.txt is missing, so the asset listing in hasHideFile
        // repeats on each init with an activity.
        if (activity != null && hiddenNames == null) {
            loadHiddenNames(activity);
        }
        if (activity != null) {
            orderMode = AssetImages.isSvgMode(activity);
            ColorPalette.activity = activity;
        }
        // The svg paths in reload read assets through the stored activity, so they need some
        // earlier init with a non-null activity.
        ColorPalette.reload();
    }

    /**
     * True when gallery mode has anything to show: any completion record for the chosen format, or
     * a file in fig (.png) or order (.txt) whose name contains "__". The folder is created if
     * missing. The extension is matched with contains, not endsWith.
     */
    public static boolean isGalleryAllowed(Boolean svg) {
        HashSet<String> completed;
        File file;
        String folderName = "fig";
        String extension = ".png";
        if (svg.booleanValue()) {
            completed = FigureCompletionStore.loadSvgCompleted();
            folderName = "order";
            extension = ".txt";
        } else {
            completed = FigureCompletionStore.loadCompleted();
        }
        if (completed.size() > 0) {
            return true;
        }
        file = new File(AppUtils.getAppDataPath() + folderName);
        if (!file.exists()) {
            file.mkdir();
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isFile() && listFiles[i].getName().contains("__") && listFiles[i].getName().contains(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the names that have a completion record or a file in the current format's folder,
     * with the extension removed. reload uses the set so that hidden figures with such a record
     * still appear.
     */
    private static HashSet<String> collectExistingNames() {
        HashSet<String> names;
        File file;
        String extension = ".png";
        String dataPath = AppUtils.getAppDataPath();
        if (orderMode) {
            extension = ".txt";
            names = FigureCompletionStore.loadSvgCompleted();
            file = new File(dataPath + "order");
        } else {
            names = FigureCompletionStore.loadCompleted();
            file = new File(dataPath + "fig");
        }
        if (file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (int i = 0; i < listFiles.length; i++) {
                    if (listFiles[i].isFile() && listFiles[i].getName().contains("__") && !names.contains(listFiles[i].getName().replace(extension, ""))) {
                        String name = listFiles[i].getName();
                        names.add(name.replace(extension, ""));
                    }
                }
            }
        }
        return names;
    }

    /**
     * Rebuilds entries for the current mode, sorts them, then rebuilds groupNames from the sorted
     * list.
     */
    private static void reload() {
        HashSet<String> existingNames;
        // Hidden figures are skipped only in MODE_FIGURE, and only then is the set of names with
        // records needed.
        if (mode == MODE_FIGURE && hideEnabled) {
            existingNames = collectExistingNames();
        }
        else {
            existingNames = null;
        }
        entries = new ArrayList<>();
        if (orderMode) {
            addOrderEntries();
        } else {
            // Maps unprefixed names to a resource id, or to -4 for svg assets. In MODE_ORDER it
            // lets addFigureFiles and addStoredEntries attach ids, and names missing from it are
            // dropped there.
            HashMap<String, Integer> ranks = new HashMap<>();
            if (useBundledFields) {
                try {
                    for (Field field : FigureIds.FigureIdList.class.getFields()) {
                        String name = field.getName();
                        // A hidden name is skipped unless it has a record. When existingNames is
                        // null or empty, every hidden name is skipped.
                        if (mode == MODE_FIGURE && isHidden(name.replace("z_fig_", "")) && (existingNames == null || existingNames.isEmpty() || !existingNames.contains(name.replace("z_fig_", ""))))
                        {
                            Log.i("hogehoge", "continue:name:" + name);
                        } else {
                            int resId = ((Integer) field.get(name)).intValue();
                            // Only fields named with the z_fig_ prefix become items.
                            if (name.startsWith("z_fig_")) {
                                if (mode == MODE_FIGURE) {
                                    ImageItem imageItem = new ImageItem();
                                    imageItem.id = resId;
                                    imageItem.name = name;
                                    entries.add(imageItem);
                                }
                                if (mode == MODE_ORDER) {
                                    name = name.replace("z_fig_", "");
                                    // When two fields give the same unprefixed name, the first id
                                    // is kept.
                                    if (!ranks.containsKey(name)) {
                                        ranks.put(name, Integer.valueOf(resId));
                                    }
                                }
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Without bundled ids, each svg asset named z_fig_... becomes an item with id
                    // -4 and a name without ".svg".
                    for (String fileName : activity.getResources().getAssets().list("svg")) {
                        if (mode == MODE_FIGURE && isHidden(fileName.replace("z_fig_", "")) && (existingNames == null || existingNames.isEmpty() || !existingNames.contains(fileName.replace("z_fig_", "")))) {
                            Log.i("hogehoge", "continue:name:" + fileName);
                        } else if (fileName.startsWith("z_fig_")) {
                            ImageItem imageItem;
                            if (mode == MODE_FIGURE) {
                                imageItem = new ImageItem();
                                imageItem.id = -4;
                                imageItem.name = fileName.replace(".svg", "");
                                entries.add(imageItem);
                            }
                            if (mode == MODE_ORDER) {
                                fileName = fileName.replace("z_fig_", "").replace(".svg", "");
                                if (!ranks.containsKey(fileName)) {
                                    ranks.put(fileName, Integer.valueOf(-4));
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // MODE_ORDER adds only what exists on disk or in the completion store, taking ids from
            // ranks.
            if (mode == MODE_ORDER) {
                addFigureFiles(ranks);
                addStoredEntries(ranks);
            }
            // User images are added in both modes; in MODE_ORDER only those with a matching fig
            // file.
            addUserFiles();
        }
        // Sorting first means groupNames follows the sorted order. For example,
        // "z_fig_001_dog02__b" yields group key "001_dog02".
        sortEntries();
        groupNames = new ArrayList<>();
        HashSet<String> seenGroups = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            String[] split = entries.get(i).name.replace("z_fig_", "").split("__");
            if (!seenGroups.contains(split[0])) {
                seenGroups.add(split[0]);
                groupNames.add(split[0]);
            }
        }
    }

    /**
     * name is a name without the prefix, which is prepended here. A null name throws from trim();
     * a blank one gives false.
     */
    public static boolean isNew(String name) {
        if (newNames == null || newNames.isEmpty() || name.trim().isEmpty()) {
            return false;
        }
        if (newNames.containsKey("z_fig_" + name)) {
            return true;
        }
        return false;
    }

    /**
     * Same rules as isNew, checked against the lines of video.txt.
     */
    public static boolean isHighlighted(String name) {
        if (videoNames == null || videoNames.isEmpty() || name.trim().isEmpty()) {
            return false;
        }
        if (videoNames.contains("z_fig_" + name)) {
            return true;
        }
        return false;
    }

    /**
     * Always false when hide.txt is absent, whatever hiddenNames holds.
     */
    public static boolean isHidden(String name) {
        if (!hideEnabled) {
            return false;
        }
        if (hiddenNames == null || hiddenNames.isEmpty() || name.trim().isEmpty()) {
            return false;
        }
        if (hiddenNames.contains("z_fig_" + name)) {
            return true;
        }
        return false;
    }

    /**
     * True when hide.txt is among the files in the asset root.
     */
    private static boolean hasHideFile(Activity activity) {
        List assetNames;
        try {
            assetNames = Arrays.asList(activity.getAssets().list(""));
        } catch (IOException e) {
            assetNames = null;
        }
        return assetNames.contains("hide.txt");
    }

    /**
     * Lines are stored without trimming, so a line with extra spaces will not match "z_fig_" +
     * name in isHidden.
     */
    public static void loadHiddenNames(Activity activity) {
        hideEnabled = hasHideFile(activity);
        if (!hideEnabled) {
            return;
        }
        // Each call starts a fresh set.
        hiddenNames = new HashSet<>();
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = activity.getAssets().open("hide.txt");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                } else if (!readLine.trim().isEmpty()) {
                    hiddenNames.add(readLine);
                }
            }
        } catch (Exception e) {
            // a missing or unreadable list keeps the names read so far
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * A missing file leaves an empty map or set, which isNew, isHighlighted and getInitialPage
     * treat as having no data.
     */
    public static void loadNewAndVideoNames(Activity activity) {
        newNames = new HashMap<>();
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = activity.getAssets().open("new.txt");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // With duplicate lines the later put overwrites the value with the current size. For
            // lines A, B, A the map becomes A→2 and B→1, and no key has 0.
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                } else if (!readLine.trim().isEmpty()) {
                    // the value is the line's position in the list
                    newNames.put(readLine, Integer.valueOf(newNames.size()));
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e2) {
            }
        }
        // Fresh set each call; it is read by isHighlighted.
        videoNames = new HashSet<>();
        InputStream videoStream = null;
        BufferedReader videoReader = null;
        try {
            videoStream = activity.getAssets().open("video.txt");
            videoReader = new BufferedReader(new InputStreamReader(videoStream));
            while (true) {
                String readLine = videoReader.readLine();
                if (readLine == null) {
                    break;
                } else if (!readLine.trim().isEmpty()) {
                    videoNames.add(readLine);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (videoStream != null) {
                    videoStream.close();
                }
                if (videoReader != null) {
                    videoReader.close();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Items in different groups, or any items when new.txt gave nothing, compare by full name.
     * Inside one group, items listed in new.txt come first in line order, then the rest by name.
     * For example, with new.txt lines z_fig_g__c then z_fig_g__a, the group sorts as g__c, g__a,
     * g__b.
     */
    private static void sortEntries() {
        if (entries != null && !entries.isEmpty()) {
            Collections.sort(entries, new Comparator<ImageItem>() {
                @Override
                public int compare(ImageItem imageItem, ImageItem imageItem2) {
                    if (newNames == null || newNames.isEmpty() || !imageItem.name.replace("z_fig_", "").split("__")[0].equals(imageItem2.name.replace("z_fig_", "").split("__")[0])) {
                        return imageItem.name.compareTo(imageItem2.name);
                    }
                    if (newNames.containsKey(imageItem.name) && newNames.containsKey(imageItem2.name)) {
                        // Values are list positions, which are small and non-negative, so the
                        // subtraction cannot overflow.
                        return newNames.get(imageItem.name).intValue() - newNames.get(imageItem2.name).intValue();
                    }
                    if (newNames.containsKey(imageItem.name)) {
                        return -1;
                    }
                    if (newNames.containsKey(imageItem2.name)) {
                        return 1;
                    }
                    return imageItem.name.compareTo(imageItem2.name);
                }
            });
        }
    }

    /**
     * Adds each fig file whose name contains "__" and whose name without ".png" is a key in ranks,
     * taking its id from ranks.
     */
    private static void addFigureFiles(HashMap<String, Integer> ranks) {
        File file = new File(AppUtils.getAppDataPath() + "fig");
        if (!file.exists()) {
            file.mkdir();
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isFile() && listFiles[i].getName().contains("__")) {
                    ImageItem imageItem = new ImageItem();
                    imageItem.name = listFiles[i].getName().replace(".png", "");
                    imageItem.path = listFiles[i].getAbsolutePath();
                    if (ranks.containsKey(imageItem.name)) {
                        imageItem.id = ranks.get(imageItem.name).intValue();
                        // A name "099_user__100_abc" splits into ["", "abc"], and "abc" is looked
                        // up in the user folder.
                        String[] split = imageItem.name.split("099_user__100_");
                        // If that user file exists, addUserFiles adds the same name, so the item
                        // is added here only when the user file is gone.
                        if (split.length != 2 || !new File(AppUtils.getAppDataPath() + "user/" + split[1]).exists()) {
                            entries.add(imageItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds stored completion names containing "__". User names are kept only if their user file
     * exists, and their path is set to it. Other names not in ranks get -2 and are dropped.
     */
    private static void addStoredEntries(HashMap<String, Integer> ranks) {
        HashSet<String> names = FigureCompletionStore.loadCompleted();
        if (names != null) {
            for (String name : names) {
                if (name.contains("__")) {
                    ImageItem imageItem = new ImageItem();
                    imageItem.name = name;
                    imageItem.path = "";
                    if (ranks.containsKey(imageItem.name)) {
                        imageItem.id = ranks.get(imageItem.name).intValue();
                    } else {
                        imageItem.id = -2;
                    }
                    String[] split = imageItem.name.split("099_user__100_");
                    if (split.length == 2) {
                        File file = new File(AppUtils.getAppDataPath() + "user/" + split[1]);
                        if (!file.exists()) {
                            continue;
                        } else {
                            imageItem.path = file.getAbsolutePath();
                        }
                    } else if (imageItem.id == -2) {
                        continue;
                    }
                    entries.add(imageItem);
                }
            }
        }
    }

    /**
     * Builds entries from svg asset names for orderMode, each with id -3 and an empty path.
     * MODE_FIGURE keeps every asset that is not hidden. MODE_ORDER keeps only names with an
     * order/<name>.txt file or an svg completion record.
     */
    private static void addOrderEntries() {
        HashSet<String> existingNames = null;
        HashSet<String> orderNames;
        File file = new File(AppUtils.getAppDataPath() + "order");
        if (!file.exists()) {
            file.mkdir();
        }
        // orderNames is loaded only in MODE_ORDER. In MODE_FIGURE the first test of the later
        // condition is true, so the null set is never read.
        if (mode != MODE_FIGURE) {
            orderNames = FigureCompletionStore.loadSvgCompleted();
        } else if (hideEnabled) {
            existingNames = collectExistingNames();
            orderNames = null;
        } else {
            orderNames = null;
        }
        try {
            String[] list = activity.getResources().getAssets().list("svg");
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    String fileName = list[i];
                    if (mode == MODE_FIGURE && isHidden(fileName.replace("z_fig_", "")) && (existingNames == null || existingNames.isEmpty() || !existingNames.contains(fileName.replace("z_fig_", ""))))
                    {
                        Log.i("hogehoge", "continue:name:" + fileName);
                    } else if (fileName.contains(".svg")) {
                        ImageItem imageItem = new ImageItem();
                        imageItem.name = fileName.replace(".svg", "");
                        imageItem.path = "";
                        imageItem.id = -3;
                        if (mode != MODE_ORDER || new File(AppUtils.getAppDataPath() + "order/" + imageItem.name.replace("z_fig_", "") + ".txt").exists() || orderNames.contains(imageItem.name.replace("z_fig_", ""))) {
                            entries.add(imageItem);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each user file whose name contains "_colBN33" under the name "099_user__100_" + file
     * name, with id -2.
     */
    private static void addUserFiles() {
        File file = new File(AppUtils.getAppDataPath() + "user");
        if (!file.exists()) {
            file.mkdir();
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isFile() && listFiles[i].getName().contains("_colBN33")) {
                    ImageItem imageItem = new ImageItem();
                    imageItem.name = "099_user__100_" + listFiles[i].getName();
                    imageItem.path = listFiles[i].getAbsolutePath();
                    imageItem.id = -2;
                    // In MODE_ORDER the user image must also have fig/<name>.png.
                    if (mode != MODE_ORDER || new File(AppUtils.getAppDataPath() + "fig/" + imageItem.name + ".png").exists()) {
                        entries.add(imageItem);
                    }
                }
            }
        }
    }

    /**
     * Returns the page label: the group key after its first '_'. "001_dog02" gives "dog02". A key
     * with no '_' is returned whole because indexOf gives -1 and the substring starts at 0.
     */
    public static String getGroupName(int i) {
        // A missing list or an index past its end triggers a rebuild. An index still out of range
        // afterwards throws from get.
        if (groupNames == null || groupNames.size() <= i) {
            init(null);
        }
        String group = groupNames.get(i);
        return group.substring(group.indexOf('_') + 1);
    }

    /**
     * Needs groupNames built by init; reset sets it to null.
     */
    public static int getPageCount() {
        return groupNames.size();
    }

    /**
     * label is a label from getGroupName. An unknown label leaves group empty and matches only keys
     * whose group part is empty. Returned items are copies with the prefix dropped:
     * "z_fig_dog01__a" becomes "dog01__a". Rank -2 items are kept only when their file exists.
     */
    public static List<ImageItem> loadImages(String label) {
        // Labels are matched through getGroupName, so when two keys give the same label, the first
        // key wins.
        String group = "";
        for (int i = 0; i < groupNames.size(); i++) {
            if (getGroupName(i).equals(label)) {
                group = groupNames.get(i);
                break;
            }
        }
        List<ImageItem> images = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            String[] split = entries.get(i).name.replace("z_fig_", "").split("__");
            if (split[0].equals(group)) {
                // The figure part is the text after the first "__" of the full name, for example
                // "b" from "z_fig_001_dog02__b".
                String figureId = entries.get(i).name.split("__")[1];
                ImageItem imageItem = new ImageItem();
                imageItem.id = entries.get(i).id;
                imageItem.name = group + "__" + figureId;
                imageItem.path = entries.get(i).path;
                if (imageItem.id != -2 || new File(imageItem.path).exists()) {
                    images.add(imageItem);
                }
            }
        }
        return images;
    }

    /**
     * Returns the translated title for a label, or the label itself when it is not translated or
     * context is null. The translations are loaded into localizedLabels on the first call with a
     * context and reused afterwards.
     */
    public static String getPageTitle(Context context, String label) {
        if (context == null) {
            return label;
        }
        if (localizedLabels.isEmpty()) {
            localizedLabels.put("dog01", context.getString(R.string.tab_dog01));
            localizedLabels.put("dog02", context.getString(R.string.tab_dog02));
            localizedLabels.put("user", context.getString(R.string.tab_user));
            if (localizedLabels.containsKey(label)) {
                return localizedLabels.get(label);
            }
            return label;
        } else if (localizedLabels.containsKey(label)) {
            return localizedLabels.get(label);
        } else {
            return label;
        }
    }

    /**
     * Clears the built lists and label caches but keeps the asset lists and the mode. getGroupName
     * rebuilds through init(null).
     */
    public static void reset() {
        groupNames = null;
        entries = null;
        localizedLabels = new HashMap();
        unusedLabels = new HashMap();
    }

    /**
     * Returns an empty string for any input.
     */
    public static String getLabel(Context context, String name) {
        return "";
    }
}
