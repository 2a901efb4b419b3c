package elretro.touchpad;

/**
 * OnTouchPadListener interface
 */
public interface OnTouchPadListener
{
    /**
     * OnTouch event is raised when a cell is touched
     *
     * @param cellX cellX index
     * @param cellY cellY index
     */
    void OnTouch(int cellX, int cellY);
}
