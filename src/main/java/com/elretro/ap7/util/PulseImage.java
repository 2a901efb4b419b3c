/*
 * Renders an int array as a PNG of columns of stacked rounded boxes, one column per element,
 * filled from the bottom up. DrawPulse sizes the bitmap from the fixed box metrics. It walks each
 * column from the bottom row upward, calling DrawBox or DrawEmpty, then compresses the result to
 * the file. DrawBox reads mnGuideTop, which DrawPulse must set first.
 */
package com.elretro.ap7.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PulseImage {

	public PulseImage() {
	}

	public boolean DrawPulse( String strFilename, int[] naParam) {

		maPulse = naParam;

		mnColumn = maPulse.length;

		int		nLoop1;
		int		nLoop2;

		FileOutputStream outStream = null;

		File file = new File(strFilename);

		try {
			outStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			return	false;
		}

		// For 10 columns the image is (18+2)*10+8-2 = 206 by (4+2)*9+8-2 = 60 pixels.
		Bitmap bitmap = Bitmap.createBitmap((mnWidth+mnPadding)*mnColumn+mnMargin*2-mnPadding, (mnHeight+mnPadding)*mnMaxRow+mnMargin*2-mnPadding, Bitmap.Config.ARGB_8888);

		Canvas	canvas = new Canvas(bitmap);

		int		left;
		int		top;

		left = mnMargin;
		// Top of the bottom row is 4+36+16-4 = 52; moving up by 6 eight times ends at 4, the
		// margin.
		mnGuideTop = mnMargin + mnHeight*mnMaxRow + mnPadding*(mnMaxRow-1) - mnHeight;		// for draw gradient direction

		top = mnGuideTop;

		for( nLoop1 = 0 ; nLoop1 < mnColumn ; nLoop1++ ) {

			for( nLoop2 = 0 ; nLoop2 < mnMaxRow ; nLoop2++ ) {

				// A value of 3 fills rows 0-2; zero or negative leaves the column empty, and
				// values above 9 fill every row.
				if( maPulse[nLoop1] > 0 ) {
					if( nLoop2 < maPulse[nLoop1] ) {

						DrawBox(canvas, left, top);
					} else {

						DrawEmpty(canvas, left, top);
					}
				} else {
					DrawEmpty(canvas, left, top);
				}

				top -= mnHeight + mnPadding;
			}

			left += mnWidth + mnPadding;
			top = mnGuideTop;
		}

		boolean	bResult = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);

		try {
			outStream.close();
		} catch (IOException e) {
			return	false;
		}

		return	bResult;
	}

	private void DrawBox(Canvas canvas, int left, int top) {

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// with alpha
		final int	array[] = { Color.argb(255, 243, 10, 10), Color.argb(255, 226, 150, 28), Color.argb(255, 255, 240, 0), Color.argb(255, 25, 235, 40), Color.argb(255, 0, 166, 80) };
		final float	position[] = { 0.0f, 0.1f, 0.4f, 0.8f, 1.00f };

		// Every box shares one vertical gradient running from the top margin to the bottom row, so
		// a box's color depends on its height.
		Shader shader = new LinearGradient(0, mnMargin, 0, mnGuideTop, array, position, Shader.TileMode.CLAMP);

		paint.setShader(shader);
		paint.setStyle(Paint.Style.FILL);

		RectF rect = new RectF();
		rect.set(left, top, left+mnWidth, top+mnHeight);

		canvas.drawRoundRect(rect, 2, 2, paint);
	}

	private void DrawEmpty(Canvas canvas, int left, int top) {

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		paint.setStyle(Paint.Style.FILL);

		paint.setARGB(255, 235, 235, 235);

		RectF rect = new RectF();
		rect.set(left, top, left+mnWidth, top+mnHeight);

		canvas.drawRoundRect(rect, 2, 2, paint);
	}

	// private member
	private int	mnWidth = 18;
	private int	mnHeight = 4;
	private int	mnPadding = 2;
	private int	mnMargin = 4;

	private int	mnColumn = 10;
	private int	mnMaxRow = 9;

	private int	mnGuideTop;
	private int[]maPulse = null;
}
