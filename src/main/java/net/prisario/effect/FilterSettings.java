/*
 * Keeps the chosen filter, vignette and lens blur in static fields and renders them in software
 * onto a captured bitmap. init must run first, since the colour matrices are cached there and
 * getColorMatrix and applyTo read that cache. applyTo box-blurs the whole picture once, then for
 * each pixel mixes in the blur by distance from the centre, applies the filter's matrix and
 * darkens by the vignette.
 */
package net.prisario.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import net.prisario.camera.data.filter.FilterLibrary;

//The effect state the activity sets and the preview shader and the saved photo both read
public class FilterSettings {
    public static final float VIGNETTE_STRENGTH = 0.7f;
    // Lens blur radius as a share of the picture's shorter side, for level 0 (low) and 1 (high)
    private static final float[] BLUR_RADIUS = {0.015f, 0.04f};

    private static float[][] colorMatrices;
    /**
     * volatile so a change made on the UI thread is seen by the GL thread's next frame and by the
     * photo worker thread.
     */
    private static volatile int filter;
    private static volatile boolean vignette;
    private static volatile boolean lensBlur;
    private static volatile int lensBlurLevel;

    //Loads the colour matrices of all filters once
    public static synchronized void init(Context context){
        // Later calls keep the first cache; synchronized so two first calls build it only once.
        if(colorMatrices == null){
            colorMatrices = new float[FilterLibrary.COUNT][];
            for(int i = 0; i < FilterLibrary.COUNT; i++){
                colorMatrices[i] = FilterLibrary.getColorMatrix(i);
            }
        }
    }

    public static void applyFilter(Context context, int filter, boolean vignette, boolean lensBlur){
        setFilter(filter);
        setVignette(vignette);
        setLensBlur(lensBlur);
    }

    public static void setFilter(int index){
        filter = index;
    }

    public static int getFilter(){
        return filter;
    }

    public static void setVignette(boolean on){
        vignette = on;
    }

    public static boolean isVignetteOn(){
        return vignette;
    }

    public static void setLensBlur(boolean on){
        lensBlur = on;
    }

    public static boolean isLensBlurOn(){
        return lensBlur;
    }

    public static void setLensBlurLevel(int level){
        lensBlurLevel = level;
    }

    public static float[] getColorMatrix(){
        return colorMatrices[filter];
    }

    public static float getVignetteStrength(){
        return vignette ? VIGNETTE_STRENGTH : 0f;
    }

    //0 when lens blur is off
    public static float getBlurRadius(){
        // lensBlurLevel indexes BLUR_RADIUS, so it must be 0 or 1 while blur is on.
        return lensBlur ? BLUR_RADIUS[lensBlurLevel] : 0f;
    }

    /**
     * The bitmap with the current filter, vignette and lens blur, as the preview shader draws
     * them. d is the squared distance from the centre, 0 there and 1 in the corners: the
     * vignette darkens by VIGNETTE_STRENGTH * d, and the blurred picture is mixed in by 2 * d,
     * so the centre stays sharp.
     */
    public static Bitmap applyTo(Bitmap source){
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Level 1 on a 3000 x 4000 picture gives 0.04 * 3000 = 120 pixels; Math.max keeps any
        // positive radius at one pixel or more.
        float radius = getBlurRadius() * Math.min(width, height);
        int[] blurred = radius > 0 ? boxBlur(pixels, width, height, Math.max(1, Math.round(radius))) : null;
        float[] m = getColorMatrix();
        float vignetteStrength = getVignetteStrength();
        for(int y = 0; y < height; y++){
            for(int x = 0; x < width; x++){
                int i = y * width + x;
                // Pixel centres map to -1..1: with width 100, x = 0 gives -0.99 and x = 99 gives
                // 0.99, so a corner has d of about 0.98 and an edge midpoint 0.5.
                float dx = (2f * x + 1) / width - 1;
                float dy = (2f * y + 1) / height - 1;
                float d = (dx * dx + dy * dy) / 2;
                int c = pixels[i];
                float r = Color.red(c), g = Color.green(c), b = Color.blue(c), a = Color.alpha(c);
                if(blurred != null){
                    // The blur weight reaches 1 at d = 0.5, so from the edge midpoints outwards
                    // the pixel is fully blurred.
                    float k = Math.min(1f, 2 * d);
                    r += (Color.red(blurred[i]) - r) * k;
                    g += (Color.green(blurred[i]) - g) * k;
                    b += (Color.blue(blurred[i]) - b) * k;
                }
                // In a corner with the vignette on, v = 1 - 0.7 * 0.98, about 0.31 of the
                // brightness.
                float v = 1 - vignetteStrength * d;
                // Row i of the 4 x 5 matrix starts at m[5 * i]: multipliers for r, g, b and a,
                // then the offset; alpha itself passes through unchanged.
                pixels[i] = Color.argb((int) a,
                        clamp((m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]) * v),
                        clamp((m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]) * v),
                        clamp((m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]) * v));
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static int clamp(float value){
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static int[] boxBlur(int[] pixels, int width, int height, int radius){
        // Rows first with step 1, then columns with step width; the two one-dimensional passes
        // make a square (2r + 1) x (2r + 1) average.
        return blurLines(blurLines(pixels, width, height, radius, 1, width), height, width, radius, width, 1);
    }

    //Averages each line over 2 * radius + 1 pixels, the edges repeated
    private static int[] blurLines(int[] src, int length, int lines, int radius, int step, int lineStep){
        int[] out = new int[src.length];
        int n = 2 * radius + 1;
        for(int line = 0; line < lines; line++){
            int base = line * lineStep;
            int r = 0, g = 0, b = 0;
            for(int k = -radius; k <= radius; k++){
                int c = src[base + Math.max(0, Math.min(length - 1, k)) * step];
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
            }
            for(int i = 0; i < length; i++){
                out[base + i * step] = Color.argb(Color.alpha(src[base + i * step]), r / n, g / n, b / n);
                // Slide the window one step: add the pixel entering on the right and drop the one
                // leaving on the left, both clamped to the line. With radius 1 the window for i =
                // 0 holds pixels 0, 0, 1; adding 2 and dropping 0 gives the window 0, 1, 2 for i =
                // 1.
                int in = src[base + Math.min(length - 1, i + radius + 1) * step];
                int away = src[base + Math.max(0, i - radius) * step];
                r += Color.red(in) - Color.red(away);
                g += Color.green(in) - Color.green(away);
                b += Color.blue(in) - Color.blue(away);
            }
        }
        return out;
    }
}
