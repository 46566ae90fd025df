/*
 * Robolectric tests of ShadowPainter, drawing into a 100 by 100 ARGB bitmap and reading pixel
 * alpha with small tolerances. They check the rect shadow's fade from bottom to top, the arc
 * shadow's fade outward around a clear slice, the colour paint that setBaseColor derives, and that
 * an empty oval with a negative sweep draws nothing.
 */
package ui.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowPainterTest {
    private final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(bitmap);
    private final ShadowPainter painter = new ShadowPainter(Color.BLACK);

    private int alpha(int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void rectShadowFadesFromTheColourAtTheBottomToNothingAtTheTop() {
        painter.drawRectShadow(canvas, new Matrix(), new RectF(0, 50, 100, 100), 50);

        // The bottom row carries the full alpha 0x44 (68), give or take 2.
        assertTrue(Math.abs(alpha(50, 99) - 0x44) <= 2);
        assertTrue(alpha(50, 50) < alpha(50, 99) && alpha(50, 50) > alpha(50, 1));
        assertTrue(alpha(50, 1) <= 2);
    }

    @Test
    public void arcShadowFadesOutwardsAroundTheUnpaintedSlice() {
        // The oval spans 40 to 60 around centre 50, with a shadow 20 wide and a sweep from 0 to 90
        // degrees.
        painter.drawArcShadow(canvas, new Matrix(), new RectF(40, 40, 60, 60), 20, 0, 90);

        // (55,55) lies inside the swept quarter, and (50,25) lies outside the shadow, so both stay
        // clear.
        assertEquals(0, alpha(55, 55));
        assertEquals(0, alpha(50, 25));
        assertTrue(Math.abs(alpha(57, 57) - 0x44) <= 4);
        // Alpha falls going outward along the diagonal from 57 to 64 to 70.
        assertTrue(alpha(64, 64) < alpha(57, 57) && alpha(64, 64) > alpha(70, 70));
        assertTrue(alpha(70, 70) <= 4);
    }

    @Test
    public void setBaseColorDerivesTheColourPaint() {
        painter.setBaseColor(Color.RED);

        // The colour paint keeps alpha 0x44 and takes its red, green and blue from the base
        // colour.
        assertEquals(0x44FF0000, painter.getColorPaint().getColor());
    }

    @Test
    public void anEmptyOvalWithANegativeSweepDrawsNothing() {
        // The oval has zero width and height.
        painter.drawArcShadow(canvas, new Matrix(), new RectF(10, 10, 10, 10), 5, 0, -90);

        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                assertEquals(0, bitmap.getPixel(x, y));
            }
        }
    }
}
