/*
 * Draws the tab row's selection indicator from state pushed in by onViewPagerPageChanged: the
 * selected position and the fraction scrolled toward the next tab. onDraw uses the custom
 * colorizer when one is set, else the simple one. It interpolates the bar's edges and colour
 * between the two tabs, then paints the bottom border across the full width. Each setter calls
 * invalidate, so the next frame shows the change.
 */
package com.elretro.ap7.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside SlidingTabLayout. It draws a thin bottom border and, under the
 * selected tab, an indicator bar that slides between tabs as the ViewPager scrolls.
 */
class SlidingTabStrip extends LinearLayout {

	private static final int INDICATOR_THICKNESS_DIPS	= 3;
	private static final int BORDER_THICKNESS_DIPS		= 1;
	private static final int BORDER_COLOR				= 0x26000000;
	private static final int DEFAULT_INDICATOR_COLOR	= 0xFF33B5E5;

	private final int mnIndicatorThickness;
	private final int mnBorderThickness;
	private final Paint moIndicatorPaint = new Paint();
	private final Paint moBorderPaint = new Paint();

	private SlidingTabLayout.TabColorizer moCustomColorizer;
	private final SimpleTabColorizer moDefaultColorizer = new SimpleTabColorizer();

	private int mnSelectedPosition;
	private float mfSelectionOffset;

	SlidingTabStrip(Context context) {
		super(context);
		// LinearLayout skips onDraw by default; without this the indicator and border would never
		// be painted.
		setWillNotDraw(false);

		float density = getResources().getDisplayMetrics().density;
		// Dips become pixels truncated by the int cast: at density 1.5 the bar is 4 px (4.5 cut
		// down) and the border 1 px.
		mnIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
		mnBorderThickness = (int) (BORDER_THICKNESS_DIPS * density);
		moBorderPaint.setColor(BORDER_COLOR);
		moDefaultColorizer.setIndicatorColors(DEFAULT_INDICATOR_COLOR);
	}

	void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
		moCustomColorizer = customTabColorizer;
		invalidate();
	}

	void setSelectedIndicatorColors(int... colors) {
		// the simple colours replace a custom colorizer
		moCustomColorizer = null;
		moDefaultColorizer.setIndicatorColors(colors);
		invalidate();
	}

	void onViewPagerPageChanged(int position, float positionOffset) {
		mnSelectedPosition = position;
		mfSelectionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();
		final SlidingTabLayout.TabColorizer colorizer = moCustomColorizer != null ? moCustomColorizer : moDefaultColorizer;

		// A position at or beyond the current tab count draws no indicator, only the border.
		if (childCount > 0 && mnSelectedPosition < childCount) {
			View selectedTitle = getChildAt(mnSelectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = colorizer.getIndicatorColor(mnSelectedPosition);

			// On the last tab there is no next child, so the offset is ignored there.
			if (mfSelectionOffset > 0f && mnSelectedPosition < (childCount - 1)) {
				int nextColor = colorizer.getIndicatorColor(mnSelectedPosition + 1);
				// The next tab's colour is weighted by the offset: at 0.25 the bar is a quarter
				// next colour and three quarters current colour.
				if (color != nextColor)
					color = BlendColors(nextColor, color, mfSelectionOffset);

				View nextTitle = getChildAt(mnSelectedPosition + 1);
				// Each edge is interpolated linearly: current left 0, next left 200 and offset
				// 0.25 give 0.25*200 + 0.75*0 = 50.
				left = (int) (mfSelectionOffset * nextTitle.getLeft() + (1f - mfSelectionOffset) * left);
				right = (int) (mfSelectionOffset * nextTitle.getRight() + (1f - mfSelectionOffset) * right);
			}

			moIndicatorPaint.setColor(color);
			canvas.drawRect(left, height - mnIndicatorThickness, right, height, moIndicatorPaint);
		}

		canvas.drawRect(0, height - mnBorderThickness, getWidth(), height, moBorderPaint);
	}

	/** ratio 1 gives color1, 0 gives color2. */
	private static int BlendColors(int color1, int color2, float ratio) {
		final float inverse = 1f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverse);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverse);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverse);
		// Color.rgb makes the result fully opaque, so any alpha in the tab colours is dropped when
		// they blend.
		return Color.rgb((int) r, (int) g, (int) b);
	}

	private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
		private int[] maIndicatorColors;

		@Override
		public final int getIndicatorColor(int position) {
			// Colours repeat by position: with two colours, tab 3 takes colour 1.
			return maIndicatorColors[position % maIndicatorColors.length];
		}

		void setIndicatorColors(int... colors) {
			maIndicatorColors = colors;
		}
	}
}
