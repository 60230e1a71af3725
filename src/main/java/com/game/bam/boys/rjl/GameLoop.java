/*
 * Runs the game's frames on its own thread until setRunning(false) clears the flag the loop tests.
 * Each pass draws under the view's lock, counts frames for the rate that currentFPS reports, and
 * paces itself against a fixed schedule of frame slots.
 */
package com.game.bam.boys.rjl;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * The drawing thread of GameView. While running it locks the view's surface canvas, has the view
 * draw a frame into it, posts the frame, and sleeps off what is left of the frame's time.
 */
public class GameLoop extends Thread {
	public static final int TARGET_FPS = 60;
	/**
	 * This is 1000000000 / 60 in whole nanoseconds, 16666666, so each slot is a little under 1/60
	 * s.
	 */
	private static final long FRAME_NS = 1000000000L / TARGET_FPS;
	
	private GameView view;
	private volatile boolean running = false;
	
	/**
	 * Frames per second measured over the last second. It starts at the target and is never
	 * below 1, since GameView divides by it.
	 */
	private volatile double fps = TARGET_FPS;
	
	public GameLoop(GameView view) {
		this.view = view;
	}
	
	public void setRunning(boolean run) {
		running = run;
	}
	
	public double currentFPS() {
		return fps;
	}
	
	@Override
	public void run() {
		SurfaceHolder holder = view.getHolder();
		long countStart = System.currentTimeMillis();
		int frames = 0;
		long nextFrame = System.nanoTime();
		
		while (running) {
			
			// Draw one frame into the locked canvas and post it
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				// Input handed to the view from other threads waits for the frame to finish
				synchronized (view) {
					view.onDraw(c);
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			
			// Measure the frame rate once a second
			frames++;
			long now = System.currentTimeMillis();
			if (now - countStart >= 1000) {
				// For example, 45 frames over 1500 ms gives 30.0. The floor of 1 covers a long
				// stall.
				fps = Math.max(1, frames * 1000.0 / (now - countStart));
				frames = 0;
				countStart = now;
			}
			
			// Keep a steady frame rate: each frame has its slot, and a late frame starts the count anew
			nextFrame += FRAME_NS;
			long wait = nextFrame - System.nanoTime();
			if (wait > 0) {
				try {
					// The wait is split into whole milliseconds and leftover nanoseconds: 16500000
					// ns becomes 16 ms and 500000 ns.
					sleep(wait / 1000000, (int) (wait % 1000000));
				} catch (InterruptedException e) {
				}
			} else if (wait < -FRAME_NS) {
				// The loop is more than a whole slot behind, so the schedule restarts from now
				// rather than racing through the missed frames to catch up.
				nextFrame = System.nanoTime();
			}
		}
	}
}
