/*
 * One tileset image: its firstgid, bitmap, size in width and height, and tile width and height.
 * All of them are set by the constructor.
 */
package com.game.bam.boys.rjl;

import android.graphics.Bitmap;

public class tmxImage {
	public int firstgid = -1;
	public Bitmap bmp = null;
	public int width = 1;
	public int height = 1;
	public int tilewidth = 1;
	public int tileheight = 1;
	
	public tmxImage(int first, Bitmap _bmp, int w, int h, int tw, int th) {
		firstgid = first;
		bmp = _bmp;
		width = w;
		height = h;
		tilewidth = tw;
		tileheight = th;
	}
}
