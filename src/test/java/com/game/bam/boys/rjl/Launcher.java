/*
 * Runs one JUnit test under Robolectric from a plain main method. main passes the input path
 * through a system property, runs only play, prints any failure traces and exits with 0 on success
 * or 1 otherwise. play reads the whole file, skips blank and # lines, echoes each remaining step
 * and maps it onto a Device. After raw touch, key and lifecycle steps it runs the device for 50
 * ms. Because restart yields a new Device, the local d is replaced, and later steps drive the new
 * instance.
 */
package com.game.bam.boys.rjl;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do: MainActivity on a 1280x720 landscape screen, driven by the steps
 * of an input file, one a line:
 *   wait MS | down X Y | up X Y | tap X Y | keydown CODE | keyup CODE | key CODE | back
 *   pause | resume | stop | restart | frame FILE.png      (# starts a comment)
 * It prints each game-state change with the round, lives and score, and each dialog, toast and
 * intent, as they happen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowScreen.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	public static void main(String[] args) {
		// This is set before the run starts so that Robolectric instruments the Android classes
		// itself instead of using its pre-instrumented jars.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The sandbox loads this class anew, so the file's name travels as a property
		System.setProperty("launcher.input", args[0]);
		// Request.method selects only play. JUnitCore collects failures into the Result rather
		// than throwing them, which is why main prints them itself.
		Result r = new JUnitCore().run(Request.method(Launcher.class, "play"));
		r.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		List<String> steps = Files.readAllLines(Paths.get(System.getProperty("launcher.input")));
		Device d = new Device(System.out).start();
		for (String line : steps) {
			// After trim, a blank line splits into one empty word, so w[0] is "" and the next line
			// skips it. A step missing an argument, such as "tap 100", throws
			// ArrayIndexOutOfBoundsException and fails the test.
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			System.out.println("> " + line.trim());
			switch (w[0]) {
			case "wait": d.run(Long.parseLong(w[1])); break;
			case "down": d.touch(MotionEvent.ACTION_DOWN, Float.parseFloat(w[1]), Float.parseFloat(w[2])); d.run(50); break;
			case "up": d.touch(MotionEvent.ACTION_UP, Float.parseFloat(w[1]), Float.parseFloat(w[2])); d.run(50); break;
			case "tap": d.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
			case "keydown": d.key(KeyEvent.ACTION_DOWN, Integer.parseInt(w[1])); d.run(50); break;
			case "keyup": d.key(KeyEvent.ACTION_UP, Integer.parseInt(w[1])); d.run(50); break;
			case "key": d.press(Integer.parseInt(w[1])); break;
			case "back": d.press(KeyEvent.KEYCODE_BACK); break;
			case "pause": d.controller.pause(); d.run(50); break;
			case "resume": d.controller.resume(); d.run(50); break;
			// The activity is paused before it is stopped, since Android's lifecycle runs onPause
			// before onStop.
			case "stop": d.controller.pause().stop(); d.run(50); break;
			// restart hands back a new Device, so d is reassigned. Without that, later steps and
			// the final isFinishing check would use the old activity.
			case "restart": d = d.restart(); break;
			case "frame": d.save(w[1]); break;
			default: System.out.println("unknown step: " + line);
			}
		}
		if (d.activity.isFinishing()) System.out.println("app finished");
	}
}
