/*
 * Holds fixed flags and strings. Three of the strings are produced during class initialization by
 * the decodeString helpers in PulseThumb and GridPainter.
 */
package elretro.pulseeditor;

public final class EditorConstants {
    public final static boolean debugEnabled = false;
    public final static String empty = "";
    public final static String prefix = PulseThumb.decodeString("");
    public final static String separator = GridPainter.decodeString("");
    public final static String suffix = PulseThumb.decodeString("");
    public final static int version = 1;
}
