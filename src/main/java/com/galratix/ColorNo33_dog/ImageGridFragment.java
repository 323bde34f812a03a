/*
 * Shows one page of pictures as a two-column grid whose vertical scroll hides and shows the
 * activity's toolbar and tab strip, and offers a long-press menu to play, share, save, reset,
 * delete or make a video of each picture. newInstance stores the page number, onCreateView loads
 * that page's image list and saved scroll offset, and onStart rebuilds the grid, adapter and
 * scroll listener on every start. scrollOffset, lastScrollOffset, prevScrollOffset, toolbarOffset
 * and pendingScroll are shared by the scroll listener, the post-layout restore and
 * syncToolbarOnScroll, and clampScrollOffset keeps the offset at zero or below. onPause saves the
 * offset per group and mode and frees cached bitmaps and open popups. Several paths cast the host
 * activity to MainActivity and use its view pager, handler, progress dialog and rewarded-ad
 * manager.
 */
package com.galratix.ColorNo33_dog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galratix.ColorNo33_dog.ads.RewardedAdManager;
import com.galratix.ColorNo33_dog.explain.ExplainGuide;
import com.galratix.ColorNo33_dog.marker.MarkerFiles;
import com.galratix.ColorNo33_dog.galratixCameraFolder.BitmapStore;
import com.galratix.ColorNo33_dog.galratixColorByNumber.AssetImages;
import com.galratix.ColorNo33_dog.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.ColorNo33_dog.galratixColorByNumber.FigureCompletionStore;
import com.galratix.ColorNo33_dog.galratixColorByNumber.TagInfoHelper;
import com.galratix.ColorNo33_dog.galratixColorByNumber.Zoom_view;
import com.galratix.ColorNo33_dog.galratixGridView.GridAdapter;
import com.galratix.ColorNo33_dog.galratixGridView.GridItem;
import com.galratix.ColorNo33_dog.galratixGridView.ImageView2;
import com.galratix.ColorNo33_dog.popup.PopupHelper;
import com.galratix.ColorNo33_dog.progress.VideoMaker;
import com.galratix.ColorNo33_dog.util.AppUtils;
import com.galratix.ColorNo33_dog.util.ClipboardHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageGridFragment extends Fragment {

    private View rootView;
    /**
     * Page index from the "page" argument; it picks the image group and is compared with the view
     * pager's current item to tell whether this page is the one on screen.
     */
    private int pageNumber;
    private RecyclerView gridView;
    /**
     * How far the grid content has moved up, as zero or a negative pixel count; it is loaded from
     * and saved to preferences per group and mode.
     */
    private int scrollOffset;
    /**
     * scrollOffset as of the previous onScrolled event; the difference to it is the step the
     * toolbar moves per event, and the tracker reads it too.
     */
    private int lastScrollOffset;
    private ScrollOffsetTracker scrollTracker;
    /**
     * The lastScrollOffset from before the latest event, put back when an event at the very top
     * moves nothing.
     */
    private int prevScrollOffset;
    /**
     * Translation last chosen for toolbar and tabs, between minus the toolbar height and zero.
     */
    private int toolbarOffset;
    /**
     * True only around the scrollBy in syncToolbarOnScroll, so the scroll events it raises do not
     * move the toolbar.
     */
    private boolean ignoreScroll = false;
    /**
     * Restored offset held after setup; while nonzero, each onScrolled event writes it back into
     * scrollOffset and leaves the toolbar alone, until the user starts dragging.
     */
    private int pendingScroll = 0;
    /**
     * Set when the first post after layout runs; before that, updateScrollOffset never snaps
     * offsets to the top child.
     */
    boolean scrollReady = false;
    /**
     * Full picture and its grayscale copy for the bitmap video popup; both are recycled before a
     * new load and in onPause.
     */
    public Bitmap cachedBitmap = null;
    public Bitmap cachedScaledBitmap = null;
    List<ColorPalette.ImageItem> imageList;
    /**
     * -1 when no popup is open, 1 for the long-press menu, 2 for the rewarded-ad popup.
     */
    private int popupState = -1;
    /**
     * Cell and position captured before openPopupTask is posted, because the task runs later
     * without arguments.
     */
    View selectedView;
    int selectedPosition;
    /**
     * Set in loadScrollPrefs; "user" selects the user popup layout and the worksheet share button.
     */
    String groupName;
    int paletteMode;
    /**
     * Read once in onCreateView; switches file names, preference keys and the render path between
     * SVG and bitmap pictures.
     */
    boolean svgEnabled = false;
    public PopupHelper popupDialog;

    /**
     * Stores the page under "page", which onCreateView reads back with a default of 0.
     */
    public static ImageGridFragment newInstance(int page) {
        // 1. create fragment
        ImageGridFragment fragment = new ImageGridFragment();
        // 2. setup arguments
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        // 3. return fragment
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        pageNumber = getArguments().getInt("page", 0);
        rootView = inflater.inflate(R.layout.fragment, container, false);

        svgEnabled = AssetImages.isSvgMode(getContext());
        // Every position used later by the adapter, popup and file helpers indexes into this list.
        imageList = ColorPalette.loadImages(ColorPalette.getGroupName(pageNumber));

        // svgEnabled must already be set here, because the preference key gets an "_svg" suffix in
        // SVG mode.
        loadScrollPrefs();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Grid, adapter, tracker and listener are rebuilt on every start, so each start gets a
        // fresh adapter over the same image list.
        setupGrid();
    }
    /**
     * Clears only the in-memory offset; the stored preference changes at the next onPause.
     */
    public void resetScrollOffset(){
        scrollOffset = 0;
    }
    /**
     * Caps at zero, so 15 becomes 0 while -80 stays -80.
     */
    private void clampScrollOffset() {
        scrollOffset = Math.min(0, scrollOffset);
    }
    /**
     * Corrects the tracked offset from the real layout when the first item is on screen, since
     * summed deltas can drift from the true position.
     */
    private void updateScrollOffset() {
        int firstVisibleItem;
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (firstVisibleItem == 0) {
            View topView = gridView.getChildAt(0);
            // Distance of the first child's top below the top padding, or 0 when there is no
            // child.
            int offset = topView == null ? 0 : topView.getTop() - gridView.getPaddingTop();
            // Snaps only when the tracked value is further up than the real one: tracked -300 with
            // the top child at -40 sets all three offsets and pendingScroll to -40.
            if (scrollReady && scrollOffset < offset) {
                scrollOffset = Math.min(0, offset);
                lastScrollOffset = Math.min(0, offset);
                prevScrollOffset = Math.min(0, offset);
                pendingScroll = scrollOffset;
            }
        }
        clampScrollOffset();
    }

    /**
     * Handles a toolbar hidden further than the grid has scrolled: on the visible tab toolbar and
     * tabs drop back to 0, on a background tab the grid is instead scrolled to match the toolbar,
     * so offset -30 with the toolbar at -120 moves that grid to -120.
     */
    private void syncToolbarPosition() {

        boolean isCurrentTab = ((MainActivity) getActivity()).getViewPager().getCurrentItem() == pageNumber;
        clampScrollOffset();
        View tabsView = getActivity().findViewById(R.id.tabs);
        View toolBarView = getActivity().findViewById(R.id.rlToolBar);
        if (Math.abs(scrollOffset) < Math.abs(toolBarView.getTranslationY())) {
            if (isCurrentTab) {
                toolbarOffset = 0;
                // setTranslationY needs Honeycomb or later.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    toolBarView.setTranslationY(toolbarOffset);
                    tabsView.setTranslationY(toolbarOffset);
                } else {
                    return;
                }
            } else {
                scrollOffset = (int) toolBarView.getTranslationY();
                layoutManager.scrollToPositionWithOffset(0, scrollOffset);
            }
        }
    }
    /**
     * Public entry for aligning this page's grid with the shared toolbar; it does nothing when
     * detached or below Honeycomb.
     */
    public void syncToolbarOnScroll() {
        if (getActivity() == null) return;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        View tabsView = getActivity().findViewById(R.id.tabs);
        View toolBarView = getActivity().findViewById(R.id.rlToolBar);

        int extent = gridView.computeVerticalScrollExtent();
        int range = gridView.computeVerticalScrollRange();


        // Range equal to extent means the content fits without scrolling, so offsets reset and the
        // toolbar is fully shown.
        if (range == extent) {
            scrollOffset = 0;
            lastScrollOffset = 0;
            prevScrollOffset = 0;
            toolbarOffset = 0;

            toolBarView.setTranslationY(toolbarOffset);
            tabsView.setTranslationY(toolbarOffset);
        } else {
            updateScrollOffset();
            // When the grid has scrolled less than the toolbar is hidden, it is scrolled further
            // by the gap: translation -120 with toolbarOffset -40 gives diff 80.
            if (Math.abs(scrollOffset) < Math.abs(toolBarView.getTranslationY())) {
                int diff = (int) (Math.abs(toolBarView.getTranslationY()) - Math.abs(toolbarOffset));
                // The flag is raised around scrollBy so scroll events raised by it are not taken
                // as the user's and do not move the toolbar.
                ignoreScroll = true;
                gridView.scrollBy(0, diff);
                ignoreScroll = false;
                toolbarOffset = (int) toolBarView.getTranslationY();
            }
            syncToolbarPosition();
        }
    }
    /**
     * Copies the image list into grid items, installs a two-column layout and adapter, restores
     * the saved offset after the first layout, and attaches the listener that moves the toolbar
     * with the grid.
     */
    private void setupGrid() {
        //画像の設定
        ArrayList<GridItem> items = new ArrayList<GridItem>();
        for (int i = 0; i < imageList.size(); i++) {
            GridItem item = new GridItem();
            item.resId = imageList.get(i).id;
            item.name = imageList.get(i).name;
            item.path = imageList.get(i).path;
            items.add(item);
        }

        gridView = rootView.findViewById(R.id.gridview);
        gridView.setHasFixedSize(false);

        //gridViewを２列にする
        layoutManager=new GridLayoutManager(getActivity(),2);
        gridView.setLayoutManager(layoutManager);

        //アダプターを設定
        GridAdapter gridAdapter = new GridAdapter(getActivity(), R.layout.row_data, items) {

            @Override
            public void onCellLongClick(View view, int position) {
                // The picked image's id, name and path go to preferences with commit, which writes
                // synchronously before the popup opens.
                SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(ImageGridFragment.this.getActivity());
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("imageId", imageList.get(position).id);
                editor.putString("imageName", imageList.get(position).name);
                editor.putString("imagePath", imageList.get(position).path);
                editor.commit();

                showPopupMenu(view, position, ImageGridFragment.this.getActivity());
            }

            @Override
            public void onCellClick(View view, int position) {
                // Same three keys as a long press, then openImage hands the position to the
                // activity.
                SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(ImageGridFragment.this.getActivity());
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("imageId", imageList.get(position).id);
                editor.putString("imageName", imageList.get(position).name);
                editor.putString("imagePath", imageList.get(position).path);
                editor.commit();
                openImage(view, position);
            }
        };
        // Toolbar and tabs are passed to the adapter as its two header views; deleteImageFile
        // refreshes cells at list index plus two to match.
        gridAdapter.setHeaderViews(getActivity().findViewById(R.id.rlToolBar),getActivity().findViewById(R.id.tabs));
        gridView.setAdapter(gridAdapter);


        // Runs after the first layout pass so scrollToPositionWithOffset acts on laid-out rows;
        // from here on updateScrollOffset may snap offsets.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                scrollReady = true;
                pendingScroll = scrollOffset;
                if(getActivity() == null) return;
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    ((GridLayoutManager) gridView.getLayoutManager()).scrollToPositionWithOffset(0, pendingScroll);
                } else {
                    View toolBarView = getActivity().findViewById(R.id.rlToolBar);
                    // If the toolbar is hidden further than the saved offset, the restore goes
                    // deeper by the gap: saved -40 with the toolbar at -100 gives available 60 and
                    // pendingScroll -100.
                    if (Math.abs(pendingScroll) < Math.abs(toolBarView.getTranslationY())) {
                        int available = (int) (Math.abs(toolBarView.getTranslationY()) - Math.abs(pendingScroll));
                        pendingScroll = pendingScroll - available;
                    }
                   ((GridLayoutManager) gridView.getLayoutManager()).scrollToPositionWithOffset(0, pendingScroll);
                }
            }
        });

        // A new tracker has no snapshot, so its first delta is 0.
        scrollTracker = new ScrollOffsetTracker(gridView);

        // グリッドをスクロールさせたときの挙動。
        // setupGrid runs on every start on the same view, so the listener of the last start is
        // dropped first.
        gridView.clearOnScrollListeners();
        // Per scroll event the tracker's delta is added to scrollOffset, the step since the last
        // event moves toolbar and tabs within minus their height and zero, and a pending restore
        // is kept in force.
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView pane, int dx, int dy) {
                super.onScrolled(pane, dx, dy);

                GridLayoutManager layoutManager=(GridLayoutManager) pane.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                Rect outBounds = new Rect();
                View topView = pane.getChildAt(0);
                // No child means nothing is laid out yet, so there is nothing to measure.
                if(topView==null) return;
                topView.getHitRect(outBounds);

                View toolBarView = getActivity().findViewById(R.id.rlToolBar);
                View tabsView = getActivity().findViewById(R.id.tabs);
                // The delta is negative when content moves up, so scrolling down makes
                // scrollOffset more negative.
                scrollOffset += scrollTracker.computeOffsetDelta(firstVisibleItem, visibleItemCount);
                int offset = scrollOffset - lastScrollOffset;
                // An event at the top that moved nothing puts lastScrollOffset back from
                // prevScrollOffset and leaves the toolbar where it is.
                if (scrollOffset == 0 && offset == 0 && firstVisibleItem == 0) {
                    lastScrollOffset = prevScrollOffset;
                    return;
                }
                prevScrollOffset = lastScrollOffset;
                // Below Honeycomb the toolbar cannot be translated, so only the pending restore is
                // applied.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    if (pendingScroll != 0) {
                        scrollOffset = pendingScroll;
                    }
                    return;
                }

                updateScrollOffset();
                // Moves the toolbar by the step, capped at fully hidden or fully shown: with
                // height 120, Y at -100 and a step of -50 the result is -120; a step of +30 from
                // -120 gives -90.
                toolbarOffset = offset < 0
                        ? Math.max((int) toolBarView.getY() + offset, -toolBarView.getHeight())
                        : Math.min((int) toolBarView.getY() + offset, 0);

                lastScrollOffset = scrollOffset;
                // Toolbar and tabs move only for the visible tab, outside programmatic scrolls,
                // and with no restore pending.
                boolean isCurrentTab = !ignoreScroll && pendingScroll == 0
                        && ((MainActivity) getActivity()).getViewPager().getCurrentItem() == pageNumber;
                if (isCurrentTab) {
                    toolBarView.setTranslationY(toolbarOffset);
                    tabsView.setTranslationY(toolbarOffset);
                }
                syncToolbarPosition();

                // While a restore is pending, the tracked offset is pinned back to it after each
                // event.
                if (pendingScroll != 0) {
                    scrollOffset = pendingScroll;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The first drag ends the restore: scrollOffset takes the pending value and later
                // events move the toolbar again.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && pendingScroll != 0) {// The user is currently dragging
                    // the view with his finger.
                    scrollOffset = pendingScroll;
                    pendingScroll = 0;
                }
            }
        });
    }

    /**
     * Shares the app name as subject and hashtag text, which is also copied to the clipboard;
     * share/tmp.png, when present, is attached as a PNG, and toPath is added as a second stream
     * only if it ends in "_colBN33" and exists. Without tmp.png only text is shared.
     */
    private void shareImage(String toPath) {
        String subject = getString(R.string.app_name);
        String mimeType = "image/png";

        String shareText = AppUtils.buildShareHashtags(getActivity());

        shareText += "\nhttps://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog";
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(getActivity());
        String title = getString(R.string.setting_share) + ":" + getString(R.string.app_name);
        intentBuilder.setChooserTitle(title);
        intentBuilder.setSubject(subject);
        intentBuilder.setText(shareText);
        ClipboardHelper clipboardHelper = new ClipboardHelper(getActivity());
        clipboardHelper.copyText(null, shareText);

        // 保存先ディレクトリ
        File sharedFile = new File(AppUtils.getAppDataPath() + "share/tmp.png");
        if (sharedFile.exists()) {
            //AndroidのバージョンがNougat以上と判定された場合
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //Uriを生成
                Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.galratix.ColorNo33_dog.fileprovider", sharedFile);
                //目的の画像ファイルを指定
                intentBuilder.setStream(contentUri);
                intentBuilder.setType(mimeType);

                if (toPath != null && !toPath.isEmpty() && toPath.endsWith("_colBN33")) {
                    sharedFile = new File(toPath);
                    if (sharedFile.exists()) {
                        Uri toUri = FileProvider.getUriForFile(getActivity(), "com.galratix.ColorNo33_dog" + ".fileprovider", sharedFile);
                        intentBuilder.addStream(toUri);
                    }
                }

                Intent intent = intentBuilder.getIntent();

                // setFlags replaces all flags with the read grant the receiver needs to open the
                // content URIs.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
                return;

            } else {
                // Older versions attach plain file URIs and fall through to the chooser.
                intentBuilder.setStream(Uri.fromFile(sharedFile));
                //目的の画像ファイルを指定
                intentBuilder.setType(mimeType);

                if (toPath != null && !toPath.isEmpty() && toPath.endsWith("_colBN33")) {
                    sharedFile = new File(toPath);
                    if (sharedFile.exists()) {
                        Uri toUri = Uri.fromFile(sharedFile);
                        intentBuilder.addStream(toUri);
                    }
                }
            }
        }else{
            intentBuilder.setType("text/plain");
        }
        //共有ダイアログを表示
        intentBuilder.startChooser();
    }

    /**
     * Removes the saved preview fig/<name>.png for the position, if there is one, and asks the
     * adapter to redraw that cell so it no longer shows it.
     */
    private void deleteImageFile(int position) {
        File targetFile = new File(AppUtils.getAppDataPath() + "fig/" + imageList.get(position).name + ".png");
        if (targetFile.exists()) {
            targetFile.delete();
        }
        gridView.getAdapter().notifyItemChanged(position+2);
    }

    /**
     * The done toast shows only when the source file existed. The adapter row, the preview file
     * and the imageList entry are removed in every case, the entry after deleteImageFile has read
     * the name at this position.
     */
    private void deleteImage(int position) {
        File targetFile = new File(imageList.get(position).path);
        if (targetFile.exists()) {
            targetFile.delete();
            Toast.makeText(getActivity(), getString(R.string.view_popup_long_click_deleteDone), Toast.LENGTH_LONG).show();
        }
        ((GridAdapter)gridView.getAdapter()).removeItem(position);
        deleteImageFile(position);
        imageList.remove(position);

        View tabsView = getActivity().findViewById(R.id.tabs);
        View toolBarView = getActivity().findViewById(R.id.rlToolBar);

        int extent = gridView.computeVerticalScrollExtent();
        int range = gridView.computeVerticalScrollRange();

        // If the shorter list now fits on screen, offsets reset and the toolbar is shown, since no
        // scrolling could bring it back.
        if (range == extent) {
            scrollOffset = 0;
            lastScrollOffset = 0;
            prevScrollOffset = 0;
            toolbarOffset = 0;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                return;
            }
            toolBarView.setTranslationY(toolbarOffset);
            tabsView.setTranslationY(toolbarOffset);
        }
    }

    /**
     * Non-SVG images are saved from the cell's current drawing with the line and image layers
     * hidden for the capture, then the flags are restored. SVG images are re-rendered at 720 px.
     * It returns false when the file could not be written.
     */
    private boolean saveImageToShare(View view, int position){
        boolean saved = true;
        Bitmap bmp = null;
        Bitmap converted = null;
        String extension = ".png";
        if (svgEnabled) {
            // SVG mode saves under a "_s.png" suffix, so the two modes write separate files for
            // the same name.
            extension = "_s.png";
        }
        boolean isCompleted = false;
        if (!svgEnabled) {
            //表示中の画像をファイルに保存
            ImageView2 imageView2 = (ImageView2) view;
            boolean preShowLine = imageView2.showLine;
            boolean preShowImage = imageView2.showImage;
            // Line and image layers are off only for the capture and are restored whatever
            // saveToFile returns.
            imageView2.showLine = false;
            imageView2.showImage = false;
            imageView2.invalidate();
            saved = imageView2.saveToFile(AppUtils.getAppDataPath() + "share/" + imageList.get(position).name + extension);
            imageView2.showLine = preShowLine;
            imageView2.showImage = preShowImage;
        }
        // The same path serves the SVG render below and the media scan.
        File file = new File(AppUtils.getAppDataPath() + "share/" + imageList.get(position).name + extension);
        if (svgEnabled) {
            isCompleted = FigureCompletionStore.loadSvgCompleted().contains(imageList.get(position).name);
            bmp = AssetImages.renderSvg(imageList.get(position).name + ".svg", getActivity(), false, 720, svgEnabled,  isCompleted);
            try (OutputStream fileOutputStream = new FileOutputStream(file)) {
                // Completed or SVG-only pictures are written in color, the rest as a grayscale
                // copy of the render.
                if (isCompleted || AssetImages.isSvgOnly(imageList.get(position).name)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }else {
                    converted = GridAdapter.toGrayscale(bmp);
                    converted.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }
                fileOutputStream.flush();
            } catch (Exception ignored) {
                // Any failure here, a null render included, reports the save as failed, so the
                // download toast is not shown.
                saved = false;
            } finally {
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
        // Only a written file is handed to the media scanner so it appears in media apps.
        if (saved) MediaScannerConnection.scanFile(getActivity(), new String[]{file.getAbsolutePath()}, null, null);
        return saved;
    }

    /**
     * Writes share/tmp.png by the same rules as saveImageToShare, for use by shareImage(null).
     * It returns false when the file could not be written.
     */
    private boolean saveTempImage(View view, int position){
        boolean saved = true;
        boolean isCompleted = false;
        if (!svgEnabled) {
            ImageView2 imageView2 = (ImageView2) view;
            boolean preShowLine = imageView2.showLine;
            boolean preShowImage = imageView2.showImage;
            imageView2.showLine = false;
            imageView2.showImage = false;
            imageView2.invalidate();
            saved = imageView2.saveToFile(AppUtils.getAppDataPath() + "share/tmp.png");
            imageView2.showLine = preShowLine;
            imageView2.showImage = preShowImage;
        } else {
            // No media scan here, since tmp.png is only a share attachment and is overwritten by
            // the next share.
            isCompleted = FigureCompletionStore.loadSvgCompleted().contains(imageList.get(position).name);
            File file = new File(AppUtils.getAppDataPath() + "share/tmp.png");
            Bitmap bmp = AssetImages.renderSvg(imageList.get(position).name + ".svg", getActivity(), false, 720, svgEnabled,  isCompleted);
            try (OutputStream fileOutputStream = new FileOutputStream(file)) {
                if (isCompleted || AssetImages.isSvgOnly(imageList.get(position).name)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } else {
                    Bitmap converted = GridAdapter.toGrayscale(bmp);
                    converted.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }
                fileOutputStream.flush();
            } catch (Exception ignored) {
                saved = false;
            } finally {
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
        return saved;
    }
    /**
     * Writes a grayscale copy of the stored picture at path, scaled to 320 px wide with the aspect
     * kept, to share/tmp.png: 640x480 becomes 320x240. Any exception, a null load included,
     * returns false, and both bitmaps are recycled either way.
     */
    private boolean prepareShareImage(String path) {
        Bitmap bmp = null;
        Bitmap converted = null;
            try {
                bmp = GridAdapter.toGrayscale(BitmapStore.load(path));

                //Bitmapを圧縮
                int w = 320;
                int h = bmp.getHeight()*w / bmp.getWidth();
                converted = Bitmap.createScaledBitmap(bmp,w,h,false);
                File file = new File(AppUtils.getAppDataPath() + "share/tmp.png");
                try (OutputStream fileOutputStream = new FileOutputStream(file)) {
                    converted.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                }
                return  true;
            } catch (Exception ignored) {
            } finally {
                if (bmp != null) {
                    bmp.recycle();
                }
                if (converted != null) {
                    converted.recycle();
                }
            }
        return  false;
    }

    /**
     * Does not open the picture itself; the host activity's tryShowRewardAd gets this fragment and
     * the position. Nothing happens once detached.
     */
    public void openImage(View view, int position) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).tryShowRewardAd(this, position);
        }
    }

    /**
     * Ignores positions outside imageList, then starts the coloring screen with id, name and path
     * as extras under the same keys used in preferences.
     */
    public void startColorActivity(int position) {
        if(position<0) return;
        if(imageList.size() <= position) return;
        Intent intent = new Intent(getContext(), ColorByNumberActivity.class);
        intent.putExtra("imageId", imageList.get(position).id);
        intent.putExtra("imageName", imageList.get(position).name);
        intent.putExtra("imagePath", imageList.get(position).path);
        startActivity(intent);
    }
    
    /**
     * Builds the long-press menu for one picture: the video button appears only for completed
     * pictures with enough frames, buttons are hidden by item id and group, and reset and delete
     * need a long press. groupName must already be set by loadScrollPrefs.
     */
    public void showPopupMenu(View view, final int position, Activity activity) {

        final PopupHelper popupHelper = new PopupHelper(activity) {
            @Override
            public void onPopupDismissed() {
                popupState = -1;
            }
        };
        popupDialog= popupHelper;
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setPendingRewardView(this, view, position, activity, popupHelper);
        }
        popupState = 1;

        View contentView;
        if(groupName.equals("user")){
            contentView = activity.getLayoutInflater().inflate(R.layout.popup_long_click_user, null);
        }else {
            contentView = activity.getLayoutInflater().inflate(R.layout.popup_long_click, null);
        }
        Button btnInfo = contentView.findViewById(R.id.btnInfo);
        Button btnPlay = contentView.findViewById(R.id.btnPlay);
        Button btnShareVideo = contentView.findViewById(R.id.btnShareVideo);
        Button btnSharePicture = contentView.findViewById(R.id.btnSharePicture);
        Button btnDownload = contentView.findViewById(R.id.btnDownload);
        Button btnReset = contentView.findViewById(R.id.btnReset);
        Button btnDelete = contentView.findViewById(R.id.btnDelete);
        //動画作成可能か判定する
        boolean bitonalComplete = false;
        // A video needs a completed picture plus more than one progress line in SVG mode, or at
        // least 10 bitonal frames in bitmap mode, and Jelly Bean or later.
        if (svgEnabled) {
            bitonalComplete = FigureCompletionStore.loadSvgCompleted().contains(imageList.get(position).name)
                    && 1 < AssetImages.countProgressLines(imageList.get(position).name);
        } else {
            bitonalComplete = FigureCompletionStore.loadCompleted().contains(imageList.get(position).name)
                    && 10 <= VideoMaker.countBitonalFrames(imageList.get(position).name + ".png", activity);
        }
        if ((bitonalComplete && Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT)) {
            btnShareVideo.setVisibility(View.VISIBLE);
            btnShareVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss popup
                    if (popupHelper.getPopupWindow().isShowing()) {
                        popupHelper.getPopupWindow().dismiss();
                    }

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                    Boolean isNoAds = sharedPref.getBoolean("isNoAds",false);
                    // Marker files override the stored no-ads flag; the first marker is checked
                    // last, so with both present ads stay off.
                    if(MarkerFiles.hasSecondMarker()){
                        isNoAds = false;
                    }
                    if(MarkerFiles.hasFirstMarker()){
                        isNoAds = true;
                    }
                    File exportVideoFile = new File(AppUtils.getAppDataPath() + "share/" + imageList.get(position).name  + ".mp4");
                    RewardedAdManager videoAds = null;
                    if (getActivity() != null) {
                        videoAds  = ((MainActivity) getActivity()).getVideoAds();
                    }
                    // Show video ad popup
                    boolean showAd = !isNoAds
                            && (svgEnabled ? FigureCompletionStore.loadSvgCompleted().size() >= 2 : FigureCompletionStore.loadCompleted().size() >= 2)
                            && !exportVideoFile.exists() && videoAds != null && !videoAds.hasFailed();
                    // An ad is offered only when ads are on, at least two pictures are completed
                    // in the current mode, no video was exported for this one yet, and the ad
                    // manager exists and has not failed; otherwise the video popup opens at once.
                    if (!showAd) {
                        // SVG pictures load in openPopupTask 300 ms later behind a spinner;
                        // removing any earlier post first leaves a single task queued.
                        if (svgEnabled) {
                            selectedView = view;
                            selectedPosition = position;
                            if (getActivity() != null && !getActivity().isFinishing() && ((MainActivity) getActivity()).progressDialog != null && ((MainActivity) getActivity()).progressDialog.isShowing()) {
                                ((MainActivity) getActivity()).progressDialog.dismiss();
                            }
                            ((MainActivity) getActivity()).progressDialog = new ProgressDialog(getActivity());
                            ((MainActivity) getActivity()).progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            ((MainActivity) getActivity()).progressDialog.setCancelable(false);
                            ((MainActivity) getActivity()).progressDialog.setMessage("....");
                            ((MainActivity) getActivity()).progressDialog.show();

                            ((MainActivity) getActivity()).handler.removeCallbacks(openPopupTask);
                            ((MainActivity) getActivity()).handler.postDelayed(openPopupTask, 300);

                        } else {
                            // Closing the video preview reopens this menu for the same cell.
                            VideoMaker videoMaker = new VideoMaker() {
                                @Override
                                public void releasePreview() {
                                    showPopupMenu(view, position, activity);
                                }
                            };
                            if (cachedScaledBitmap != null) {
                                cachedScaledBitmap.recycle();
                                cachedScaledBitmap = null;
                            }
                            if (cachedBitmap != null) {
                                cachedBitmap.recycle();
                                cachedBitmap = null;
                            }
                            if (cachedBitmap == null) {
                                // Fallback chain: the packaged resource decoded without density
                                // scaling, then Zoom_view's loader, then for id -4 an asset PNG
                                // and finally an SVG render at 240 px.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inScaled = false;
                                cachedBitmap = BitmapFactory.decodeResource(getResources(), imageList.get(position).id, options);
                            }
                            if (cachedBitmap == null) {
                                cachedBitmap = Zoom_view.loadFigureBitmap(imageList.get(position).id, imageList.get(position).path, imageList.get(position).name);
                            }
                            if (cachedBitmap == null && imageList.get(position).id == -4) {
                                cachedBitmap = AssetImages.loadOriginalPng(imageList.get(position).name + ".png", getActivity());
                                if (cachedBitmap == null) {
                                    cachedBitmap = AssetImages.renderSvg(imageList.get(position).name + ".svg", getActivity(), false, 240, svgEnabled , true);
                                }
                            }
                            // The popup receives the grayscale copy as well as the full bitmap.
                            if (cachedScaledBitmap == null) {
                                cachedScaledBitmap = Zoom_view.toGrayscale(cachedBitmap);
                            }
                            popupDialog = videoMaker.showVideoPopup((AppCompatActivity) getActivity(), cachedScaledBitmap, null, cachedBitmap, imageList.get(position).name);
                        }
                    } else {
                        showVideoPopup(view, position, activity);
                    }
                }
            });
        }else {
            btnShareVideo.setVisibility(View.GONE);
        }

        // Only the user layout has the worksheet button; it shares the scaled grayscale copy plus
        // the original file when that path qualifies.
        if (groupName.equals("user")){
            final Button btnShareWorkSheet = contentView.findViewById(R.id.btnShareWorkSheet);
            btnShareWorkSheet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss popup
                    if (popupHelper.getPopupWindow().isShowing()) {
                        popupHelper.getPopupWindow().dismiss();
                    }
                    String path = imageList.get(position).path;
                    // Sharing stops if the copy could not be written.
                    if (!prepareShareImage(path)) return;
                    shareImage(path);
                }
            });
        }

        // Delete is offered only for ids -1 and -2; for id -1 reset is made invisible but keeps
        // its space in the layout.
        if ((imageList.get(position).id != -1)&&(imageList.get(position).id != -2)) {
            btnDelete.setVisibility(View.GONE);
        }
        if( imageList.get(position).id == -1){
            btnReset.setVisibility(View.INVISIBLE);

        }
        // Info appears only outside the user group and only when tag info exists for the name.
        if (!groupName.equals("user")){
            boolean hasTagInfo = TagInfoHelper.hasTagInfo(imageList.get(position).name, activity);

            if(hasTagInfo) {
                btnInfo.setVisibility(View.VISIBLE);
                btnInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismiss popup
                        if (popupHelper.getPopupWindow().isShowing()) {
                            popupHelper.getPopupWindow().dismiss();
                        }
                        TagInfoHelper.showTagInfo(imageList.get(position).name,activity);
                    }
                });
            }else {
                btnInfo.setVisibility(View.GONE);
            }
        }

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss popup
                if (popupHelper.getPopupWindow().isShowing()) {
                    popupHelper.getPopupWindow().dismiss();
                }
                openImage(view, position);
            }
        });

        btnSharePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss popup
                if (popupHelper.getPopupWindow().isShowing()) {
                    popupHelper.getPopupWindow().dismiss();
                }
                // tmp.png is written first; shareImage(null) then attaches it alone.
                if (!saveTempImage(view, position)) return;
                shareImage(null);
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss popup
                if (popupHelper.getPopupWindow().isShowing()) {
                    popupHelper.getPopupWindow().dismiss();
                }
                // The saved file stays under share/, and the toast names that folder.
                if (!saveImageToShare(view, position)) return;
                String shareUnderDir = AppUtils.getAppDataPath() + "share";
                Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_downloaded_at, shareUnderDir), Toast.LENGTH_LONG).show();
            }
        });

        // A short tap only shows a hint; the action needs a long press.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, getString(R.string.view_popup_long_click_short_reset), Toast.LENGTH_LONG).show();
            }
        });
        btnReset.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Dismiss popup
                if (popupHelper.getPopupWindow().isShowing()) {
                    popupHelper.getPopupWindow().dismiss();
                }
                // SVG pictures have their coloring reset, bitmap pictures are only unmarked as
                // completed; both reload the adapter's colors and drop the preview file.
                if (svgEnabled) {
                    FigureCompletionStore.resetFigure(imageList.get(position).name, getActivity());
                } else {
                    FigureCompletionStore.unmarkCompleted(imageList.get(position).name);
                }
                ((GridAdapter)gridView.getAdapter()).reloadColorSet();
                deleteImageFile(position);
                return true;
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, getString(R.string.view_popup_long_click_short_delete), Toast.LENGTH_LONG).show();
            }
        });
        btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Dismiss popup
                if (popupHelper.getPopupWindow().isShowing()) {
                    popupHelper.getPopupWindow().dismiss();
                }
                // Both modes unmark the picture before its file, preview, row and list entry are
                // removed.
                if (svgEnabled) {
                    FigureCompletionStore.unmarkCompleted(imageList.get(position).name);
                } else {
                    FigureCompletionStore.unmarkCompleted(imageList.get(position).name);
                }
                ((GridAdapter)gridView.getAdapter()).reloadColorSet();
                deleteImage(position);
                return true;
            }
        });


        // Set content view
        popupHelper.setContentView(contentView);
        // Set other properties
        popupHelper.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); popupHelper.setHeightRatio(-1.0);
        popupHelper.attachToLayout(R.id.rlRoot);
        popupHelper.setTouchable(true);
    }

    /**
     * Returns the label of the last rewarded-ad popup, or null before one was built.
     */
    public TextView getLoadingText() {
        return loadingText;
    }

    /**
     * Shows the rewarded-ad popup: the label is blank when online with an ad loaded and shows the
     * loading message otherwise. Watch shows the ad or, without one, a text guide; cancel returns
     * to the long-press menu.
     */
    final void showVideoPopup(View view, int position, Activity activity) {

        popupState = 2;
        RewardedAdManager  rewardedAd = ((MainActivity) getActivity()).getVideoAds();
        final PopupHelper popupHelper = new PopupHelper(getActivity()) {
            @Override
            public void onPopupDismissed() {
                popupState = -1;
            }
        };
        popupDialog= popupHelper;
        // Inflate view
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.popup_make_video_ad, null);
        Button btnVideo = contentView.findViewById(R.id.btnVideo);
        Button btnCancel = contentView.findViewById(R.id.btnCancel);
        loadingText = contentView.findViewById(R.id.txtloading);
        if (AppUtils.isNetworkConnected(getActivity()) && (rewardedAd.isRewardedLoaded())) {

            loadingText.setText(" ");
        }
        else {
            loadingText.setText(getActivity().getString(R.string.watchVideo_loading));
        }
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss popup
                if (popupHelper.getPopupWindow().isShowing()) {
                    popupHelper.getPopupWindow().dismiss();
                }
                // Show reward video

                if (rewardedAd != null && rewardedAd.isRewardedLoaded()) {
                    rewardedAd.show();
                } else {
                    new ExplainGuide(getActivity()).showTextExplain("4m", "center", getActivity().getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss popup
                if (popupHelper.getPopupWindow().isShowing()) {
                    popupHelper.getPopupWindow().dismiss();
                }
                showPopupMenu(view, position, activity);
            }
        });

        // Set content view
        popupHelper.setContentView(contentView);
        // Set other properties
        popupHelper.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); popupHelper.setHeightRatio(-1.0);
        popupHelper.getPopupWindow().setOutsideTouchable(true);
        popupHelper.getPopupWindow().setFocusable(true);
        // Show popup
        popupHelper.attachToLayout(R.id.rlRoot);
    }

    /**
     * Measures scrolling by comparing the tops of visible children between two calls, keyed by
     * adapter position.
     */
    public class ScrollOffsetTracker {
        public SparseArray<Integer> childTops;
        private RecyclerView recyclerView;

        public ScrollOffsetTracker(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        // Returns how far the visible children moved since the previous call.
        public int computeOffsetDelta(int firstPosition, int visibleItemCount) {
            // The new snapshot maps each visible position, e.g. 4 to 7, to its child's top.
            SparseArray<Integer> oldChildTops = childTops;
            childTops = new SparseArray<Integer>();
            for (int i = 0; i < visibleItemCount; ++i) {
                childTops.put(firstPosition + i, recyclerView.getChildAt(i).getTop());
            }
            // The first call has no earlier snapshot, so it reports no movement.
            if (oldChildTops == null) {
                return 0;
            }
            // The first old position in ascending key order that is still on screen gives the
            // delta: item 6 moving from top 300 to 260 returns -40.
            for (int i = 0; i < oldChildTops.size(); ++i) {
                int id = oldChildTops.keyAt(i);
                int oldTop = oldChildTops.get(id);
                Integer newTop = childTops.get(id);
                if (newTop != null) {
                    int delta = newTop - oldTop;
                    int expected = lastScrollOffset - delta;
                    // With no movement while lastScrollOffset is 0 and the first item is on
                    // screen, the old snapshot is kept.
                    if (delta == 0 && expected == 0 && firstPosition == 0) {
                        childTops = oldChildTops;
                    }
                    return newTop - oldTop;
                }
            }
            return 0;
        }

        /**
         * Drops the snapshot, so the next call returns 0.
         */
        public void reset() {
            childTops = null;
        }
    }

    /**
     * Clears the tracker snapshot and the grid reference when the view goes away; setupGrid
     * creates both again on the next start.
     */
    public void releaseGrid() {
        if (scrollTracker != null) {
            scrollTracker.reset();
        }
        gridView = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseGrid();
    }

    /**
     * Set in setupGrid; updateScrollOffset and syncToolbarPosition use it, so they need setupGrid
     * to have run.
     */
    private GridLayoutManager layoutManager;// LayoutManagerの変数

    private TextView loadingText=null;

    /**
     * Also sets groupName and paletteMode for later keys and the popup. The key is group_mode,
     * plus "_svg" in SVG mode, so group "user" in mode 2 reads "user_2"; a stored positive value
     * becomes 0.
     */
    private void loadScrollPrefs() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        groupName = ColorPalette.getGroupName(pageNumber);
        paletteMode = ColorPalette.getMode();
        if (svgEnabled) {
            scrollOffset = pref.getInt(groupName + "_" + paletteMode + "_svg", 0);
        } else {
            scrollOffset = pref.getInt(groupName + "_" + paletteMode, 0);
        }
        clampScrollOffset();
    }

    /**
     * When content fits without scrolling the offset is saved as 0. Keys are per group and mode,
     * with a separate "_svg" key so the two modes keep separate positions.
     */
    private void saveScrollPrefs() {
        // gridView is still set here, because onPause runs before onDestroyView clears it.
        if (getActivity() != null) {
            int extent = gridView.computeVerticalScrollExtent();
            int range = gridView.computeVerticalScrollRange();
            if (range == extent) {
                scrollOffset = 0;
            }
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        if (svgEnabled) {
            editor.putInt(groupName + "_" + paletteMode + "_svg", scrollOffset);
        } else {
            editor.putInt(groupName + "_" + paletteMode, scrollOffset);
        }
        editor.commit();
    }

    /**
     * Saves the offset, cancels a queued openPopupTask, recycles cached preview bitmaps and closes
     * an open popup, so nothing keeps running or drawing for a paused page.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPrefs();
        ((MainActivity) getActivity()).handler.removeCallbacks(openPopupTask);
        if (cachedScaledBitmap != null) {
            cachedScaledBitmap.recycle();
            cachedScaledBitmap = null;
        }
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        if (popupDialog != null && popupDialog.getPopupWindow().isShowing()) {
            popupDialog.getPopupWindow().dismiss();
        }
    }

    /**
     * Builds the SVG video popup for selectedPosition: the activity's coloring sheet is released
     * first, the SVG is loaded at 480 px, and its line art, color map, color art, paint
     * coordinates and keyframes go to the popup; the spinner shown before posting is dismissed at
     * the end.
     */
    Runnable openPopupTask = new Runnable() {
        @Override
        public void run() {
            VideoMaker popupVM = new VideoMaker() {

                @Override
                public void releasePreview() {
                    // Closing the preview reopens the menu for the stored cell.
                    showPopupMenu(selectedView, selectedPosition, ImageGridFragment.this.getActivity());
                }
            };
            AssetImages ai;
            if (((MainActivity) getActivity()).colorByNumberSheet != null) {
                ((MainActivity) getActivity()).colorByNumberSheet.release();
            }
            ai = new AssetImages(getActivity(), 480, 1);
            ai.loadSvg(imageList.get(selectedPosition).name + ".svg", 480);
            popupDialog = popupVM.showVideoPopup((AppCompatActivity) getActivity(), ai.lineArt, ai.colorMap, ai.colorArt, imageList.get(selectedPosition).name, ai.paintCoords, ai.keyframes);

            if (getActivity() != null
                    && !getActivity().isFinishing()
                    && ((MainActivity) getActivity()).progressDialog != null
                    && ((MainActivity) getActivity()).progressDialog.isShowing()) {
                ((MainActivity) getActivity()).progressDialog.dismiss();
            }
        }
    };

}
