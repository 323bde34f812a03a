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

/**
 * Static catalogue of drawable entries and their groups, rebuilt by reload(). All state is static,
 * so init() and reset() affect every caller.
 */
public class ColorPalette {
    public static int MODE_FIGURE = 0;
    public static int MODE_ORDER = 1;
    private static ArrayList<ImageItem> entries;
    private static ArrayList<String> groupNames;
    private static Activity activity;
    private static int mode = MODE_FIGURE;
    private static boolean useBundledFields = true;
    static HashSet<String> hiddenNames = null;
    static boolean hideEnabled = false;
    /**
     * Null means new.txt has not been read yet; init() reads it only while this is null.
     */
    static HashMap<String, Integer> newNames = null;
    static HashSet<String> videoNames = null;
    static HashMap<String, String> localizedLabels = new HashMap();
    static HashMap<String, String> unusedLabels = new HashMap();
    private static boolean orderMode = false;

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
     * Needs init() to have built entries and groupNames. Only the first line of new.txt has value
     * 0. Its group index is returned only when that key is among the entries; every other case
     * gives 0.
     */
    public static int getInitialPage() {
        if (newNames == null || newNames.isEmpty()) {
            return 0;
        }
        HashSet<String> hashSet = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            hashSet.add(((ImageItem) entries.get(i)).name);
        }
        for (Map.Entry<String, Integer> entry : newNames.entrySet()) {
            if (((Integer) entry.getValue()).intValue() == 0) {
                String key = (String) entry.getKey();
                String str = key.replace("z_fig_", "").split("__")[0];
                if (hashSet.contains(key)) {
                    for (int i2 = 0; i2 < groupNames.size(); i2++) {
                        if (((String) groupNames.get(i2)).equals(str)) {
                            return i2;
                        }
                    }
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * The lists are read before reload() because its hiding checks and its sort use them. With a
     * null activity, reload() runs again with the activity from an earlier call.
     */
    public static void init(Activity activity) {
        useBundledFields = AssetImages.useBundledFields();
        if (activity != null && newNames == null) {
            loadNewAndVideoNames(activity);
        }
        // Without hide.txt, hiddenNames stays null, so every init() with an activity checks the
        // assets again.
        if (activity != null && hiddenNames == null) {
            loadHiddenNames(activity);
        }
        if (activity != null) {
            orderMode = AssetImages.isSvgMode(activity);
            ColorPalette.activity = activity;
        }
        ColorPalette.reload();
    }

    /**
     * When the store has no names, this scans storage "fig" for .png or "order" for .txt. A file
     * counts when its name contains "__" and the extension anywhere. The folder is created if
     * missing.
     */
    public static boolean isGalleryAllowed(Boolean bool) {
        HashSet<String> hashSet;
        File file;
        String str = "fig";
        String str2 = ".png";
        if (bool.booleanValue()) {
            hashSet = FigureCompletionStore.loadSvgCompleted();
            str = "order";
            str2 = ".txt";
        } else {
            hashSet = FigureCompletionStore.loadCompleted();
        }
        if (hashSet.size() > 0) {
            return true;
        }
        file = new File(AppUtils.getAppDataPath() + str);
        if (!file.exists()) {
            file.mkdir();
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isFile() && listFiles[i].getName().contains("__") && listFiles[i].getName().contains(str2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds storage file names to the set the store returned, not to a new set. "dog01__a.png"
     * becomes "dog01__a". replace removes every occurrence of the extension, not only a trailing
     * one.
     */
    private static HashSet<String> collectExistingNames() {
        HashSet<String> names;
        File file;
        String str2 = ".png";
        String str3 = AppUtils.getAppDataPath();
        if (orderMode) {
            str2 = ".txt";
            names = FigureCompletionStore.loadSvgCompleted();
            file = new File(str3 + "order");
        } else {
            names = FigureCompletionStore.loadCompleted();
            file = new File(str3 + "fig");
        }
        if (file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (int i = 0; i < listFiles.length; i++) {
                    if (listFiles[i].isFile() && listFiles[i].getName().contains("__") && !names.contains(listFiles[i].getName().replace(str2, ""))) {
                        String name = listFiles[i].getName();
                        names.add(name.replace(str2, ""));
                    }
                }
            }
        }
        return names;
    }

    /**
     * In figure mode with hiding on, a hidden name is still listed if it appears among the
     * existing names. When that set is empty, every hidden name is skipped.
     */
    private static void reload() {
        HashSet<String> hashSet;
        if (mode == MODE_FIGURE && hideEnabled) {
            hashSet = collectExistingNames();
        }
        else {
            hashSet = null;
        }
        entries = new ArrayList<>();
        // orderMode comes from the assets and is separate from mode. In orderMode only order
        // entries are built; user files are not added.
        if (orderMode) {
            addOrderEntries();
        } else {
            HashMap<String, Integer> hashMap = new HashMap<>();
            if (useBundledFields) {
                // The try wraps the whole loop, so one field that fails to read drops every field
                // after it.
                try {
                    for (Field field : FigureIds.FigureIdList.class.getFields()) {
                        String name = field.getName();
                        if (mode == MODE_FIGURE && isHidden(name.replace("z_fig_", "")) && (hashSet == null || hashSet.isEmpty() || !hashSet.contains(name.replace("z_fig_", ""))))
                        {
                            Log.i("hogehoge", "continue:name:" + name);
                        } else {
                            int intValue = ((Integer) field.get(name)).intValue();
                            if (name.startsWith("z_fig_")) {
                                if (mode == MODE_FIGURE) {
                                    ImageItem imageItem = new ImageItem();
                                    imageItem.id = intValue;
                                    imageItem.name = name;
                                    entries.add(imageItem);
                                }
                                if (mode == MODE_ORDER) {
                                    name = name.replace("z_fig_", "");
                                    // The first value seen for a name wins. Keys here lack the
                                    // "z_fig_" prefix so they can match storage file names in
                                    // addFigureFiles.
                                    if (!hashMap.containsKey(name)) {
                                        hashMap.put(name, Integer.valueOf(intValue));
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
                    // If listing "svg" fails, no asset entries are added and nothing is logged.
                    for (String str : activity.getResources().getAssets().list("svg")) {
                        if (mode == MODE_FIGURE && isHidden(str.replace("z_fig_", "")) && (hashSet == null || hashSet.isEmpty() || !hashSet.contains(str.replace("z_fig_", "")))) {
                            Log.i("hogehoge", "continue:name:" + str);
                        } else if (str.startsWith("z_fig_")) {
                            ImageItem imageItem2;
                            if (mode == MODE_FIGURE) {
                                imageItem2 = new ImageItem();
                                imageItem2.id = -4;
                                imageItem2.name = str.replace(".svg", "");
                                entries.add(imageItem2);
                            }
                            if (mode == MODE_ORDER) {
                                str = str.replace("z_fig_", "").replace(".svg", "");
                                if (!hashMap.containsKey(str)) {
                                    hashMap.put(str, Integer.valueOf(-4));
                                }
                            }
                        }
                    }
                } catch (IOException e2) {
                } catch (IllegalArgumentException e3) {
                    e3.printStackTrace();
                }
            }
            if (mode == MODE_ORDER) {
                addFigureFiles(hashMap);
                addStoredEntries(hashMap);
            }
            addUserFiles();
        }
        // Groups are collected after sorting, in order of first appearance. "099_user__100_x"
        // sorts before "z_fig_dog01__a" because '0' precedes 'z', so the user group comes first.
        sortEntries();
        groupNames = new ArrayList<>();
        HashSet<String> hashSet2 = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            String[] split = entries.get(i).name.replace("z_fig_", "").split("__");
            if (!hashSet2.contains(split[0])) {
                hashSet2.add(split[0]);
                groupNames.add(split[0]);
            }
        }
    }

    /**
     * str is a name without the prefix, which is prepended here. A null str throws from trim(); a
     * blank one gives false.
     */
    public static boolean isSelected(String str) {
        if (newNames == null || newNames.isEmpty() || str.trim().isEmpty()) {
            return false;
        }
        if (newNames.containsKey("z_fig_" + str)) {
            return true;
        }
        return false;
    }

    public static boolean isHighlighted(String str) {
        if (videoNames == null || videoNames.isEmpty() || str.trim().isEmpty()) {
            return false;
        }
        if (videoNames.contains("z_fig_" + str)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false whenever hide.txt was not found, whatever hiddenNames holds.
     */
    public static boolean isHidden(String str) {
        if (!hideEnabled) {
            return false;
        }
        if (hiddenNames == null || hiddenNames.isEmpty() || str.trim().isEmpty()) {
            return false;
        }
        if (hiddenNames.contains("z_fig_" + str)) {
            return true;
        }
        return false;
    }

    private static boolean hasHideFile(Activity activity) {
        List asList;
        boolean contains;
        try {
            asList = Arrays.asList(activity.getAssets().list(""));
        } catch (IOException e) {
            asList = null;
        }
        contains = asList.contains("hide.txt");
        return contains;
    }

    public static void loadHiddenNames(Activity activity) {
        hideEnabled = hasHideFile(activity);
        if (!hideEnabled) {
            return;
        }
        // Lines are kept untrimmed, so a trailing space stops a name from matching. Only blank
        // lines are skipped.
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
            // Both streams are closed and close failures are ignored.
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
     * A repeated line keeps one key but takes the later position: lines a, b, a give a=2, b=1. A
     * missing file leaves an empty map or set, not null.
     */
    public static void loadNewAndVideoNames(Activity activity) {
        newNames = new HashMap<>();
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = activity.getAssets().open("new.txt");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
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
        videoNames = new HashSet<>();
        InputStream inputStream3 = null;
        BufferedReader bufferedReader3 = null;
        try {
            inputStream3 = activity.getAssets().open("video.txt");
            bufferedReader3 = new BufferedReader(new InputStreamReader(inputStream3));
            while (true) {
                String readLine2 = bufferedReader3.readLine();
                if (readLine2 == null) {
                    break;
                } else if (!readLine2.trim().isEmpty()) {
                    videoNames.add(readLine2);
                }
            }
        } catch (Exception e3) {
        } finally {
            try {
                if (inputStream3 != null) {
                    inputStream3.close();
                }
                if (bufferedReader3 != null) {
                    bufferedReader3.close();
                }
            } catch (Exception e4) {
            }
        }
    }

    /**
     * Different groups, or no new list, sort by full key. Within a group, new names come first in
     * new.txt order, then the rest by key. For new.txt lines c then a, group order is c, a, b.
     */
    private static void sortEntries() {
        if (entries != null && !entries.isEmpty()) {
            Collections.sort(entries, new Comparator<ImageItem>() {
                @Override
                public int compare(ImageItem imageItem, ImageItem imageItem2) {
                    if (newNames == null || newNames.isEmpty() || !imageItem.name.replace("z_fig_", "").split("__")[0].equals(imageItem2.name.replace("z_fig_", "").split("__")[0])) {
                        return imageItem.name.compareTo(imageItem2.name);
                    }
                    // Lookups use the full key, so a key stored without the prefix matches only a
                    // new.txt line written the same way.
                    if (newNames.containsKey(imageItem.name) && newNames.containsKey(imageItem2.name)) {
                        return ((Integer) newNames.get(imageItem.name)).intValue() - ((Integer) newNames.get(imageItem2.name)).intValue();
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
     * Only files whose name was collected from the assets are added, with that asset's rank. A
     * user-derived file is skipped when its source exists in "user", because addUserFiles lists
     * that one.
     */
    private static void addFigureFiles(HashMap<String, Integer> hashMap) {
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
                    if (hashMap.containsKey(imageItem.name)) {
                        imageItem.id = hashMap.get(imageItem.name).intValue();
                        // "099_user__100_p_colBN33.png" splits to ["", "p_colBN33.png"]; keys
                        // without the marker give one part.
                        String[] split = imageItem.name.split("099_user__100_");
                        if (split.length != 2 || !new File(AppUtils.getAppDataPath() + "user/" + split[1]).exists()) {
                            entries.add(imageItem);
                        }
                    }
                }
            }
        }
    }

    private static void addStoredEntries(HashMap<String, Integer> hashMap) {
        HashSet<String> names = FigureCompletionStore.loadCompleted();
        if (names != null) {
            for (String str : names) {
                if (str.contains("__")) {
                    ImageItem imageItem = new ImageItem();
                    imageItem.name = str;
                    imageItem.path = "";
                    if (hashMap.containsKey(imageItem.name)) {
                        imageItem.id = hashMap.get(imageItem.name).intValue();
                    } else {
                        imageItem.id = -2;
                    }
                    // User keys take their path from the "user" folder and are dropped if that
                    // file is gone. Other keys are dropped unless the assets supplied a rank.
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

    private static void addOrderEntries() {
        HashSet<String> existingNames = null;
        HashSet<String> orderNames;
        File file = new File(AppUtils.getAppDataPath() + "order");
        if (!file.exists()) {
            file.mkdir();
        }
        // orderNames is read only in MODE_ORDER, where it is always assigned. existingNames is
        // only needed for hiding in figure mode.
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
                    String str = list[i];
                    if (mode == MODE_FIGURE && isHidden(str.replace("z_fig_", "")) && (existingNames == null || existingNames.isEmpty() || !existingNames.contains(str.replace("z_fig_", ""))))
                    {
                        Log.i("hogehoge", "continue:name:" + str);
                    } else if (str.contains(".svg")) {
                        ImageItem imageItem = new ImageItem();
                        imageItem.name = str.replace(".svg", "");
                        imageItem.path = "";
                        imageItem.id = -3;
                        // In MODE_ORDER an asset is listed only when order/<name>.txt exists or
                        // the store has its name.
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

    private static void addUserFiles() {
        File file = new File(AppUtils.getAppDataPath() + "user");
        if (!file.exists()) {
            file.mkdir();
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                // In MODE_ORDER a user file is listed only when fig/<key>.png exists.
                if (listFiles[i].isFile() && listFiles[i].getName().contains("_colBN33")) {
                    ImageItem imageItem = new ImageItem();
                    imageItem.name = "099_user__100_" + listFiles[i].getName();
                    imageItem.path = listFiles[i].getAbsolutePath();
                    imageItem.id = -2;
                    if (mode != MODE_ORDER || new File(AppUtils.getAppDataPath() + "fig/" + imageItem.name + ".png").exists()) {
                        entries.add(imageItem);
                    }
                }
            }
        }
    }

    /**
     * An index past the end triggers a rebuild. If it is still past the end, get() throws
     * IndexOutOfBoundsException. The label drops everything up to the first '_': "099_user" gives
     * "user", and "dog01" has none, so it is returned whole.
     */
    public static String getGroupName(int i) {
        if (groupNames == null || groupNames.size() <= i) {
            init(null);
        }
        String str = (String) groupNames.get(i);
        return str.substring(str.indexOf('_') + 1);
    }

    public static int getPageCount() {
        return groupNames.size();
    }

    /**
     * str is a label from getGroupName. An unknown label leaves str2 empty and matches only keys
     * whose group part is empty. Returned items are copies with the prefix dropped:
     * "z_fig_dog01__a" becomes "dog01__a". Rank -2 items are kept only when their file exists.
     */
    public static List<ImageItem> loadImages(String str) {
        String str2 = "";
        for (int i = 0; i < groupNames.size(); i++) {
            if (getGroupName(i).equals(str)) {
                str2 = groupNames.get(i);
                break;
            }
        }
        List<ImageItem> arrayList = new ArrayList<>();
        for (int i2 = 0; i2 < entries.size(); i2++) {
            String[] split = ((ImageItem) entries.get(i2)).name.replace("z_fig_", "").split("__");
            if (split[0].equals(str2)) {
                String str3 = ((ImageItem) entries.get(i2)).name.split("__")[1];
                ImageItem imageItem = new ImageItem();
                imageItem.id = ((ImageItem) entries.get(i2)).id;
                imageItem.name = str2 + "__" + str3;
                imageItem.path = ((ImageItem) entries.get(i2)).path;
                if (imageItem.id != -2 || new File(imageItem.path).exists()) {
                    arrayList.add(imageItem);
                }
            }
        }
        return arrayList;
    }

    /**
     * The table is filled on the first call with a context. Unknown labels come back unchanged.
     */
    public static String getPageTitle(Context context, String str) {
        if (context == null) {
            return str;
        }
        if (localizedLabels.isEmpty()) {
            localizedLabels.put("dog01", context.getString(R.string.tab_dog01));
            localizedLabels.put("dog02", context.getString(R.string.tab_dog02));
            localizedLabels.put("user", context.getString(R.string.tab_user));
            if (localizedLabels.containsKey(str)) {
                return (String) localizedLabels.get(str);
            }
            return str;
        } else if (localizedLabels.containsKey(str)) {
            return (String) localizedLabels.get(str);
        } else {
            return str;
        }
    }

    /**
     * The loaded name lists are kept, so init() does not read them again. After this, only
     * getGroupName rebuilds on its own; the other getters need init() first.
     */
    public static void reset() {
        groupNames = null;
        entries = null;
        localizedLabels = new HashMap();
        unusedLabels = new HashMap();
    }

    public static String getLabel(Context context, String str) {
        return "";
    }
}
