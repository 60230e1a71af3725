package com.game.bam.boys.rjl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Sheet layout: each column is a frame and each row an animation. Mirrored frames sit to the right
 * of all normal frames.
 */
public class Sprite {
	public Bitmap bmp;
	public int cf;			//Current frame
	public int[] cn; 		//Number of frames per animation
	public int ca; 			//Current animation;
	public int _ca;			//Previous animation
	private int lasta = -1;	//Last animation played
	public int na; 			//Number of animations
	
	private int mirror_frame;
	
	public Rect size;
	
	public boolean canmirror = false;
	
	public Paint paint = null;
	
	private long ticksPS = -1; 		//Time between frames
	public long FPS;				//Frames per second
	private long startTime;			//to keep the number of frames per second
	
	public boolean loop;
	
	private long[][] ticks = null;		//Similar to cn, holds animation -> holds a tick array which holds the time of each frame
	
	public Sprite(Bitmap _bmp, Rect _size) {
		bmp = _bmp;
		cf = 0;
		cn = null;
		ca = 0;
		_ca = 0;
		na = 1;
		mirror_frame = 0;
		
		size = _size;
	}
	
	public Sprite(Bitmap _bmp, Rect _size, int[] _cnl, long _FPS, boolean mirror) {
		bmp = _bmp;
		cf = 0;
		cn = _cnl;
		ca = 0;
		_ca = 0;
		na = _cnl.length;
		mirror_frame = 0;
		for (int i=0;i<na;i++)	//Find longest animation
			mirror_frame = _cnl[i] > mirror_frame ? _cnl[i] : mirror_frame;
		// Offset to the mirrored frames is the longest animation's frame count times (right +
		// left). With left 0, right 32 and 4 frames, it is 128 px.
		mirror_frame = (_size.right + _size.left) * mirror_frame;
		
		size = _size;
		ticks = null;
		//Frames per second
		FPS = _FPS;
		// Milliseconds per frame in long division: 12 FPS gives 83 ms. An FPS of 0 throws
		// ArithmeticException.
		ticksPS = 1000 / FPS;
		startTime = System.currentTimeMillis();
		canmirror = mirror;
		
		loop = true;
	}
	
	/**
	 * Per-frame timing: ticks[anim][frame] holds each frame's duration in ms, and FPS stays -1.
	 */
	public Sprite(Bitmap _bmp, Rect _size, int[] _cnl, long[][] _ticks, boolean mirror) {
		bmp = _bmp;
		cf = 0;
		cn = _cnl;
		ca = 0;
		_ca = 0;
		na = _cnl.length;
		mirror_frame = 0;
		for (int i=0;i<na;i++)	//Find longest animation
			mirror_frame = _cnl[i] > mirror_frame ? _cnl[i] : mirror_frame;
		mirror_frame = (_size.right + _size.left) * mirror_frame;
		
		size = _size;
		ticks = _ticks;
		//Frames per second
		FPS = -1;
		ticksPS = -1;
		startTime = System.currentTimeMillis();
		canmirror = mirror;
		
		loop = true;
	}
	
	public Sprite(Rect _size, int[] _cnl, long _FPS, boolean mirror) {
		bmp = null;
		cf = 0;
		cn = _cnl;
		ca = 0;
		_ca = 0;
		na = _cnl.length;
		mirror_frame = 0;
		for (int i=0;i<na;i++)	//Find longest animation
			mirror_frame = _cnl[i] > mirror_frame ? _cnl[i] : mirror_frame;
		mirror_frame = (_size.right + _size.left) * mirror_frame;
		
		size = _size;
		ticks = null;
		//Frames per second
		FPS = _FPS;
		ticksPS = 1000 / FPS;
		startTime = System.currentTimeMillis();
		canmirror = mirror;
		
		loop = true;
	}
	
	public Sprite(Rect _size, int[] _cnl, long[][] _ticks, boolean mirror) {
		bmp = null;
		cf = 0;
		cn = _cnl;
		ca = 0;
		_ca = 0;
		na = _cnl.length;
		mirror_frame = 0;
		for (int i=0;i<na;i++)	//Find longest animation
			mirror_frame = _cnl[i] > mirror_frame ? _cnl[i] : mirror_frame;
		mirror_frame = (_size.right + _size.left) * mirror_frame;
		
		size = _size;
		ticks = _ticks;
		//Frames per second
		FPS = -1;
		ticksPS = -1;
		startTime = System.currentTimeMillis();
		canmirror = mirror;
		
		loop = true;
	}
	
	/**
	 * The bitmap, size rect and arrays are shared, not copied. Only ca, _ca and cf carry over;
	 * paint is not copied, and loop and the start time start fresh.
	 */
	public Sprite copy() {
		Sprite new_s = null;
		
		if (cn != null)
		{
			if (ticks != null)
				new_s = new Sprite(bmp, size, cn, ticks, canmirror);
			else
				new_s = new Sprite(bmp, size, cn, FPS, canmirror);
		}
		else
			new_s = new Sprite(bmp, size);
		
		new_s.ca = ca;
		new_s._ca = _ca;
		new_s.cf = cf;
		
		return new_s;
	}
	
	public void draw(Canvas c, int x_off, int y_off, Rect dst, boolean mirror, boolean animate, long time) {
		if (bmp == null)
			return;
		//Animation changed, restart from the first frame
		if (ca != lasta) {
			cf = 0;
		}
		
		long tPS = -1;
		tPS = ticks == null ? ticksPS : ticks[ca][cf];
		
		
		//Advance to the next frame
		if (cn != null) {
			if (cn[ca] <= 1)
				cf = 0;
			else if (animate && tPS - (time - startTime) <= 10 && (loop || cf < cn[ca] - 1)) {
				// Wraps to frame 0 after the last frame.
				cf = ++cf % cn[ca];
				startTime = time;
			}
		}
		else
			cf = 0;

		//Draw Bitmap
		if (mirror && canmirror) {
			// Each column is width + 2*x_off wide and each row height + y_off tall. With size
			// (0,0,32,32), x_off 2 and cf 1, the source spans x 34 to 70.
			Rect draw_rect = new Rect(size.left - x_off + cf * (size.right - size.left + x_off * 2) + mirror_frame,
								  		size.top - y_off + ca * (size.bottom - size.top + y_off),
								  		(size.right + x_off) + cf * (size.right - size.left + x_off * 2) + mirror_frame,
								  		size.bottom + ca * (size.bottom - size.top + y_off));
			c.drawBitmap(bmp, draw_rect,
					dst, paint);
		}
		else {
			Rect draw_rect = new Rect(size.left - x_off + cf * (size.right - size.left + x_off * 2),
	  								size.top - y_off + ca * (size.bottom - size.top + y_off),
	  								(size.right + x_off) + cf * (size.right - size.left + x_off * 2),
	  								size.bottom + ca * (size.bottom - size.top + y_off));
			c.drawBitmap(bmp, draw_rect,
					dst, paint);
		}
		
		lasta = ca;
	}
	
	public void setAnim(int new_anim, boolean l) {
		// loop is updated even when the animation does not change.
		loop = l;
		// new_anim equal to na leaves the animation unchanged, and anything above na resets to
		// animation 0.
		if (new_anim != na) {
			//if we're going to a non-exsisting animation, reset to animation 0
			if (new_anim > na) {
				ca = 0;
				_ca = 0;
			}
			else {
				ca = new_anim;
				_ca = new_anim;
			}
		}
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long t) {
		startTime = t;
	}
}
