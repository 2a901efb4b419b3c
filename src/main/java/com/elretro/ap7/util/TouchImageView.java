/*
 * Keeps one Matrix as the image transform. FitImage resets it to a fitted, centred layout whenever
 * the drawable or the view size changes. Pinches post a clamped scale about the gesture focus and
 * drags post translations, each followed by KeepInside. mfZoom tracks zoom relative to the fitted
 * layout and gates both dragging and parent touch interception.
 */
package com.elretro.ap7.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted and centred, and lets the user zoom it with two fingers
 * (1x to MAX_SCALE) and drag it while zoomed.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix moMatrix = new Matrix();
	private final ScaleGestureDetector moScaleDetector;

	private float mfZoom = 1f;
	private float mfLastX, mfLastY;
	private boolean mbDragging = false;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type makes setImageMatrix take effect; other scale types would ignore
		// moMatrix.
		setScaleType(ScaleType.MATRIX);
		moScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mfZoom = 1f;
		FitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mfZoom = 1f;
		FitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first, so isInProgress is current when the move
		// below is handled.
		moScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mfLastX = event.getX();
				mfLastY = event.getY();
				mbDragging = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging is blocked during a pinch and at 1x, where the fitted image has nothing
				// to pan.
				if (mbDragging && !moScaleDetector.isInProgress() && mfZoom > 1f) {
					moMatrix.postTranslate(event.getX() - mfLastX, event.getY() - mfLastY);
					KeepInside();
				}
				mfLastX = event.getX();
				mfLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the remaining finger goes on dragging from where it is
				int nKeep = event.getActionIndex() == 0 ? 1 : 0;
				mfLastX = event.getX(nKeep);
				mfLastY = event.getY(nKeep);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mbDragging = false;
				break;
		}
		// let parents (a ViewPager) page when the image is not zoomed
		getParent().requestDisallowInterceptTouchEvent(mfZoom > 1f || event.getPointerCount() > 1);
		return true;
	}

	/** Image fitted into the view and centred. */
	private void FitImage() {
		Drawable oDrawable = getDrawable();
		if (oDrawable == null || getWidth() == 0 || getHeight() == 0
				|| oDrawable.getIntrinsicWidth() <= 0 || oDrawable.getIntrinsicHeight() <= 0)
			return;

		// The fit scale is the smaller ratio: view 1080x1920 and image 2000x1000 give min(0.54,
		// 1.92) = 0.54, so the image is drawn at 1080x540 and shifted down (1920 - 540) / 2 = 690.
		float fScale = Math.min((float) getWidth() / oDrawable.getIntrinsicWidth(), (float) getHeight() / oDrawable.getIntrinsicHeight());
		moMatrix.reset();
		moMatrix.postScale(fScale, fScale);
		moMatrix.postTranslate((getWidth() - oDrawable.getIntrinsicWidth() * fScale) / 2f,
				(getHeight() - oDrawable.getIntrinsicHeight() * fScale) / 2f);
		setImageMatrix(moMatrix);
	}

	/** Moves the image back so it covers the view where it is larger, and is centred where not. */
	private void KeepInside() {
		Drawable oDrawable = getDrawable();
		if (oDrawable == null)
			return;

		float[] values = new float[9];
		moMatrix.getValues(values);
		float fWidth = oDrawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		float fHeight = oDrawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];

		float dx = Correction(values[Matrix.MTRANS_X], fWidth, getWidth());
		float dy = Correction(values[Matrix.MTRANS_Y], fHeight, getHeight());
		moMatrix.postTranslate(dx, dy);
		setImageMatrix(moMatrix);
	}

	/**
	 * Returns the shift for one axis. An image smaller than the view is centred. A larger one has
	 * any gap at either edge closed: view 1080 and image 2160 at -1500 end at 660, so the image
	 * moves by 420.
	 */
	private static float Correction(float afTrans, float afImage, float afView) {
		if (afImage <= afView)
			return (afView - afImage) / 2f - afTrans;
		if (afTrans > 0)
			return -afTrans;
		if (afTrans + afImage < afView)
			return afView - (afTrans + afImage);
		return 0;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float fFactor = detector.getScaleFactor();
			// The new zoom is clamped to 1..MAX_SCALE and the factor is recomputed from it: zoom
			// 3.5 times 1.5 clamps to 4, so the matrix scales by 4 / 3.5 ≈ 1.14.
			float fNewZoom = Math.max(1f, Math.min(MAX_SCALE, mfZoom * fFactor));
			fFactor = fNewZoom / mfZoom;
			mfZoom = fNewZoom;

			moMatrix.postScale(fFactor, fFactor, detector.getFocusX(), detector.getFocusY());
			KeepInside();
			return true;
		}
	}
}
