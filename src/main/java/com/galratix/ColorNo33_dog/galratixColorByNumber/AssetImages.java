package com.galratix.ColorNo33_dog.galratixColorByNumber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.galratix.ColorNo33_dog.util.AppUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * A figure of assets/svg ("dog01__001.svg" is svg/z_fig_dog01__001.svg) as a colour-by-number page.
 * Each filled shape of the SVG is one region, numbered in document order, so an index names the
 * same shape at every size. The progress file order/&lt;name&gt;.txt in the app data folder lists
 * the filled regions in the order they were filled. The static side holds the panel (SVG) mode flag
 * and the bitmap loaders of the grid.
 */
public class AssetImages {

    /**
     * Never a region index while the SVG has fewer than 0xFFFFFF shapes, since index colours run
     * from 1 up to the shape count.
     */
    private static final int NONE = 0xFFFFFF;
    /**
     * The spaces make the lookup match whole names only, so "line" is not found inside "polyline".
     */
    private static final String SHAPES = " rect circle ellipse polygon polyline path ";

    public int canvasSize;
    public Bitmap bitmap;           // the page as shown: line art, filled regions, highlight
    public int[] pixelIndex;        // region of each pixel (x + y * canvasSize), or NONE
    public boolean[] filled;
    public boolean[] skipped;       // too small for a number: filled along with a neighbour
    public int[] pixelColor;        // fill colour of each region
    public HashMap<Integer, Integer> colorToIndex;
    public float[] positions;       // per region: label x, baseline y and text size, in view units
    public HashMap<Integer, ArrayList<Integer>> neighbors;
    public ArrayList<Integer> colors;
    public ArrayList<Boolean> darkText;
    public ArrayList<Integer> totals;
    public ArrayList<Integer> doneCounts;
    public ArrayList<Integer> fillOrder; // filled regions in the order they were filled

    // The video of the filling, set by loadSvg(String, int)
    public Bitmap lineArt;          // the page before filling
    public int[][] colorMap;        // final colour of each pixel, [x][y]
    public Bitmap colorArt;         // the page filled
    /**
     * Decodes as x = v / 10000 and y = v % 10000, so the size must stay under 10000. (12, 345) is
     * 120345.
     */
    public int[] paintCoords;       // pixels in paint order, x * 10000 + y
    public ArrayList<Integer> keyframes; // frame thinning triples (cycle, start, stop): none

    private Context context;
    private float ratio;
    private int[] region;           // region of each pixel; NONE on line art and ground
    private int[] art;              // the SVG as drawn, transparent ground
    private int[] area;
    private int[] bounds;           // per region: left, top, right, bottom (exclusive)
    private int highlighted = -1;

    public AssetImages(Context context, int canvasSize, float ratio) {
        this.context = context;
        this.canvasSize = canvasSize;
        this.ratio = ratio;
    }

