/*
 * Stands in for the phone around MainActivity: it launches the activity, gives GameView a surface
 * whose canvas draws into a bitmap, sends touches and keys, and pumps the main looper in real time
 * while the game's own thread draws. start must run before anything else, because it sets
 * controller, activity, view and screen. report runs on every looper pass and logs only what
 * changed, and the tests read that log as text.
 */
package com.game.bam.boys.rjl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does a device's part for MainActivity under Robolectric: the screen (a surface whose canvas is
 * a bitmap), the touch screen, the keys and the lifecycle calls, while the main looper keeps
 * running what the app posts to it. Everything the game does comes from its own classes.
 */
public class Device {

	/** The surface of a SurfaceView: lockCanvas draws into a bitmap of the view's size. */
	@Implements(SurfaceView.class)
	public static class ShadowScreen extends ShadowSurfaceView {
		/**
		 * Each shadowed SurfaceView gets its own Screen, which it returns as its holder.
		 */
		private final Screen screen = new Screen();

		@Implementation
		protected SurfaceHolder getHolder() {
			return screen;
		}
	}

	/**
	 * start sets frame before calling any callback, so lockCanvas always has a bitmap to wrap.
	 */
	public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		private final ReentrantLock lock = new ReentrantLock();
		Bitmap frame;
		int frames;

		@Override
		public Canvas lockCanvas() {
			// The lock stays held until unlockCanvasAndPost, so copy and save never see a frame
			// that the game's thread has only half drawn.
			lock.lock();
			return new Canvas(frame);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// frames counts posted frames; tests compare its value before and after a run.
			frames++;
			lock.unlock();
		}

		/** The last frame posted. */
		Bitmap copy() {
			lock.lock();
			try {
				// The copy lets pixels be read after the lock is released while drawing goes on.
				return frame.copy(Bitmap.Config.ARGB_8888, false);
			} finally {
				lock.unlock();
			}
		}

		void save(String file) throws IOException {
			lock.lock();
			try (FileOutputStream out = new FileOutputStream(file)) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				lock.unlock();
			}
		}
	}

	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public GameView view;
	public Screen screen;
	private final PrintStream log;
	private String lastState = "", lastDialog = null, lastToast = null;
	/**
	 * Starts at the count already shown, so toasts from before this Device are not logged again.
	 */
	private int toasts = ShadowToast.shownToastCount();

	public Device(PrintStream log) {
		this.log = log;
		// Remembers the dialog already showing, so a Device made by restart does not log it a
		// second time.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null) lastDialog = text(d);
	}

	private static String text(AlertDialog d) {
		ShadowAlertDialog sd = Shadow.extract(d);
		return "dialog: " + sd.getTitle() + " | " + sd.getMessage();
	}

	/** Launches MainActivity as the system does, then gives the view its surface. */
	public Device start() {
		// setup takes the activity through create, start and resume and makes it visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = find((ViewGroup) activity.getWindow().getDecorView());
		screen = (Screen) view.getHolder();
		// The audio system reports the game's sounds loaded
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "soundSystem"), "soundPool");
		// soundSystem and its SoundPool are private fields reached by reflection. The load
		// listener is called once with sample id 0 and status 0, the success status.
		SoundPool.OnLoadCompleteListener loaded = ReflectionHelpers.getField(Shadow.extract(pool), "listener");
		loaded.onLoadComplete(pool, 0, 0);
		// The bitmap matches the laid-out view, so the game draws at its true size.
		screen.frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback cb : screen.getCallbacks()) {
			cb.surfaceCreated(screen);
			cb.surfaceChanged(screen, 0, view.getWidth(), view.getHeight());
		}
		return this;
	}

	private static GameView find(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof GameView) return (GameView) v;
			// The search is depth-first and the first GameView found wins; null comes back when
			// there is none.
			if (v instanceof ViewGroup && find((ViewGroup) v) != null) return find((ViewGroup) v);
		}
		return null;
	}

	/** Lets ms of real time pass while the main looper runs what is posted to it. */
	public void run(long ms) {
		// Because this is a do-while, even ms 0 idles the looper and reports once.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			report();
			try {
				// Each sleep lasts at most 10 ms and is never negative.
				Thread.sleep(Math.min(10, Math.max(0, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Waits up to ms for a condition, running the looper meanwhile. */
	public boolean waitFor(long ms, java.util.function.BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			// The condition is checked again after each 20 ms run, so a condition met at the last
			// moment still returns true.
			if (System.currentTimeMillis() > end) return false;
			run(20);
		}
		return true;
	}

	public void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		// The event is recycled once the view has handled it.
		e.recycle();
	}

	/** A finger down and up, held long enough for a few frames to see it. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		run(100);
		touch(MotionEvent.ACTION_UP, x, y);
		run(100);
	}

	public void key(int action, int code) {
		// The key goes through the activity, so the activity's own key handling runs as it would
		// on a device.
		activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0));
	}

	public void press(int code) {
		key(KeyEvent.ACTION_DOWN, code);
		// The key is held for 150 ms, so the frames between down and up see it held.
		run(150);
		key(KeyEvent.ACTION_UP, code);
		run(100);
	}

	/** The user leaves the app and comes back later: a fresh start with the preferences kept. */
	public Device restart() {
		// The old activity ends and its surface goes away. The new Device writes to the same log,
		// and the application's preferences stay.
		controller.pause().stop().destroy();
		close();
		return new Device(log).start();
	}

	/** The surface goes away, and with it the game's drawing thread. */
	public void close() {
		for (SurfaceHolder.Callback cb : screen.getCallbacks()) {
			cb.surfaceDestroyed(screen);
		}
	}

	public void save(String file) throws IOException {
		screen.save(file);
		log.println("frame saved: " + file);
	}

	/** Prints what changed: the game state with round, lives and score, dialogs, toasts, intents. */
	public void report() {
		GameWorld gw = view.gw;
		// gw or gameState may still be null before the world is built.
		if (gw != null && view.gameState != null) {
			String s = "state " + view.gameState + " round " + gw.roundNum + " lives " + gw.nLives
					+ " score " + gw.curScore + " max " + gw.maxScore;
			if (!s.equals(lastState)) log.println(lastState = s);
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && !text(d).equals(lastDialog)) log.println(lastDialog = text(d));
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			log.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent i;
		// Drains every started intent. A chooser carries its real intent as EXTRA_INTENT, and that
		// intent's action, data and text are the ones printed.
		while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
			Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
			Intent shown = inner != null ? inner : i;
			log.println("intent: " + i.getAction() + (inner != null ? " > " + shown.getAction() : "")
					+ " data " + shown.getData() + " text " + shown.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
