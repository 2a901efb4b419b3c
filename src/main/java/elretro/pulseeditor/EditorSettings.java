/*
 * Static layout and color state written mainly by the view and read by GridPainter, PulseThumb and
 * ThumbManager when drawing or laying out. Because every field is static, all PulseEditorView
 * instances share these values.
 */
package elretro.pulseeditor;

public class EditorSettings {
    public static int viewWidth;
    public static int viewHeight;
    public static float thumbSpacing;
    public static float thumbRadius;
    public static float selectedThumbRadius;
    public static int fillColor;
    public static int gridColor;
    public static int textColor;
    public static int thumbColor;
    public static int selectedThumbColor;
    public static float strokeWidth;
    public static int thumbCount;
    public static final int DEFAULT_THUMB_COUNT = 10;

    static {
        thumbCount = DEFAULT_THUMB_COUNT;
    }
}
