/*
 * Mutable float coordinate pair. The view and the thumbs change posX and posY in place rather than
 * allocating new points.
 */
package elretro.pulseeditor;

public class EditorPoint {

    public float posX;
    public float posY;

    public EditorPoint(float x, float y) {
        posX = x;
        posY = y;
    }

    @Override
    public String toString() {
        String formatted=PulseThumb.decodeString("")+posX+GridPainter.decodeString("")+posY+PulseThumb.decodeString("");
        return formatted;
    }
}
