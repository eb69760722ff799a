/*
 * Keeps 25 filters as parallel tables indexed by filter number: a name string, an icon and a
 * six-number look. getColorMatrix turns a look into a ColorMatrix, saturation first and then
 * per-channel contrast, brightness and gain, and returns its 20 floats.
 */
package net.prisario.camera.data.filter;

import android.graphics.ColorMatrix;

import com.camera.hot.mpopo.R;

//The 25 filters: name, icon and colour matrix of each. 0 is the plain picture, 1 the beauty filter.
public class FilterLibrary {
    /**
     * Must equal the length of NAMES, ICONS and LOOKS; callers wrap filter numbers modulo it, and
     * an index at or above it throws ArrayIndexOutOfBoundsException.
     */
    public static final int COUNT = 25;

    private static final int[] NAMES = {
            R.string.filter_original, R.string.filter_beauty, R.string.filter_vivid,
            R.string.filter_warm, R.string.filter_cool, R.string.filter_mono,
            R.string.filter_sepia, R.string.filter_fade, R.string.filter_noir,
            R.string.filter_sunset, R.string.filter_ocean, R.string.filter_forest,
            R.string.filter_rose, R.string.filter_vintage, R.string.filter_lomo,
            R.string.filter_pastel, R.string.filter_dusk, R.string.filter_frost,
            R.string.filter_amber, R.string.filter_mint, R.string.filter_berry,
            R.string.filter_retro, R.string.filter_film, R.string.filter_punch,
            R.string.filter_invert};

    private static final int[] ICONS = {
            R.drawable.filter_00, R.drawable.filter_01, R.drawable.filter_02, R.drawable.filter_03,
            R.drawable.filter_04, R.drawable.filter_05, R.drawable.filter_06, R.drawable.filter_07,
            R.drawable.filter_08, R.drawable.filter_09, R.drawable.filter_10, R.drawable.filter_11,
            R.drawable.filter_12, R.drawable.filter_13, R.drawable.filter_14, R.drawable.filter_15,
            R.drawable.filter_16, R.drawable.filter_17, R.drawable.filter_18, R.drawable.filter_19,
            R.drawable.filter_20, R.drawable.filter_21, R.drawable.filter_22, R.drawable.filter_23,
            R.drawable.filter_24};

    // Each look: saturation, contrast, brightness, then red, green and blue gain
    private static final float[][] LOOKS = {
            {1f, 1f, 0f, 1f, 1f, 1f}, {0.85f, 0.9f, 24f, 1.04f, 1f, 0.98f},
            {1.6f, 1.1f, 0f, 1f, 1f, 1f}, {1.1f, 1f, 5f, 1.12f, 1.02f, 0.85f},
            {1f, 1f, 0f, 0.88f, 1f, 1.15f}, {0f, 1f, 0f, 1f, 1f, 1f},
            {0f, 1f, 10f, 1.1f, 0.85f, 0.6f}, {0.6f, 0.75f, 30f, 1f, 1f, 1f},
            {0f, 1.4f, -15f, 1f, 1f, 1f}, {1.2f, 1f, 0f, 1.2f, 0.9f, 0.75f},
            {0.9f, 1f, 0f, 0.8f, 1f, 1.2f}, {1f, 1f, -5f, 0.9f, 1.15f, 0.85f},
            {1f, 1f, 10f, 1.15f, 0.9f, 1.05f}, {0.5f, 0.9f, 15f, 1.1f, 1f, 0.8f},
            {1.3f, 1.3f, -10f, 1.05f, 1f, 0.9f}, {0.5f, 0.8f, 40f, 1f, 1f, 1.05f},
            {0.8f, 1f, -20f, 1f, 0.9f, 1.1f}, {0.4f, 1f, 20f, 0.9f, 1f, 1.2f},
            {1f, 1f, 0f, 1.2f, 1f, 0.6f}, {0.9f, 1f, 10f, 0.85f, 1.15f, 1f},
            {1.2f, 1f, 0f, 1.1f, 0.8f, 1.15f}, {0.7f, 1.1f, 0f, 1.1f, 1.05f, 0.7f},
            {0.8f, 1.2f, -5f, 1f, 1.05f, 0.95f}, {1.5f, 1.3f, -10f, 1f, 1f, 1f},
            {1f, -1f, -1f, 1f, 1f, 1f}};

    public static int getNameRes(int index){
        return NAMES[index];
    }

    public static int getIconRes(int index){
        return ICONS[index];
    }

    //The filter's colour matrix, 4 x 5 as ColorMatrix keeps it
    public static float[] getColorMatrix(int index){
        float[] look = LOOKS[index];
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(look[0]);
        float contrast = look[1];
        // Contrast pivots on mid grey 128 and brightness adds on top. For noir, contrast 1.4 and
        // brightness -15 give offset 128 * -0.4 - 15 = -66.2, so 128 becomes 1.4 * 128 - 66.2 =
        // 113, moved only by the brightness. For invert, contrast -1 and brightness -1 give offset
        // 255, so each channel v becomes 255 - v.
        float offset = 128 * (1 - contrast) + look[2];
        // postConcat runs this step after the saturation, so the gains tint the desaturated
        // colour: in sepia a grey of 100 becomes 120, 95 and 70.
        matrix.postConcat(new ColorMatrix(new float[]{
                contrast * look[3], 0, 0, 0, offset,
                0, contrast * look[4], 0, 0, offset,
                0, 0, contrast * look[5], 0, offset,
                0, 0, 0, 1, 0}));
        // Rows are red, green, blue and alpha, each four multipliers then an offset in 0..255
        // units, the layout CameraRenderer transposes and applyTo reads by index.
        return matrix.getArray();
    }
}
