/*
 * Robolectric tests of the static FilterSettings, applied to solid 100 x 100 bitmaps with native
 * graphics so pixels are real. setUp resets the settings shared by all tests before each one. The
 * tests check the colour matrix of filters 24 and 1, the vignette and the lens blur levels.
 */
package net.prisario.effect;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterSettingsTest {
    private static final int BLUE = Color.rgb(40, 120, 200);

    @Before
    public void setUp() {
        FilterSettings.init(null);
        FilterSettings.applyFilter(null, 0, false, false);
    }

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static int brightness(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    @Test
    public void colorMatrixOfTheFilterIsAppliedToEachPixel() {
        assertEquals(BLUE, FilterSettings.applyTo(filled(BLUE)).getPixel(3, 7));
        FilterSettings.setFilter(24);
        // Filter 24 inverts each channel: (40, 120, 200) becomes (215, 135, 55).
        assertEquals(Color.rgb(215, 135, 55), FilterSettings.applyTo(filled(BLUE)).getPixel(3, 7));
        FilterSettings.setFilter(1);
        assertTrue(brightness(FilterSettings.applyTo(filled(BLUE)).getPixel(3, 7)) > brightness(BLUE));
    }

    @Test
    public void vignetteDarkensTheCornersNotTheCentre() {
        FilterSettings.setVignette(true);
        Bitmap result = FilterSettings.applyTo(filled(Color.WHITE));
        // 760 of the 765 possible means the centre stays nearly white, while the corner falls
        // below 300.
        assertTrue(brightness(result.getPixel(50, 50)) > 760);
        assertTrue(brightness(result.getPixel(0, 0)) < 300);
    }

    @Test
    public void lensBlurKeepsTheCentreSharpAndHighBlursMoreThanLow() {
        // Black left half, white right half: 3 px left of the border
        Bitmap half = filled(Color.BLACK);
        for(int y = 0; y < 100; y++){
            for(int x = 50; x < 100; x++){
                half.setPixel(x, y, Color.WHITE);
            }
        }
        FilterSettings.setLensBlur(true);
        FilterSettings.setLensBlurLevel(0);
        // At level 0, a pixel 3 px from the black-white border stays pure black at the top edge.
        assertEquals(Color.BLACK, FilterSettings.applyTo(half).getPixel(47, 0));
        FilterSettings.setLensBlurLevel(1);
        Bitmap high = FilterSettings.applyTo(half);
        assertTrue(brightness(high.getPixel(47, 0)) > 100);
        // At level 1, the top row near the border takes in white, while row 50 in the middle stays
        // sharp.
        assertEquals(Color.BLACK, high.getPixel(47, 50));
    }
}
