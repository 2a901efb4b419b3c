/*
 * Paints the backdrop of the touch pad on each frame. It fills the canvas with the background
 * paint, then draws the cell grid lines and two text labels on top. The fill is a vertical
 * gradient unless a custom paint has been set. resize must run first so that the cell sizes are
 * known. Before it runs, both sizes are zero and every line stacks on the left or top edge. The
 * alpha field is shared by the line and text paints: fade lowers it while no touch is active, and
 * resetAlpha restores it.
 */
package elretro.touchpad;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Background grid class
 */
public class BackgroundGrid
{
    /**
     * The setters change these paints in place, so a colour set here holds until the next setter,
     * fade or resetAlpha call.
     */
    private Paint linePaint, textPaint, backgroundPaint;
    /**
     * Text starts this many alpha units more opaque than the lines; with the default of 25, lines
     * start at 25 and text at 75.
     */
    private final int textAlphaBase = 50;
    private int alpha;
    private int cellWidth, cellHeight;
    /**
     * Stored only; they take effect when resize next builds the gradient shader.
     */
    private int gradientTop, gradientBottom;
    /**
     * Once true, resize stops replacing the shader on the background paint.
     */
    private boolean customBackground;

    // backgroundGrid constructor
    public BackgroundGrid()
    {
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        // The assignment inside argb sets the alpha field before the text paint below reads it.
        linePaint.setColor(Color.argb(alpha = TouchPad.defaultAlpha, 150, 150, 150));

        textPaint = new Paint();
        textPaint.setTextSize(30);
        textPaint.setColor(Color.argb(alpha + textAlphaBase, 255, 255, 255));

        backgroundPaint = new Paint();

        gradientTop = Color.rgb(46, 24, 14);
        gradientBottom = Color.rgb(92, 36, 61);

        customBackground = false;
    }

    // function that draws the background onto the canvas
    public void draw(Canvas canvas)
    {
        // drawPaint covers the whole canvas, which erases the previous frame.
        canvas.drawPaint(backgroundPaint);

        float x = 0;
        // Using <= draws one more line than there are columns, so both outer edges get a line; 9
        // columns over 900 px put lines at 0, 100, …, 900.
        for (int n = 0; n <= TouchPad.gridColumns; n++)
        {
            canvas.drawLine(x, 0, x, TouchPad.height, linePaint);
            x += cellWidth;
        }

        float y = 0;
        for (int n = 0; n <= TouchPad.gridRows; n++)
        {
            canvas.drawLine(0, y, TouchPad.width, y, linePaint);
            y += cellHeight;
        }

        canvas.save();
        // Rotating -90 degrees about (text size, height) makes the next text run upward along the
        // left edge.
        canvas.rotate(-90, textPaint.getTextSize(), TouchPad.height);
        canvas.drawText(decode(""), TouchPad.height / 2, TouchPad.height, textPaint);
        // Restoring here keeps the rotation off the second label.
        canvas.restore();
        canvas.drawText(decode(""), TouchPad.width / 2, TouchPad.height, textPaint);
    }

    public void setBackgroundPaint(Paint paint) { backgroundPaint = paint; customBackground = true; }

    public void setLineColor(int backgroundColor)
    {
        linePaint.setColor(backgroundColor);
    }

    public void setTextColor(int textColor)
    {
        textPaint.setColor(textColor);
    }

    public void setGradientColors(int topColor, int bottomColor)
    {
        gradientTop = topColor;
        gradientBottom = bottomColor;
    }

    // function that updates the backgrounds fade value
    public void fade(float frameTime)
    {
        // Each call lowers alpha by exactly one and stops at zero, so from 25 it takes 25 calls to
        // fade out.
        if (alpha > 0)
        {
            alpha--;
            linePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha );
        }
    }

    // function that changes the size of the background to a specified x and y value
    public void resize(int x, int y)
    {
        // Integer division: a width of 1000 over 9 columns gives 111, so the last line lands at
        // 999. A zero column or row count throws ArithmeticException.
        cellWidth = x / TouchPad.gridColumns;
        cellHeight = y / TouchPad.gridRows;

        if (!customBackground)
        {
            // The gradient runs from y = 0 to the given height, and CLAMP repeats the end colours
            // beyond that.
            backgroundPaint.setShader(new LinearGradient(0, 0, 0, y, gradientTop, gradientBottom, Shader.TileMode.CLAMP));
        }
    }

    // function that resets the backgrounds transparent value to default
    public void resetAlpha()
    {
        // Restores both paints, with the text again kept textAlphaBase above the lines.
        linePaint.setAlpha(alpha = TouchPad.defaultAlpha);
        textPaint.setAlpha(alpha + textAlphaBase);
    }

    // Decodes a string, alternating two XOR keys starting from the last character
    public static String decode(final String sequence)
    {
        // The output is as long as the input. The key depends on distance from the end, so the
        // last character gets the first key and the keys then alternate toward the front.
        final char[] decoded = new char[sequence.length()];

        for (int i = decoded.length - 1; i >= 0; i--)
        {
            decoded[i] = (char) (sequence.charAt(i) ^ ((decoded.length - 1 - i) % 2 == 0 ? 0x2b : 0x52));
        }

        return new String(decoded);
    }
}