    // The page at canvasSize in its saved state, with its regions, labels and palette.
    public void loadSvg(String svgFile) {
        // On a failed build no field is set, so the page keeps whatever it had before.
        if (!build(svgFile)) return;
        int n = pixelColor.length;
        int size = canvasSize;

        // A region too small for a number is filled with the nearest region; one with no
        // region near it keeps its number.
        skipped = new boolean[n];
        neighbors = new HashMap<>();
        for (int r = 0; r < n; r++) {
            // The threshold for size 1000 is 500 pixels. A region with no pixels stays skipped and
            // gets no parent, label or palette entry.
            skipped[r] = area[r] < size * size / 2000;
        }
        for (int r = 0; r < n; r++) {
            if (!skipped[r] || area[r] == 0) continue;
            int parent = nearestRegion(r);
            if (parent < 0) {
                skipped[r] = false;
            } else {
                if (!neighbors.containsKey(parent)) neighbors.put(parent, new ArrayList<Integer>());
                neighbors.get(parent).add(r);
            }
        }

        // The label sits on the pixel farthest from the region's edge.
        int[] depth = new int[size * size];
        for (int p = 0; p < depth.length; p++) {
            int r = region[p];
            if (r == NONE) continue;
            int up = p >= size && region[p - size] == r ? depth[p - size] : 0;
            int left = p % size > 0 && region[p - 1] == r ? depth[p - 1] : 0;
            depth[p] = Math.min(up, left) + 1;
        }
        int[] deepest = new int[n];
        for (int p = depth.length - 1; p >= 0; p--) {
            int r = region[p];
            if (r == NONE) continue;
            int down = p + size < depth.length && region[p + size] == r ? depth[p + size] : 0;
            int right = p % size < size - 1 && region[p + 1] == r ? depth[p + 1] : 0;
            depth[p] = Math.min(depth[p], Math.min(down, right) + 1);
            // deepest[r] starts at pixel 0, which the region check replaces when it belongs
            // elsewhere. On a tie the pixel met first, the last in row order, stays.
            if (depth[deepest[r]] < depth[p] || region[deepest[r]] != r) deepest[r] = p;
        }
        positions = new float[n * 3];
        for (int r = 0; r < n; r++) {
            if (area[r] == 0) continue;
            // Text is 1.2 times the depth, capped at an eighth of the page. Depth 10 gives 12; on
            // an 800-pixel page the cap is 100.
            float textSize = Math.min(depth[deepest[r]] * 1.2f, size / 8f);
            positions[r * 3] = (deepest[r] % size + 0.5f) * ratio;
            // The baseline drops by 0.35 of the text size so the digits sit centred on the deepest
            // pixel.
            positions[r * 3 + 1] = (deepest[r] / size + 0.5f + textSize * 0.35f) * ratio;
            positions[r * 3 + 2] = textSize * ratio;
        }

        colors = new ArrayList<>();
        darkText = new ArrayList<>();
        colorToIndex = new HashMap<>();
        for (int r = 0; r < n; r++) {
            int c = pixelColor[r];
            // Only colours of counted regions get an index. Look up colorToIndex only after
            // checking skipped, because a colour used only by skipped regions has no key.
            if (skipped[r] || colorToIndex.containsKey(c)) continue;
            colorToIndex.put(c, colors.size());
            colors.add(c);
            // True for colours whose luminance is under 128 of 255.
            darkText.add(luminance(c) < 128);
        }

        filled = new boolean[n];
        // The progress file is keyed by the figure name without ".svg".
        fillOrder = loadOrder(svgFile.replace(".svg", ""), n);
        for (int r : fillOrder) {
            filled[r] = true;
        }
        bitmap = drawPage(false);
    }

    // The video fields at size, from the fill order. Leaves the page as it is.
    public void loadSvg(String svgFile, int size) {
        // A separate page at the video size and ratio 1, so this page's fields, bitmap and
        // highlight are left untouched.
        AssetImages page = new AssetImages(context, size, 1f);
        if (!page.build(svgFile)) return;
        int n = page.pixelColor.length;
        // The live order is used when this page is loaded, so fills not yet saved are included.
        List<Integer> order = fillOrder != null ? fillOrder : loadOrder(svgFile.replace(".svg", ""), n);
        page.filled = new boolean[n];
        // The new page's highlighted stays -1, so pageColor never reads its colorToIndex or
        // skipped, which are unset here.
        lineArt = page.drawPage(false);
        int[] pixels = page.pagePixels(true);
        colorArt = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        colorArt.setPixels(pixels, 0, size, 0, 0, size, size);
        // The pixels are row-major; colorMap is indexed [x][y].
        colorMap = new int[size][size];
        for (int p = 0; p < pixels.length; p++) {
            colorMap[p % size][p / size] = pixels[p];
        }
        int count = 0;
        // The sum of the areas sizes paintCoords exactly for the regions in the order.
        for (int r : order) {
            count += page.area[r];
        }
        paintCoords = new int[count];
        count = 0;
        for (int r : order) {
            // Each region is scanned over its bounding box row by row, so it paints top to bottom.
            for (int y = page.bounds[r * 4 + 1]; y < page.bounds[r * 4 + 3]; y++) {
                for (int x = page.bounds[r * 4]; x < page.bounds[r * 4 + 2]; x++) {
                    if (page.region[x + y * size] == r) paintCoords[count++] = x * 10000 + y;
                }
            }
        }
        keyframes = new ArrayList<>();
    }

