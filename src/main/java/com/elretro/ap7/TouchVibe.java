package com.elretro.ap7;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Older touch surface of the fantasy editor. It keeps the touch state the editor drives
 * (playing, pressed, last touch point, last replayed "strength|speed" pattern); the editor
 * never adds it to the screen.
 */
public class TouchVibe extends View {
	private final int mnWidth, mnHeight;	// size of the pad the editor measured
	private boolean mbPlay = false;
	private boolean mbClick = false;
	private float mfX, mfY;
	private String msPattern = "";

	public TouchVibe(Context context, int nWidth, int nHeight) {
		super(context);
		mnWidth = nWidth;
		mnHeight = nHeight;
	}

	public void setPlay(boolean bPlay) {
		mbPlay = bPlay;
	}

	public boolean getPlay() {
		return mbPlay;
	}

	public void setClick(boolean bClick) {
		mbClick = bClick;
	}

	public void detectPulse(MotionEvent event) {
		mfX = event.getX();
		mfY = event.getY();
	}

	public void animateTouchPad(String sPattern) {
		msPattern = sPattern;
		postInvalidate();
	}

	public void onStop() {
		mbPlay = false;
		mbClick = false;
	}
}
