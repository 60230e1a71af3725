/*
 * Pairs a decoded bitmap with the filename it was loaded under.
 */
package com.game.bam.boys.rjl;

import android.graphics.Bitmap;

public class BitmapObject {
    public Bitmap bmp;
    public String file;

    public BitmapObject(Bitmap theBitmap, String theFilename) {
        bmp = theBitmap;
        file = theFilename;
    }
}
