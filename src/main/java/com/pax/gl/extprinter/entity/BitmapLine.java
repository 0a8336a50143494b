/*
 * Holds a bitmap and its horizontal alignment as one printable line; the getters return both
 * exactly as the constructor stored them.
 */
package com.pax.gl.extprinter.entity;

import android.graphics.Bitmap;

import com.pax.gl.extprinter.inf.ILine;

/**
 * A bitmap; its dark pixels print.
 */
public class BitmapLine implements ILine {
    private final Bitmap bitmap;
    private final EAlign align;

    public BitmapLine(Bitmap bitmap, EAlign align) {
        this.bitmap = bitmap;
        this.align = align;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public EAlign getAlign() {
        return align;
    }
}
