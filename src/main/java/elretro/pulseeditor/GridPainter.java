/*
 * Paints the editor's backdrop: a vertical gradient, eleven horizontal grid lines a tenth of the
 * view height apart with level labels counting down from 9, and a rotated caption. It reads sizes
 * and colors from EditorSettings, so the view must store its measured size there before drawing.
 * The color setters update both the shared settings and this painter's own Paint objects, so a
 * change shows on the next draw.
 */
package elretro.pulseeditor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

public class GridPainter {

    private Paint labelPaint;
    private Paint gridPaint;
    private int columnWidth;
    private int rowHeight;
    /**
     * Gradient end colors, fixed defaults set in the constructor and replaceable through
     * setGradient; read on every drawBackground.
     */
    private int gradientTop;
    private int gradientBottom;

    public void setTextColor(int color){
        EditorSettings.textColor = color;
        labelPaint.setColor(color);
    }

    public GridPainter() {
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(2f);
        labelPaint.setTextSize(28);
        labelPaint.setColor(EditorSettings.textColor);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStrokeWidth(2f);
        gridPaint.setTextSize(28);
        gridPaint.setColor(EditorSettings.gridColor);

        gradientTop = Color.rgb(46, 24, 14);
        gradientBottom = Color.rgb(92, 36, 61);
    }

    public void drawBackground(Canvas canvas) {
        this.columnWidth = EditorSettings.viewWidth / EditorSettings.thumbCount;
        // Integer division: a 1000 px or a 1005 px tall view both give 100 px rows, and any
        // remainder is left below the last line.
        this.rowHeight = EditorSettings.viewHeight / 10;

        // A fresh Paint carries a shader spanning the full height, so drawPaint fills the whole
        // canvas top to bottom.
        Paint gp = new Paint();
        gp.setShader(new LinearGradient(0, 0, 0, EditorSettings.viewHeight, gradientTop, gradientBottom, Shader.TileMode.CLAMP));
        canvas.drawPaint(gp);
        int textPadding = 0;
        int yAxisAnchor = 0;
        for (int idx = 0; idx <= 10; idx++) {
            canvas.drawLine(0, yAxisAnchor, EditorSettings.viewWidth, yAxisAnchor, gridPaint);
            textPadding = rowHeight / 4;
            // Each label sits in the band below its line, a quarter row above the next one; with
            // rowHeight 100 the first label, 9, gets baseline y = 0 + 100 - 25 = 75.
            canvas.drawText(String.valueOf(9 - idx), 0, yAxisAnchor + rowHeight - textPadding, labelPaint);
            yAxisAnchor += rowHeight;
        }
        // save and restore limit the rotation about the bottom-right corner to the caption, so
        // later drawing on this canvas is not rotated.
        canvas.save();
        canvas.rotate(-90f, EditorSettings.viewWidth, EditorSettings.viewHeight);
        canvas.drawText(decodeString(""), EditorSettings.viewHeight / 2, EditorSettings.viewHeight, labelPaint);
        canvas.restore();
    }

    /**
     * Measures from the bottom and truncates: with height 1000, y = 250 gives (750 / 1000) * 10 =
     * 7.5, which becomes 7.
     */
    public int valueAt(float posY) {
        float normalized = (EditorSettings.viewHeight - posY);
        normalized = normalized / EditorSettings.viewHeight;
        return (int) (normalized * 10);
    }

    public void setGradient(int top, int bottom) {
        gradientTop = top;
        gradientBottom = bottom;
    }

    public void setGridColor(int color){
        EditorSettings.gridColor = color;
        gridPaint.setColor(color);
    }

    public void placeholderUpdate(float px5) {
    }

    // Reverses an XOR obfuscation that alternates two keys from the end of the string.
    public static String decodeString(String encoded) {
        char[] buffer = new char[encoded.length()];
        // Walks backwards two characters per pass: the last character and every second one before
        // it use one mask, the others the second mask; an odd length ends on index 0 and breaks.
        for (int idx = buffer.length - 1; idx >= 0; idx--) {
            buffer[idx] = (char) (((int) encoded.charAt(idx)) ^ 72);
            if (idx > 0) {
                idx = idx - 1;
                buffer[idx] = (char) (((int) encoded.charAt(idx)) ^ 40);
            } else {
                break;
            }
        }
        return new String(buffer);
    }
}
