package com.galratix.ColorNo33_dog;

/**
 * The figure drawables that ColorPalette lists in pixel mode, one field per z_fig_<group>__<id>
 * drawable, holding its resource id.
 */
public final class FigureIds {
    /**
     * Each field copies the R.drawable id of the same name, so a field and its drawable must keep
     * matching names.
     */
    public static final class FigureIdList {
        public static final int z_fig_dog01__001 = R.drawable.z_fig_dog01__001;
        public static final int z_fig_dog01__002 = R.drawable.z_fig_dog01__002;
        public static final int z_fig_dog01__003 = R.drawable.z_fig_dog01__003;
        public static final int z_fig_dog02__001 = R.drawable.z_fig_dog02__001;
        public static final int z_fig_dog02__002 = R.drawable.z_fig_dog02__002;
        public static final int z_fig_dog02__003 = R.drawable.z_fig_dog02__003;
    }
}
