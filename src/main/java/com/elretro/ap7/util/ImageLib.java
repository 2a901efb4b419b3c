package com.elretro.ap7.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileOutputStream;

/**
 * Decodes image files scaled down to a size limit, writes resized JPEG copies and draws rounded
 * photos.
 */
public class ImageLib {

	private static final String PAGENAME	= "ImageLib";
	private static final int DEFAULT_SIZE	= 800;
	private static final int JPEG_QUALITY	= 85;

	private int mnMaxWidth;
	private int mnMaxHeight;

	public ImageLib() {
		this(DEFAULT_SIZE, DEFAULT_SIZE);
	}

	public ImageLib(int anMaxWidth, int anMaxHeight) {
		mnMaxWidth = anMaxWidth;
		mnMaxHeight = anMaxHeight;
	}

	/**
	 * The image at asPath, decoded at most about twice the size limit of this ImageLib. Null when
	 * the file cannot be decoded or memory runs out.
	 */
	public Bitmap GetBitmap(String asPath) {
		return Decode(asPath, mnMaxWidth, mnMaxHeight);
	}

	/**
	 * Writes a JPEG copy of asSrcPath that fits anMaxWidth x anMaxHeight. With abKeepAspect the
	 * proportions are kept, otherwise the copy is stretched to exactly that size. Returns false
	 * when the source cannot be decoded or the copy cannot be written.
	 */
	public boolean ResizeBitmapToFile(String asSrcPath, String asDestPath, int anMaxWidth, int anMaxHeight, boolean abKeepAspect) {
		Bitmap oSource = Decode(asSrcPath, anMaxWidth, anMaxHeight);
		if (oSource == null)
			return false;

		int nWidth = anMaxWidth;
		int nHeight = anMaxHeight;
		if (abKeepAspect) {
			float fScale = Math.min(1f, Math.min((float) anMaxWidth / oSource.getWidth(), (float) anMaxHeight / oSource.getHeight()));
			nWidth = Math.max(1, Math.round(oSource.getWidth() * fScale));
			nHeight = Math.max(1, Math.round(oSource.getHeight() * fScale));
		}
		Bitmap oResized = Bitmap.createScaledBitmap(oSource, nWidth, nHeight, true);

		FileOutputStream oOut = null;
		try {
			oOut = new FileOutputStream(asDestPath);
			return oResized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, oOut);
		} catch (Exception ex) {
			VibeLog.e(PAGENAME, ex);
			return false;
		} finally {
			if (oOut != null) {
				try {
					oOut.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * The image at asPath fitted into anWidth x anHeight with rounded corners (a circle for a
	 * square image). asCaption is not drawn. Null when the file cannot be decoded.
	 */
	public Bitmap ShowRoundedCornerBitmap(String asPath, String asCaption, int anWidth, int anHeight) {
		Bitmap oSource = Decode(asPath, anWidth, anHeight);
		if (oSource == null)
			return null;

		float fScale = Math.min(1f, Math.min((float) anWidth / oSource.getWidth(), (float) anHeight / oSource.getHeight()));
		int nWidth = Math.max(1, Math.round(oSource.getWidth() * fScale));
		int nHeight = Math.max(1, Math.round(oSource.getHeight() * fScale));

		Bitmap oOutput = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		Canvas oCanvas = new Canvas(oOutput);
		Paint oPaint = new Paint();
		oPaint.setAntiAlias(true);

		Rect oSrc = new Rect(0, 0, oSource.getWidth(), oSource.getHeight());
		Rect oDest = new Rect(0, 0, nWidth, nHeight);
		float fRadius = Math.min(nWidth, nHeight) / 2f;
		oCanvas.drawRoundRect(new RectF(oDest), fRadius, fRadius, oPaint);
		oPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		oCanvas.drawBitmap(oSource, oSrc, oDest, oPaint);

		return oOutput;
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps the image at least as large as
	 * the limit.
	 */
	private Bitmap Decode(String asPath, int anMaxWidth, int anMaxHeight) {
		try {
			BitmapFactory.Options oBounds = new BitmapFactory.Options();
			oBounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(asPath, oBounds);
			if (oBounds.outWidth <= 0 || oBounds.outHeight <= 0)
				return null;

			int nSample = 1;
			while (oBounds.outWidth / (nSample * 2) >= anMaxWidth && oBounds.outHeight / (nSample * 2) >= anMaxHeight)
				nSample *= 2;

			BitmapFactory.Options oOptions = new BitmapFactory.Options();
			oOptions.inSampleSize = nSample;
			return BitmapFactory.decodeFile(asPath, oOptions);
		} catch (OutOfMemoryError oe) {
			VibeLog.e(PAGENAME, "Not enough memory to decode " + asPath);
			return null;
		}
	}
}
