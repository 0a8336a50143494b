package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Cuts a bitmap into full-width strips, top to bottom.
 */
class BitmapSlicer
{
	/** Rows of one strip; the last strip holds what is left. */
	private static final int SLICE_HEIGHT = 24;

	static ArrayList<Bitmap> getCutBitmap(Bitmap bitmap)
	{
		ArrayList<Bitmap> slices = new ArrayList<Bitmap>();
		for (int y = 0; y < bitmap.getHeight(); y += SLICE_HEIGHT)
		{
			int height = Math.min(SLICE_HEIGHT, bitmap.getHeight() - y);
			slices.add(Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), height));
		}
		return slices;
	}
}
