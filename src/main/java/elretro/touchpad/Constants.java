/*
 * Holds compile-time flags and labels; three labels go through Vector2.decode and one is stored as
 * is.
 */
package elretro.touchpad;

/**
 * Constants class
 */
public final class Constants
{
    public static final boolean DEBUG = false;
    public static final int MODE = 1;
    public static final String LABEL_A = Vector2.decode("");
    public static final String LABEL_B = Vector2.decode("");
    public static final String LABEL_C = "";
    public static final String LABEL_D = Vector2.decode("");
}