    // Counts per colour and the region map, which marks the page ready to fill.
    public void computeCounts() {
        totals = new ArrayList<>();
        doneCounts = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++) {
            totals.add(0);
            doneCounts.add(0);
        }
        for (int r = 0; r < pixelColor.length; r++) {
            if (skipped[r]) continue;
            int c = colorToIndex.get(pixelColor[r]);
            totals.set(c, totals.get(c) + 1);
            if (filled[r]) doneCounts.set(c, doneCounts.get(c) + 1);
        }
        // pixelIndex is the same array as region, not a copy.
        pixelIndex = region;
    }

    // Stripes the unfilled regions of that palette colour; -1 removes the stripes.
    public void highlightColor(int paletteIndex) {
        // Regions of both the old and the new colour are repainted, so the old stripes disappear.
        // highlighted must be set first, because pageColor reads it.
        int last = highlighted;
        highlighted = paletteIndex;
        for (int r = 0; r < pixelColor.length; r++) {
            if (filled[r] || skipped[r]) continue;
            int c = colorToIndex.get(pixelColor[r]);
            if (c == last || c == paletteIndex) paintRegion(r);
        }
    }

    public void fillRegion(int index) {
        // filled must be set before paintRegion, which reads it. A skipped region is filled but
        // never counted in doneCounts.
        filled[index] = true;
        paintRegion(index);
        if (!skipped[index]) {
            int c = colorToIndex.get(pixelColor[index]);
            doneCounts.set(c, doneCounts.get(c) + 1);
        }
        fillOrder.add(index);
    }

    public static int countProgressLines(String name) {
        return readLines(progressPath(name)).size();
    }

    public void saveProgress(String fileName) {
        StringBuilder sb = new StringBuilder();
        // One region index per line, the format loadOrder reads back.
        for (int r : fillOrder) {
            sb.append(r).append("\n");
        }
        try {
            // Here the name carries its ".txt", unlike progressPath(name).
            File file = new File(AppUtils.getAppDataPath() + "order/" + fileName);
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            out.write(sb.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The grid's thumbnail of the page as it stands.
    public void exportSvg(String svgFile, Context context, int size) {
        // This is the file that loadFigurePng reads and removeImage deletes.
        savePng(Bitmap.createScaledBitmap(bitmap, size, size, true),
                new File(context.getFilesDir(), "svg_fig/" + svgFile.replace(".svg", ".png")));
    }

    // share/<name>_<size>.png in the app data folder.
    public void exportPng(String svgFile, int size) {
        savePng(Bitmap.createScaledBitmap(bitmap, size, size, true),
                new File(AppUtils.getAppDataPath() + "share/" + svgFile.replace(".svg", "_" + size + ".png")));
    }

    public void saveCompleted(String svgFile, Context context) {
        saveProgress(svgFile.replace(".svg", ".txt"));
        exportSvg(svgFile, context, 240);
    }

    public void resetProgress() {
        filled = new boolean[pixelColor.length];
        fillOrder.clear();
        // Repaints the existing bitmap in place; the highlighted colour is kept.
        bitmap.setPixels(pagePixels(false), 0, canvasSize, 0, 0, canvasSize, canvasSize);
        computeCounts();
    }

    public void release() {
        // Bitmaps are recycled before the references are cleared. After release the page cannot
        // draw until it is loaded again.
        for (Bitmap b : new Bitmap[]{bitmap, lineArt, colorArt}) {
            if (b != null) b.recycle();
        }
        bitmap = null;
        lineArt = null;
        colorArt = null;
        pixelIndex = null;
        region = null;
        art = null;
        colorMap = null;
        paintCoords = null;
    }

    /**
     * The figure at size x size, null if it is missing. Outside svgMode: the SVG as drawn, in flat
     * colours on a transparent ground (a pixel-mode source). In svgMode: the page, filled whole
     * when colored, else as far as its progress file goes.
     */
    public static Bitmap renderSvg(String svgFile, Context context, boolean thumbnail, int size, boolean svgMode, boolean colored) {
        AssetImages page = new AssetImages(context, size, 1f);
        if (!page.build(svgFile)) return null;
        // Pixel mode gets the drawing itself, with its transparent ground.
        if (!svgMode) {
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            b.setPixels(page.art, 0, size, 0, 0, size, size);
            return b;
        }
        page.filled = new boolean[page.pixelColor.length];
        // Only the saved progress counts here. colored paints every region regardless.
        for (int r : loadOrder(svgFile.replace(".svg", ""), page.filled.length)) {
            page.filled[r] = true;
        }
        return page.drawPage(colored);
    }

    // The grid's cache of rendered originals.
    public static Bitmap loadOriginalPng(String namePng, Context context) {
        return decodePng(new File(context.getFilesDir(), "svg2PngOrg/" + namePng));
    }

    // The grid's cache of panel-mode thumbnails.
    public static Bitmap loadFigurePng(String namePng, Context context) {
        return decodePng(new File(context.getFilesDir(), "svg_fig/" + namePng));
    }

    public static void removeFile(String nameTxt) {
        new File(AppUtils.getAppDataPath() + "order/" + nameTxt).delete();
    }

    public static void removeImage(String namePng, Context context) {
        new File(context.getFilesDir(), "svg_fig/" + namePng).delete();
    }

    public static long availableMemory(Context context) {
        Runtime runtime = Runtime.getRuntime();
        // The largest heap size minus the heap in use.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    // Panel (SVG) mode: the figures are the SVGs of assets/svg, coloured region by region.
    public static boolean isSvgMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("flagPanelMode", false);
    }

    public static void storePixelMode(Context context, boolean panelMode) {
        // true stores panel (SVG) mode. commit() writes synchronously, so the value is stored when
        // it returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("flagPanelMode", panelMode).commit();
    }

    public static boolean isPixelAvailable(Context context) {
        return true;
    }

    public static boolean isSimpleColorModeAvailable(String name, Context context) {
        return false;
    }

    // Pixel mode lists the drawables of FigureIds.FigureIdList.
    public static boolean useBundledFields() {
        return true;
    }

    public static boolean isExternalSvgMode() {
        return false;
    }

    public static boolean isPro() {
        return false;
    }

    public static boolean isSaved(String name) {
        return new File(progressPath(name)).exists();
    }

    public static boolean isSvgOnly(String name) {
        return false;
    }

    /**
     * Draws the SVG twice at canvasSize, aliased: as it is, and with each filled shape in its own
     * index colour and no stroke. A region is the part of its shape where the drawing shows the
     * shape's fill colour; strokes over it are line art.
     */
    private boolean build(String svgFile) {
        int[] index;
        int n = 0;
        try {
            InputStream in = context.getAssets().open("svg/z_fig_" + svgFile);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read() reports the end with -1.
            for (int len; (len = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, len);
            }
            in.close();
            String text = bytes.toString("UTF-8");
            art = render(text);

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
            NodeList nodes = doc.getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                String tag = e.getTagName();
                // A namespace prefix is dropped, so "svg:path" is checked as "path"; with no
                // colon, indexOf gives -1 and the whole name is checked.
                boolean shape = SHAPES.contains(" " + tag.substring(tag.indexOf(':') + 1) + " ")
                        && !"none".equals(e.getAttribute("fill"))
                        && !e.getAttribute("style").replace(" ", "").contains("fill:none");
                // The k-th shape in document order gets colour k, so the third is fill:#000003.
                // Strokes are removed so they cannot hide index colours, and every other element
                // draws nothing.
                e.setAttribute("style", shape ? String.format("fill:#%06x;stroke:none", ++n) : "fill:none;stroke:none");
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            index = render(out.toString());
        } catch (Exception e) {
            // Any failure, a missing asset included, leaves the fields unset.
            return false;
        }

        // A region's colour is the one most of its pixels show.
        pixelColor = new int[n];
        int[] votes = new int[n];
        for (int p = 0; p < index.length; p++) {
            // Only fully opaque pixels carry an index. Colour k is region k - 1, and colour 0 is
            // NONE.
            int r = (index[p] >>> 24) == 0xFF ? (index[p] & 0xFFFFFF) - 1 : -1;
            index[p] = 0 <= r && r < n ? r : NONE;
            if (r < 0 || n <= r) continue;
            // Majority vote: the candidate is replaced whenever its votes fall to zero. When one
            // colour covers more than half of the region, it is the one that remains.
            if (votes[r] == 0) pixelColor[r] = art[p];
            votes[r] += pixelColor[r] == art[p] ? 1 : -1;
        }
        region = index;
        area = new int[n];
        bounds = new int[n * 4];
        for (int r = 0; r < n; r++) {
            // Bounds start inverted, so the first pixel sets them. A region with no pixels keeps
            // left above right, which paintRegion skips.
            bounds[r * 4] = canvasSize;
            bounds[r * 4 + 1] = canvasSize;
        }
        for (int p = 0; p < region.length; p++) {
            int r = region[p];
            if (r == NONE) continue;
            // Where the drawing shows something other than the region's colour, such as a stroke
            // over it, the pixel is line art.
            if (art[p] != pixelColor[r]) {
                region[p] = NONE;
                continue;
            }
            int x = p % canvasSize, y = p / canvasSize;
            area[r]++;
            bounds[r * 4] = Math.min(bounds[r * 4], x);
            bounds[r * 4 + 1] = Math.min(bounds[r * 4 + 1], y);
            bounds[r * 4 + 2] = Math.max(bounds[r * 4 + 2], x + 1);
            bounds[r * 4 + 3] = Math.max(bounds[r * 4 + 3], y + 1);
        }
        return true;
    }

    private int[] render(String svgText) throws Exception {
        Bitmap b = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        // The renderer draws its shapes as paths, always anti-aliased. Edges must keep the fill
        // colours: blended pixels would be regions and colours of their own.
        Canvas canvas = new Canvas(b) {
            @Override
            public void drawPath(Path path, Paint paint) {
                // Without this, blended edge pixels would match no fill colour and fall out of
                // their regions.
                paint.setAntiAlias(false);
                super.drawPath(path, paint);
            }
        };
        SVG.getFromString(svgText).renderToCanvas(canvas, new RenderOptions().viewPort(0, 0, canvasSize, canvasSize));
        int[] pixels = new int[canvasSize * canvasSize];
        b.getPixels(pixels, 0, canvasSize, 0, 0, canvasSize, canvasSize);
        b.recycle();
        return pixels;
    }

    // The nearest counted region within a stroke's width or so, or -1.
    private int nearestRegion(int r) {
        int size = canvasSize;
        // Searches up to a fiftieth of the page (20 pixels at size 1000) in the four axis
        // directions, and returns the first region found at the smallest distance.
        for (int d = 1; d <= size / 50; d++) {
            for (int y = bounds[r * 4 + 1]; y < bounds[r * 4 + 3]; y++) {
                for (int x = bounds[r * 4]; x < bounds[r * 4 + 2]; x++) {
                    if (region[x + y * size] != r) continue;
                    int[] probes = {x - d, y, x + d, y, x, y - d, x, y + d};
                    for (int k = 0; k < probes.length; k += 2) {
                        if (probes[k] < 0 || size <= probes[k] || probes[k + 1] < 0 || size <= probes[k + 1]) continue;
                        int q = region[probes[k] + probes[k + 1] * size];
                        if (q != NONE && q != r && !skipped[q]) return q;
                    }
                }
            }
        }
        return -1;
    }

    // A filled region in its colour, an unfilled one in a light grey of it (striped when its colour
    // is highlighted), line art as drawn, the ground white.
    private int pageColor(int p, boolean all) {
        int r = region[p];
        // Transparent ground is shown white.
        if (r == NONE) return (art[p] >>> 24) == 0 ? Color.WHITE : art[p];
        if (all || filled[r]) return pixelColor[r];
        // A light grey: luminance L becomes 255 - (255 - L) / 3, so black gives 170 and white
        // stays 255.
        int v = 255 - (255 - luminance(pixelColor[r])) / 3;
        int stripe = Math.max(2, canvasSize / 90);
        if (highlighted >= 0 && !skipped[r] && colorToIndex.get(pixelColor[r]) == highlighted
                && (p % canvasSize + p / canvasSize) / stripe % 2 == 0) {
            v -= 60;
        }
        return Color.rgb(v, v, v);
    }

    private int[] pagePixels(boolean all) {
        int[] pixels = new int[region.length];
        for (int p = 0; p < pixels.length; p++) {
            pixels[p] = pageColor(p, all);
        }
        return pixels;
    }

    private Bitmap drawPage(boolean all) {
        Bitmap b = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        b.setPixels(pagePixels(all), 0, canvasSize, 0, 0, canvasSize, canvasSize);
        return b;
    }

    private void paintRegion(int r) {
        int left = bounds[r * 4], top = bounds[r * 4 + 1];
        int w = bounds[r * 4 + 2] - left, h = bounds[r * 4 + 3] - top;
        if (w <= 0 || h <= 0) return;
        int[] pixels = new int[w * h];
        // The whole bounding box is read back first, so pixels of other regions inside it are
        // written back unchanged.
        bitmap.getPixels(pixels, 0, w, left, top, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = left + x + (top + y) * canvasSize;
                if (region[p] == r) pixels[x + y * w] = pageColor(p, false);
            }
        }
        bitmap.setPixels(pixels, 0, w, left, top, w, h);
    }

    private static int luminance(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    private static String progressPath(String name) {
        return AppUtils.getAppDataPath() + "order/" + name + ".txt";
    }

    // The filled regions in fill order; a completed figure has them all.
    private static ArrayList<Integer> loadOrder(String name, int count) {
        ArrayList<Integer> order = new ArrayList<>();
        for (String line : readLines(progressPath(name))) {
            try {
                int r = Integer.parseInt(line);
                // Out-of-range, repeated and unparsable lines are dropped; the first occurrence
                // keeps its place.
                if (0 <= r && r < count && !order.contains(r)) order.add(r);
            } catch (NumberFormatException e) {
            }
        }
        // A name listed in comp/comp_svg.txt counts as completed: every missing region is appended
        // after the saved order.
        if (readLines(AppUtils.getAppDataPath() + "comp/comp_svg.txt").contains(name)) {
            for (int r = 0; r < count; r++) {
                if (!order.contains(r)) order.add(r);
            }
        }
        return order;
    }

    private static ArrayList<String> readLines(String path) {
        ArrayList<String> lines = new ArrayList<>();
        File file = new File(path);
        if (!file.exists()) return lines;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            for (String line; (line = reader.readLine()) != null; ) {
                // Lines are trimmed, and blank ones are dropped.
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    private static Bitmap decodePng(File file) {
        try {
            InputStream in = new FileInputStream(file);
            // An undecodable file gives null; a missing file throws and also gives null.
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    private static void savePng(Bitmap b, File file) {
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
