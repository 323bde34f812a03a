/*
 * Shows a full-screen dialog that pages through drawable resources whose ids arrive as an integer
 * list argument, one ImageFragment page per id in a ViewPager. Page changes refresh the left and
 * right button labels and rebuild a row of dot indicators. The left button steps back and closes
 * the dialog on the first page, and the right button steps forward and closes it on the last. Each
 * page waits until its container has a size, then adds an ImageView scaled to fit while keeping
 * the image's aspect ratio. Tapping a page advances through the dialog that the host activity
 * returns as a ViewerHost.
 */
package com.galratix.ColorNo33_dog.viewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_dog.R;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerDialog extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private View rootView;
    private ViewPager viewPager;
    private TextView leftButton, rightButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog must be created with arguments holding an integer list under imageIdArray;
        // there is no check for a missing bundle or list.
        Bundle args = getArguments();
        ArrayList<Integer> imageIdArray = args.getIntegerArrayList("imageIdArray");

        rootView = inflater.inflate(R.layout.util_dialog_viewpager_manual, container);

        // Pages are built up front, one per id and in list order, so page index equals list index.
        List<Fragment> fragments = new ArrayList();
        for (int i = 0; i < imageIdArray.size(); i++) {
            fragments.add(createPageFragment(imageIdArray.get(i)));
        }

        viewPager = rootView.findViewById(R.id.viewpager);
        // The child fragment manager makes the page fragments belong to this dialog rather than to
        // the activity.
        ImagePagerAdapter adapter = new ImagePagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        leftButton = rootView.findViewById(R.id.text_left);
        leftButton.setOnClickListener(this);
        rightButton = rootView.findViewById(R.id.text_right);
        rightButton.setOnClickListener(this);

        // Builds the dots for the first page; onPageSelected is not called for it, so the button
        // labels keep their layout text until a page is selected.
        updateIndicator(viewPager.getCurrentItem());

        // requestFeature has to run before the window content is set, which is why it happens
        // here, before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),R.color.tra, null));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            getDialog().getWindow().setDimAmount(0.8f);
        }

        return rootView;
    }

    /**
     * Pages use this through the host activity to step forward or dismiss when tapped.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Serves the prebuilt fragments by position; the count is the number of image ids.
     */
    private class ImagePagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments;

        ImagePagerAdapter(FragmentManager fm, List<Fragment> frags) {
            super(fm);
            this.fragments = frags;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * ImageFragment reads this id back with a default of -1, which it treats as no image.
     */
    private Fragment createPageFragment(int imageId) {
        Fragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putInt("imageId", imageId);
        fragment.setArguments(args);
        return fragment;
    }

    // updates the button labels for the given page
    @Override
    public void onPageSelected(int pageIndex) {
        // The listener can fire after the dialog is detached, and getString needs an attached
        // fragment.
        if (getActivity() == null || !isAdded()) return;
        // With 3 pages: page 0 shows close/next, page 1 back/next, page 2 back/close; a single
        // page shows close on both buttons.
        if (pageIndex == 0) {
            leftButton.setText(getString(R.string.view_indicator_close));
        } else {
            leftButton.setText(getString(R.string.view_indicator_back));
        }
        if (pageIndex == viewPager.getAdapter().getCount() - 1) {
            rightButton.setText(getString(R.string.view_indicator_close));
        } else {
            rightButton.setText(getString(R.string.view_indicator_next));
        }
    }

    @Override
    public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Runs on every drag, settle and idle transition, so the dots follow the current item even
        // while swiping.
        if (viewPager != null) {
            updateIndicator(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_left: {
                // Steps back with animation, or closes the dialog when already on the first page.
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                } else {
                    this.dismiss();
                }
                break;
            }
            case R.id.text_right: {
                // Mirrors the left button: steps forward, or closes the dialog on the last page.
                if (viewPager.getCurrentItem() != viewPager.getAdapter().getCount() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                } else {
                    this.dismiss();
                }
                break;
            }
        }
    }

    public void updateIndicator(int pageIndex) {
        // All dots are removed and rebuilt on every call rather than updated in place.
        LinearLayout container = rootView.findViewById(R.id.ll_indicator_holder);
        container.removeAllViews();
        // The holder gets 30 pixels per page, e.g. 5 pages gives 150 pixels.
        container.getLayoutParams().width = viewPager.getAdapter().getCount() * 30;
        addIndicatorDots(getActivity(), container, pageIndex, viewPager.getAdapter().getCount());
    }

    /**
     * Adds count equally weighted ImageViews; the dot at selectedIndex is 20x20 pixels and the
     * others are 7x7, all using the same drawable.
     */
    public void addIndicatorDots(Context context, LinearLayout container, int selectedIndex, int count) {
        for (int i = 0; i < count; i++) {
            ImageView img_view = new ImageView(context);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            img_view.setLayoutParams(param);
            if (i == selectedIndex) {
                try {
                    img_view.getLayoutParams().width = 20;
                    img_view.getLayoutParams().height = 20;
                    img_view.setImageResource(R.drawable.indicator);
                } catch (Exception ignored) {
                }
            } else {
                img_view.getLayoutParams().width = 7;
                img_view.getLayoutParams().height = 7;
                img_view.setImageResource(R.drawable.indicator);
            }
            container.addView(img_view);
        }
        container.invalidate();
    }

    /**
     * One page: onCreateView returns an empty RelativeLayout, and the image is added later by
     * loadImageTask once that layout has been measured.
     */
    public static class ImageFragment extends Fragment {

        private int imageId;
        private RelativeLayout container;
        private ImageView imageView;

        /**
         * Created with the fragment, so posted tasks run on the looper of the thread that
         * constructed it.
         */
        private Handler handler = new Handler();
        private Runnable loadImageTask = new Runnable() {
            @Override
            public void run() {
                if (container == null) return;
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The hosting activity is cast to ViewerHost, so it must implement that
                        // interface.
                        ImageViewerDialog fragment = ((ViewerHost)getActivity()).getViewerDialog();
                        if (fragment != null) {
                            ViewPager pager = fragment.getViewPager();
                            if (pager.getCurrentItem() != pager.getAdapter().getCount() - 1) {
                                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                            } else {
                                fragment.dismiss();
                            }
                        }
                    }
                });

                // Fit example: container 1080x1920 (aspect 0.5625) and image 800x600 (aspect
                // 1.333) give width 1080, height 810; image 600x1200 (aspect 0.5) gives width 960,
                // height 1920.
                int cWidth = container.getWidth();
                int cHeight = container.getHeight();
                double cAspect = ((double)cWidth) / cHeight;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only outWidth and outHeight are filled; no bitmap is allocated for this decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), imageId, options);
                int width = options.outWidth;
                int height = options.outHeight;
                double aspect = ((double)width) / height;
                if (cAspect < aspect) {
                    height = (int) (cWidth / aspect);
                    width = cWidth;
                } else {
                    width = (int) (cHeight * aspect);
                    height = cHeight;
                }

                // A page resumed again replaces the image it showed before.
                if (imageView != null) container.removeView(imageView);
                imageView = new ImageView(getActivity());
                imageView.setImageResource(imageId);
                // MATCH_PARENT is replaced just below by the fitted size, and the two centering
                // rules keep the smaller view in the middle of the page.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                imageView.setLayoutParams(layoutParams);
                imageView.getLayoutParams().width = width;
                imageView.getLayoutParams().height = height;

                container.addView(imageView);
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            Bundle args = getArguments();
            // A missing id leaves -1, and onResume then skips loading.
            imageId = args.getInt("imageId", -1);
            this.container = new RelativeLayout(getActivity());
            return this.container;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (imageId == -1) return;

            // create imageView once the container has a size
            if (container.getWidth() == 0 || container.getHeight() == 0 || !container.isShown()) {
                container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing before posting keeps at most one pending load per page.
                        handler.removeCallbacks(loadImageTask);
                        // A zero delay still defers the load until after the current traversal,
                        // when the container's width and height are set.
                        handler.postDelayed(loadImageTask, 0);
                        if (container == null) return true;
                        container.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Returning true lets the current frame draw as usual.
                        return true;
                    }
                });
            } else {
                handler.removeCallbacks(loadImageTask);
                handler.postDelayed(loadImageTask, 0);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Cancels a load that has not run yet; the next onResume posts it again.
            handler.removeCallbacks(loadImageTask);
        }
    }
}
