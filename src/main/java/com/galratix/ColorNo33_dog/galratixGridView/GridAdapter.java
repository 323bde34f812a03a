/*
 * Feeds a RecyclerView grid of figure thumbnails that sits below two spacer rows sized to fit a
 * header view and a bottom view. Binding a cell wires click callbacks with positions shifted past
 * the spacers, picks a background by completion, makes the cell square to the widest cell width
 * seen, and starts a BitmapLoadTask. The task decodes the figure from a resource, a file, an asset
 * PNG or a rendered SVG, caches rendered PNGs, and returns it in color, in gray, or star-masked.
 * Each ImageView holds a TaskDrawable pointing at its current task, so results from superseded
 * tasks are dropped. The tasks share coloredNames, savedNames, showStars and the lazily built
 * starPixels mask.
 */
package com.galratix.ColorNo33_dog.galratixGridView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galratix.ColorNo33_dog.ColorPalette;
import com.galratix.ColorNo33_dog.R;
import com.galratix.ColorNo33_dog.galratixCameraFolder.BitmapStore;
import com.galratix.ColorNo33_dog.galratixColorByNumber.AssetImages;
import com.galratix.ColorNo33_dog.galratixColorByNumber.FigureCompletionStore;
import com.galratix.ColorNo33_dog.galratixColorByNumber.FigureImageUtil;
import com.galratix.ColorNo33_dog.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final int itemLayoutId;

    private Bitmap loadingBitmap = null;
    private BitmapDrawable loadingDrawable = null;

    /**
     * The caller's own list, with the two spacers inserted at its front by the constructor;
     * adapter positions index it directly.
     */
    private List<GridItem> items;
    /**
     * Names of completed figures; a name here gets the completed background and a full-color image
     * instead of a gray or star-masked one.
     */
    HashSet<String> coloredNames;
    /**
     * Names whose figure still has to be composed; each name is removed, and the list rewritten,
     * after its first composeFigure call in a task.
     */
    HashSet<String> savedNames;
    private final LayoutInflater inflater;
    private boolean svgMode = false;
    private boolean isPro = false;
    boolean showStars = false;


    /**
     * Empty hooks meant to be overridden; position is the list index minus 2, so 0 is the first
     * real figure.
     */
    public void onCellClick(View view, int position) {}
    public void onCellLongClick(View view, int position) {}

    /**
     * Mutates the caller's list. The context field must be set before loadStarSetting,
     * reloadColorSet and loadSavedSet, which all read it.
     */
    public GridAdapter(Context context, int itemLayoutId, List<GridItem> items) {
        svgMode = AssetImages.isSvgMode(context);
        isPro = AssetImages.isPro();

        GridItem headerSpace = new GridItem();
        headerSpace.resId = R.drawable.nothing;
        headerSpace.name = "header space";
        // The same GridItem instance is inserted twice; bindCell recognizes both by the name
        // "header space".
        items.add(0, headerSpace);
        items.add(0, headerSpace);

        this.context = context;
        loadStarSetting();
        this.itemLayoutId = itemLayoutId;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loading bitmap is the placeholder behind non-SVG loads, and its drawable fills the
        // spacer rows.
        loadingBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.comp_btn_loading);
        loadingDrawable = new BitmapDrawable(loadingBitmap);

        reloadColorSet();
        loadSavedSet();
    }

    private View headerView = null;
    private View bottomView = null;
    /**
     * The two views' heights are read each time a spacer is sized, so later height changes apply
     * on the next bind or layout.
     */
    public void setHeaderViews(View bottomView, View headerView) {
        this.bottomView = bottomView;
        this.headerView = headerView;
    }

    private void loadStarSetting() {
        showStars = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("flagColorStar", false);
    }

    @Override
    public int getItemViewType(int position) {
        if (position <= 1) return 0;    // the two header spaces

        return 1;
    }
    /**
     * Largest cell width seen so far, used as every cell's height so cells are square; while it is
     * 0, bindCell leaves sizing and loading to the layout listener.
     */
    private int maxCellSize = 0;
    /**
     * Black and white star mask built once by buildStarMask and shared by all load tasks.
     */
    private int[] starPixels = null;
    /**
     * Takes a position that excludes the spacers, so position 0 removes items[2]. The range change
     * rebinds the following cells so their click listeners capture their new positions.
     */
    public void removeItem(int position) {
        items.remove(position + 2);

        notifyItemRemoved(position + 2);
        notifyItemRangeChanged(position + 2, items.size());
    }

    /**
     * Re-reads the mode and the star setting before choosing which completion set to load; in
     * non-SVG mode the loaded set is written straight back through saveCompList.
     */
    public void reloadColorSet() {
        svgMode = AssetImages.isSvgMode(context);
        loadStarSetting();

        if (svgMode) {
            coloredNames = FigureCompletionStore.loadSvgCompleted();
        } else {
            coloredNames = FigureCompletionStore.loadCompleted();
            FigureCompletionStore.saveCompList(coloredNames);
        }
    }

    private void loadSavedSet() {
        savedNames = FigureImageUtil.loadRestoreList(context);
    }
    /**
     * Both view types use the same layout; spacers differ only in how bindCell sizes and fills
     * them.
     */
    public CellViewHolder inflateHolder(ViewGroup parent, int viewType) {                      // viewType = 0 for header spaces, 1 for cells
        View view = inflater.inflate(itemLayoutId, parent, false);
        this.parent = parent;
        return new CellViewHolder(view);
    }
    private View parent;

    /**
     * A spacer row gets the loading drawable and a height of header plus bottom view, while a
     * figure row gets a square height and an image load. Both happen right away when maxCellSize
     * is known, and again once the view has been laid out.
     */
    public void bindCell(final CellViewHolder holder, final int position) {
        if (items.size() <= position) return;                       // the list may have shrunk meanwhile

        // The listeners capture position at bind time, which is why removeItem must trigger a
        // rebind of later rows.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridAdapter.this.onCellClick(v, position - 2);            // Subtract the header spaces
            }
        });
        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                GridAdapter.this.onCellLongClick(v, position - 2);            // Subtract the header spaces
                return true;
            }
        });
        // The listener removes itself first, so it fires once per bind; it covers a first bind
        // where the image width is still 0.
        holder.image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    holder.image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The list may have shrunk between bind and layout.
                if (items.size() <= position)  return;
                GridItem item = items.get(position);
                if(item.name.equals("header space")) {
                    int totalH = 0;
                    if (headerView != null) totalH = totalH + headerView.getHeight();
                    if (bottomView != null) totalH = totalH + bottomView.getHeight();
                    // Subtracting the image's margins makes spacer plus margins equal both views:
                    // a 300 px header, a 120 px bottom and margins of 8 and 8 give a height of
                    // 404. The cast needs the cell layout to place the image in a RelativeLayout.
                    totalH = totalH - ((RelativeLayout.LayoutParams)holder.image.getLayoutParams()).topMargin - ((RelativeLayout.LayoutParams)holder.image.getLayoutParams()).bottomMargin;
                    holder.image.getLayoutParams().height = totalH;
                    holder.image.setImageDrawable(loadingDrawable);
                } else {
                    maxCellSize = Math.max(maxCellSize, holder.image.getWidth());
                    holder.image.getLayoutParams().height = maxCellSize;
                    loadImage(context, item, holder.image, loadingBitmap);
                }

            }
        });

        // The new and highlighted flags are updated only for figures not in coloredNames.
        if (!coloredNames.contains(items.get(position).name)) {
            holder.image.selected = ColorPalette.isNew(items.get(position).name);
            holder.image.highlighted = ColorPalette.isHighlighted(items.get(position).name);
        }
        holder.image.label = ColorPalette.getLabel(context, items.get(position).name);
        maxCellSize = Math.max(maxCellSize, holder.image.getWidth());

        if (items.size() > position) {
            final GridItem item = items.get(position);
            // add the background
            if (coloredNames.contains(item.name)) holder.image.setBackgroundResource(R.drawable.comp_btn_grid_cell_comp);
            else holder.image.setBackgroundResource(R.drawable.comp_btn_grid_cell);
        }

            // When maxCellSize is already known, the image may be loaded both here and in the
            // layout listener. The later loadImage replaces the TaskDrawable, so the earlier task
            // finds itself superseded and its result is ignored.
            if (maxCellSize != 0) {
                GridItem item = items.get(position);
                if(item.name.equals("header space")) {
                    int totalH = 0;
                    if (headerView != null) totalH = totalH + headerView.getHeight();
                    if (bottomView != null) totalH = totalH + bottomView.getHeight();
                    totalH = totalH - ((RelativeLayout.LayoutParams)holder.image.getLayoutParams()).topMargin - ((RelativeLayout.LayoutParams)holder.image.getLayoutParams()).bottomMargin;
                    holder.image.getLayoutParams().height = totalH;
                    holder.image.setImageDrawable(loadingDrawable);
                } else {
                    holder.image.getLayoutParams().height = maxCellSize;
                    loadImage(context, item, holder.image, loadingBitmap);
                }
                // The tag holds the adapter position, spacers included.
                holder.image.setTag(R.integer.list_pos_key, position);
            }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCell((CellViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * In SVG mode a cached PNG is shown at once. For a completed figure whose PNG exists the load
     * stops there. Otherwise the PNG stays up while the task produces the gray or star version.
     * Non-SVG figures, and SVG figures with no PNG, show loadingBitmap until the task finishes.
     */
    private void loadImage(Context context, GridItem item, ImageView imageView, Bitmap loadingBitmap) {
        boolean isColored = false;
        if (svgMode) {
            Bitmap fallbackBitmap = null;
            if (coloredNames != null && coloredNames.contains(item.name)) {
                fallbackBitmap = AssetImages.loadFigurePng(item.name + ".png", this.context);
            }
            if (fallbackBitmap != null) isColored = true;
            else fallbackBitmap = AssetImages.loadFigurePng(item.name + ".png", this.context);
            if (fallbackBitmap != null) {
                // Wrapping the shown bitmap in a TaskDrawable marks this task as the view's
                // current one, even when the task is never executed.
                BitmapLoadTask task = new BitmapLoadTask(imageView);
                imageView.setImageDrawable(new TaskDrawable(context.getResources(), fallbackBitmap, task));
                if (isColored) return;
                task.execute(item);
                return;
            }
        }
        BitmapLoadTask task = new BitmapLoadTask(imageView);
        imageView.setImageDrawable(new TaskDrawable(context.getResources(), loadingBitmap, task));
        task.execute(item);
    }

/**
 * Holds the grid cell's image view, found under R.id.image; bindCell sets its flags, label, size
 * and drawable.
 */
public static class CellViewHolder extends RecyclerView.ViewHolder {
    public ImageView2 image;

    public CellViewHolder(View view) {
        super(view);
        image = view.findViewById(R.id.image);
    }
}



    /**
     * The view is held weakly, so a pending task does not keep a discarded view alive.
     */
    private class BitmapLoadTask extends AsyncTask<GridItem, Void, Bitmap> {
        private final WeakReference<ImageView> viewRef;

        public BitmapLoadTask(ImageView imageView) {
            viewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(GridItem... params) {
            return decodeCell(params);
        }

        /**
         * Runs on the background thread. It returns null early if the view is gone or now shows
         * another task's drawable, so the superseded work is skipped.
         */
        protected Bitmap decodeCell(GridItem... params) {
            if (viewRef == null) {
                return null;
            }
            ImageView imageView = viewRef.get();
            if (imageView == null) {
                return null;
            }
            if (this != getLoadTask(imageView)) {
                return null;
            }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Bitmap bm = null;
                // SVG mode prefers the cached PNG, returning it in color for completed or saved
                // figures and masked or gray otherwise. With no PNG the SVG is rendered at 240 and
                // falls through to the caching and coloring below.
                if (svgMode) {
                    Bitmap fallbackBitmap = AssetImages.loadFigurePng(params[0].name + ".png", context);

                    if (fallbackBitmap != null) {
                        if (coloredNames.contains(params[0].name) || AssetImages.isSaved(params[0].name)) {                        // a saved image
                            return fallbackBitmap;
                        } else if (showStars == true) {
                            if (starPixels == null) buildStarMask();
                            return applyStarMask(fallbackBitmap, starPixels);
                        }
                        else return toGrayscale(fallbackBitmap);
                    }
                    else {
                        boolean colored = coloredNames.contains(params[0].name);
                        bm = AssetImages.renderSvg(params[0].name + ".svg", context, true, 240, svgMode, colored);
                    }

                } else {
                    // Negative ids are not resources: -1 decodes the file at path as a stream, -2
                    // loads it through BitmapStore, and -4 takes the asset PNG or renders the SVG.
                    // Any other value is decoded as a drawable without density scaling.
                    if (params[0].resId.intValue() != -1
                            && params[0].resId.intValue() != -2 && params[0].resId.intValue() != -4)
                        bm = BitmapFactory.decodeResource(context.getResources(), params[0].resId.intValue(), options);
                    if (bm == null) {
                        File imgFile = new File(params[0].path);
                        // A failed decode is swallowed and leaves bm null, so the task returns
                        // null and the placeholder stays.
                        if (imgFile.exists() && params[0].resId.intValue() != -4) {
                            try {
                                if (params[0].resId.intValue() == -1) {
                                    try (FileInputStream in = new FileInputStream(imgFile)) {
                                        bm = BitmapFactory.decodeStream(in);
                                    }
                                } else if (params[0].resId.intValue() == -2)
                                    bm = BitmapStore.load(imgFile.getAbsolutePath());
                            } catch (Exception e) { }
                        } else {
                            // This branch is also reached for -1 and -2 when the file is missing;
                            // only -4 loads anything, so the others end with bm null.
                            if (params[0].resId.intValue() == -4) {
                                bm = AssetImages.loadOriginalPng(params[0].name + ".png", context);
                                if (bm == null) {
                                    bm = AssetImages.renderSvg(params[0].name + ".svg", context, false, 240, svgMode, true);
                                    // The rendered original is cached as a PNG so later loads find
                                    // it without rendering again. The file is written only once. A
                                    // failed render or write removes the partial file, so a later
                                    // load writes it again.
                                    File fig_dir = new File(context.getFilesDir().getPath() + "/svg2PngOrg");
                                    if (!fig_dir.exists()) fig_dir.mkdir();
                                    File file = new File(fig_dir, params[0].name + ".png");
                                    if (!file.exists()) {
                                        try (OutputStream fOut = new FileOutputStream(file)) {
                                            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                            fOut.flush();
                                        } catch (Exception e) { file.delete(); }
                                    }
                                }
                            }
                        }
                    }
                }

                // The mask is built before any branch below that can use it.
                if (starPixels == null)     buildStarMask();
                if (bm == null)      return null;

                // renderFigure runs on every non-SVG load that got a bitmap, before the color
                // decision.
                boolean isColored = coloredNames != null && coloredNames.contains(params[0].name);
                if (!svgMode) {
                    FigureImageUtil.renderFigure(params[0].resId.intValue(), params[0].name, params[0].path, context, true, isColored);
                }
                if (svgMode) {
                    // Save the rendered bitmap as png
                    File fig_dir = new File(context.getFilesDir().getPath() + "/svg_fig");
                    if (!fig_dir.exists()) fig_dir.mkdir();
                    File file = new File(fig_dir, params[0].name + ".png");
                    if (!file.exists()) {
                        try (OutputStream fOut = new FileOutputStream(file)) {
                            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            fOut.flush();
                        } catch (Exception e) { file.delete(); }
                    }

                    if (coloredNames.contains(params[0].name) || AssetImages.isSaved(params[0].name)) {                        // a saved image
                        return bm;
                    } else if (showStars == true) {
                        return applyStarMask(bm, starPixels);
                    }
                    else {
                        return toGrayscale(bm);
                    }
                } else {                                                        // not svgMode
                    if (coloredNames.contains(params[0].name)) {            // a saved image
                        return bm;
                    } else {
                        // Composing happens once per name, because the name is dropped from
                        // savedNames and the shortened list is persisted right after.
                        if (savedNames != null && savedNames.contains(params[0].name)) {
                            FigureImageUtil.composeFigure(params[0].resId.intValue(), params[0].name, params[0].path, context);
                            savedNames.remove(params[0].name);
                            FigureImageUtil.writeRestoreList(new ArrayList<>(savedNames), context);
                        }
                          // An existing progress PNG under the app data fig directory is drawn
                          // over the grayscale base; in that case the star mask is not applied.
                          File fig_dir = new File(AppUtils.getAppDataPath() + "fig");
                        File file = new File(fig_dir, params[0].name + ".png");
                        if (file.exists()) {
                            return overlayFigure(toGrayscale(bm), params[0].name + ".png");
                        } else if (showStars == true) {
                            return applyStarMask(bm, starPixels);
                        } else {
                            return toGrayscale(bm);
                        }
                    }
                }
        }

        /**
         * Decodes the star drawable unscaled and thresholds it. A pixel becomes white only if all
         * of red, green and blue exceed 200, so (255, 255, 201) turns white and (255, 210, 200)
         * turns black. applyStarMask reads the result as a square.
         */
        public void buildStarMask() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bmStar = BitmapFactory.decodeResource(context.getResources(), R.drawable.star120, options);
            int bmsw = bmStar.getWidth();
            int bmsh = bmStar.getHeight();
            starPixels = new int[bmsw * bmsh];
            bmStar.getPixels(starPixels, 0, bmsw, 0, 0, bmsw, bmsh);
            int white = Color.WHITE;
            int black = Color.BLACK;
            int h;
            int v;
            int colMax = bmsw;
            int rowMax = bmsh;
            for (v = 0; v < rowMax; v++) {
                for (h = 0; h < colMax; h++) {
                    if (((starPixels[v * colMax + h] >> 16 & 0xFF) <= 200) || ((starPixels[v * colMax + h] >> 8 & 0xFF) <= 200) || ((starPixels[v * colMax + h] & 0xFF) <= 200)) {
                        starPixels[v * colMax + h] = black;
                    } else {
                        starPixels[v * colMax + h] = white;
                    }
                }
            }
            if (bmStar != null)
                bmStar.recycle();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }
        /**
         * Runs on the UI thread. A null result leaves the placeholder in place, and a task that is
         * no longer the view's current one sets nothing.
         */
        protected void showBitmap(Bitmap result) {
            if (viewRef == null) {
                return;
            }
            if (result != null) {
                ImageView imageView = viewRef.get();
                if (imageView == null) return;
                if (this == getLoadTask(imageView)) {
                    if (imageView != null) {
                        imageView.setImageBitmap(result);
                    }
                }
            }
        }
    }


    /**
     * The placeholder drawable that links an ImageView to the task loading it, held weakly so the
     * drawable does not keep a finished task alive.
     */
    private class TaskDrawable extends BitmapDrawable {
        private final WeakReference<BitmapLoadTask> taskRef;
        public TaskDrawable(Resources res, Bitmap bmp, BitmapLoadTask task) {
            super(res, bmp);
            taskRef = new WeakReference<BitmapLoadTask>(task);
        }
        public BitmapLoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Returns null once the view shows a plain bitmap from setImageBitmap or a spacer drawable, so
     * a task checking against such a view treats itself as superseded.
     */
    private BitmapLoadTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof TaskDrawable) {
                TaskDrawable loadedDrawable = (TaskDrawable)drawable;
                return loadedDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Grays out the pixels that fall on white mask cells and keeps the others in color. The square
     * mask is stretched over the image's width and height. Images under 200 px wide are grayed out
     * completely. The input bitmap is recycled, so callers must not reuse it.
     */
    public static Bitmap applyStarMask(Bitmap input, int[] starPixels) {
        if (input == null) return null;
        int w = input.getWidth();
        int h = input.getHeight();
        // A 120 by 120 mask has 14400 entries, which gives a side of 120.
        int maskSide = (int) Math.sqrt(starPixels.length);
        int maskX;
        int maskY;
        int[] pixels = new int[w];        // reduce from w x h to w x 1
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // apply star mask
        boolean ok = true;
        if (w < 200) {
            ok = false;
        }
        int gray;
        int luminance;
        for (int v = 0; v < h; v++) {
            try {

                input.getPixels(pixels, 0, w, 0, v, w, 1);
                // The row index is scaled by the height, as the column index is by the width, so
                // every row of the image maps to a row of the mask.
                maskY = v * maskSide / h;
                for (int x = 0; x < w; x++) {
                    // With w = 480 and a side of 120, column 479 maps to mask column 119, so the
                    // whole mask spans the image.
                    maskX = x * maskSide / w;
                    if (!ok || (starPixels[maskX + maskY * maskSide] == Color.WHITE)) {
                        // Weighted luminance is lightened 40 % toward white. Pure red gives 76,
                        // then 76 + 179 * 0.4 = 147.6, which truncates to 147; alpha is kept.
                        luminance = (int) ((pixels[x] >> 16 & 0xFF) * 0.3 + (pixels[x] >> 8 & 0xFF) * 0.59 + (pixels[x] & 0xFF) * 0.11);
                        gray = (int) (luminance + (255 - luminance) * (0.39999998f));
                        pixels[x] = Color.argb(Color.alpha(pixels[x]), gray, gray, gray);
                    }
                }
                output.setPixels(pixels, 0, w, 0, v, w, 1);
            } catch (Exception ex) {        // can't make new bitmap
                break;
            }
        }
        // release the source bitmap
        if (input != null)
            input.recycle();

        return output;
    }

    /**
     * Applies the same lightened gray as applyStarMask to every pixel, keeping alpha. Unlike
     * applyStarMask it does not recycle the input, and a null input returns null.
     */
    public static Bitmap toGrayscale(Bitmap input) {
        int w;
        int h;
        int v;
        if (input == null) return null;
        w = input.getWidth();
        h = input.getHeight();
        int[] pixels = new int[w];        // reduce from w x h to w x 1
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int gray;
        int luminance;
        for (v = 0; v < h; v++) {
            try {
                input.getPixels(pixels, 0, w, 0, v, w, 1);
                for (int x = 0; x < w; x++) {
                    luminance = (int) ((pixels[x] >> 16 & 0xFF) * 0.3 + (pixels[x] >> 8 & 0xFF) * 0.59 + (pixels[x] & 0xFF) * 0.11);
                    gray = (int) (luminance + (255 - luminance) * (0.39999998f));
                    pixels[x] = Color.argb(Color.alpha(pixels[x]), gray, gray, gray);
                }
                output.setPixels(pixels, 0, w, 0, v, w, 1);
            } catch (Exception ex) {        // can't make new bitmap
                break;
            }
        }
        return output;
    }

    /**
     * Returns currentBm unchanged when the PNG under the app data fig directory is missing or
     * fails to decode. Otherwise it returns a new bitmap and leaves currentBm unrecycled. The
     * overlay is rescaled to currentBm's size only when the widths differ.
     */
    public static Bitmap overlayFigure(Bitmap currentBm, String fileName) {
        File fig_dir = new File(AppUtils.getAppDataPath() + "fig");
        File file = new File(fig_dir, fileName);
        if (!file.exists()) return currentBm;
        Bitmap figBm = null;
        try (FileInputStream in = new FileInputStream(file)) {
            figBm = BitmapFactory.decodeStream(in);
        } catch (Exception e) { }
        if (figBm != null) {
            if (currentBm.getWidth() != figBm.getWidth())
                figBm = Bitmap.createScaledBitmap(figBm, currentBm.getWidth(), currentBm.getHeight(), true);
            currentBm = GridAdapter.overlayBitmap(currentBm, figBm, 0, 0);
            // The overlay can be recycled here because overlayBitmap has already drawn it into a
            // new bitmap.
            figBm.recycle();
        }
        return currentBm;
    }

    /**
     * Returns a new bitmap using base's config, with overlay drawn at (x, y) on top of base; neither
     * input is recycled.
     */
    private static Bitmap overlayBitmap(Bitmap base, Bitmap overlay, int x, int y) {
        int w = base.getWidth();
        int h = base.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, base.getConfig());
        Canvas canvas = new Canvas(output);
        // The base is drawn first at the origin, so the overlay's opaque pixels cover it.
        canvas.drawBitmap(base, new Matrix(), null);
        canvas.drawBitmap(overlay, x, y, null);
        return output;
    }
}
