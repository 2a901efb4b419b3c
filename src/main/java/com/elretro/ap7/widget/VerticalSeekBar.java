package com.elretro.ap7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn and dragged vertically: the minimum is at the bottom, the maximum at the top.
 * The listener gets onStartTrackingTouch on touch-down, onProgressChanged (from setProgress) while
 * dragging and onStopTrackingTouch on release.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener moListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		moListener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// the bar is laid out sideways: its length is the view height
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// re-places the thumb for the rotated layout
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (moListener != null)
					moListener.onStartTrackingTouch(this);
				setPressed(true);
				TrackTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				TrackTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				TrackTouch(event);
				setPressed(false);
				if (moListener != null)
					moListener.onStopTrackingTouch(this);
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (moListener != null)
					moListener.onStopTrackingTouch(this);
				break;
		}
		return true;
	}

	private void TrackTouch(MotionEvent event) {
		int nHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (nHeight <= 0)
			return;

		float fPos = (getHeight() - getPaddingBottom() - event.getY()) / nHeight;
		fPos = Math.max(0f, Math.min(1f, fPos));
		// setProgress reports the change to the listener
		setProgress(Math.round(fPos * getMax()));
	}
}
