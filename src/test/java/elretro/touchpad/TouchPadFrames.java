package elretro.touchpad;

/**
 * Runs the touch pad's frame update, which its render thread does on a device: Robolectric creates
 * no surface, so that thread never draws a frame.
 */
public final class TouchPadFrames {

	private TouchPadFrames() {
	}

	public static void frame(TouchPad pad, float seconds) {
		pad.update(seconds);
	}
}
