/*
 * One draggable column marker: a position, an integer level and its own Paint, drawn as an
 * outlined circle normally and as a larger filled circle when selected. setY clamps the circle
 * inside the view and recomputes the level from its height, while setValue stores a level without
 * moving anything. Radius and colors are copied from EditorSettings at construction, select and
 * deselect, so setting changes reach a thumb only at those moments.
 */
package elretro.pulseeditor;

import android.graphics.Canvas;
import android.graphics.Paint;

public class PulseThumb {

    private Paint paint;
    private EditorPoint position;
    private int amp;
    /**
     * The current drawn radius; setY and clampY also use it as the margin that keeps the whole
     * circle on screen.
     */
    private float critRadius;

    public PulseThumb(float posX, float posY) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(EditorSettings.thumbColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(EditorSettings.strokeWidth);
        position = new EditorPoint(posX, posY);
        critRadius = EditorSettings.thumbRadius;
        amp = 0;
    }

    public void select() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(EditorSettings.selectedThumbColor);
        critRadius = EditorSettings.selectedThumbRadius;
    }

    /**
     * With height 1000 and radius 10, y = -50 clamps to 10 and gives floor(990 / 1000 * 10) = 9,
     * while y = 1200 clamps to 990 and gives floor(0.1) = 0, so dragged levels range from 0 to 9.
     */
    public void setY(float posY) {
        position.posY = posY;
        if (position.posY - critRadius < 0.0F)
            position.posY = critRadius;
        else if (position.posY + critRadius > EditorSettings.viewHeight)
            position.posY = EditorSettings.viewHeight - critRadius;
        float factor = EditorSettings.viewHeight - position.posY;
        factor = factor / EditorSettings.viewHeight;
        factor = factor * 10;
        factor = (float) Math.floor(factor);
        amp = (int) factor;
    }

    public int getValue() {
        return amp;
    }

    /**
     * Only x is tested: a thumb claims a band one spacing wide centred on it, so with spacing 100
     * a thumb at x = 150 takes touches where 100 < x < 200, and a touch exactly on a boundary
     * matches neither thumb.
     */
    public boolean hitTest(float posX, float posY) {
        float pad = EditorSettings.thumbSpacing / 2;
        return posX > position.posX - pad && posX < position.posX + pad;
    }

    /**
     * Sets the level without moving the circle; a later setY replaces it with the level computed
     * from the clamped position.
     */
    public void setValue(int v) {
        amp = v;
    }

    public void deselect() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(EditorSettings.thumbColor);
        critRadius = EditorSettings.thumbRadius;
    }

    public void updateStrokeWidth() {
        paint.setStrokeWidth(EditorSettings.strokeWidth);
    }

    /**
     * Clamps the stored position inside the view using the current radius.
     */
    public void clampY(float posY) {
        if (position.posY - critRadius < 0)
            position.posY = critRadius;
        else if (position.posY + critRadius > EditorSettings.viewHeight)
            position.posY = EditorSettings.viewHeight - critRadius;
    }

    public void drawOn(Canvas canvas) {
        canvas.drawCircle(position.posX, position.posY, critRadius, paint);
    }

    public EditorPoint getPosition() {
        return position;
    }

    // Reverses an XOR obfuscation that alternates two keys from the end of the string.
    public static String decodeString(String encoded) {
        char[] buffer = new char[encoded.length()];
        // Same backward two-at-a-time walk as GridPainter's helper, but with different masks.
        for (int idx = buffer.length - 1; idx >= 0; idx--) {
            buffer[idx] = (char) (((int) encoded.charAt(idx)) ^ 22);
            if (idx > 0) {
                idx = idx - 1;
                buffer[idx] = (char) (((int) encoded.charAt(idx)) ^ 24);
            } else {
                break;
            }
        }
        return new String(buffer);
    }
}
