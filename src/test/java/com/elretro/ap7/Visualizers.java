package com.elretro.ap7;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * For the runner (robolectric.properties): Robolectric's Visualizer has no capture-size range or capture rate (native on
 * Android); these are a phone's usual values.
 */
@Implements(Visualizer.class)
public class Visualizers extends ShadowVisualizer {

	@Implementation
	protected static int[] getCaptureSizeRange() {
		return new int[] {128, 1024};
	}

	@Implementation
	protected static int getMaxCaptureRate() {
		return 20000;
	}
}
