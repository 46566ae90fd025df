/*
 * Paints soft shadows for rounded corners and straight edges onto a Canvas, under a given matrix.
 * One base color gives three shades at alpha 0x44, 0x14 and 0 that fade outward. Arcs use a radial
 * gradient and edges a linear one. The gradient color and stop arrays are static, so all instances
 * share them and each draw overwrites them. Both draw methods change the RectF they are passed.
 */
package ui.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {
    private final Path arcPath = new Path();
    private Paint shadowPaint = new Paint();
    private final Paint arcPaint;
    private final Paint rectPaint;
    private final Paint colorPaint = new Paint();

    private int startColor, midColor, endColor;

    public ShadowPainter() {
        this(Color.BLACK);
    }

    public ShadowPainter(int baseColor) {
        setBaseColor(baseColor);

        // A color of 0 is fully transparent, so filling arcPath with this paint shows nothing
        // visible.
        shadowPaint.setColor(0);

        arcPaint = new Paint(Paint.DITHER_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);
        rectPaint = new Paint(arcPaint);
    }

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF oval,
                              int radius, float startAngle, float sweep) {
        // A negative sweep uses reversed colors and skips the arc clipping and the inset.
        boolean inverse = sweep < 0;

        final int[] colors;
        if (inverse) {
            // Negative sweep: reversed gradient, no arc clipping and no inset
            colors = radialColors;
            colors[0] = 0;
            colors[1] = endColor;
            colors[2] = midColor;
            colors[3] = startColor;
        } else {
            arcPath.rewind();
            arcPath.moveTo(oval.centerX(), oval.centerY());
            arcPath.arcTo(oval, startAngle, sweep);
            arcPath.close();
            // Grows the oval by radius on every side so the gradient covers the ring outside the
            // arc; this changes the caller's RectF.
            oval.inset(-radius, -radius);

            colors = radialColors;
            colors[0] = 0;
            colors[1] = startColor;
            colors[2] = midColor;
            colors[3] = endColor;
        }
        float ovalWidth = oval.width();
        float offset = ovalWidth / 2;
        // RadialGradient needs a radius above zero, so an empty oval draws nothing.
        if (offset <= 0) return;

        // radius / offset is float division. For a 40-wide oval and radius 8: offset 20, fraction
        // 0.6, stops {0, 0.6, 0.8, 1}. That is transparent inside 0.6, then startColor fading to
        // endColor at the rim.
        float offsetFraction = 1 - radius / offset;
        radialStops[1] = offsetFraction;
        radialStops[2] = (1 - offsetFraction) / 2 + offsetFraction;
        arcPaint.setShader(new RadialGradient(oval.centerX(), oval.centerY(),
                offset, radialColors, radialStops, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);
        if (!inverse) {
            // Clipping out the arc's own wedge keeps the shadow off the shape's inner area.
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, shadowPaint);
        }
        // useCenter true draws a pie wedge, so the gradient fills from the center out.
        canvas.drawArc(oval, startAngle, sweep, true, arcPaint);
        canvas.restore();
    }

    private static final float[] linearStops = {0, 0.5f, 1};
    private static final int[] linearColors = new int[3];

    public void drawRectShadow(Canvas canvas, Matrix matrix, RectF rect, int radius) {
        // The bottom stays put and the top rises by radius. For top 10, bottom 20 and radius 4,
        // the result is top 6, bottom 20. The gradient runs from transparent at the top to
        // startColor at the bottom edge.
        rect.bottom += radius;
        rect.offset(0, -radius);
        final float left = rect.left;
        final float top = rect.top;
        linearColors[0] = endColor;
        linearColors[1] = midColor;
        linearColors[2] = startColor;

        rectPaint.setShader(new LinearGradient(left, top, left, rect.bottom,
                linearColors, linearStops, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rect, rectPaint);
        canvas.restore();
    }

    private static final int[] radialColors = new int[4];
    private static final float[] radialStops = {0, 0, 0.5f, 1};

    public Paint getColorPaint() {
        return colorPaint;
    }

    public void setBaseColor(int baseColor) {
        // Stores the three shadow shades from most to least opaque; colorPaint gets the darkest
        // one.
        startColor = ColorUtils.setAlphaComponent(baseColor, 0x44);
        midColor = ColorUtils.setAlphaComponent(baseColor, 0x14);
        endColor = ColorUtils.setAlphaComponent(baseColor, 0x0);
        colorPaint.setColor(startColor);
    }
}
