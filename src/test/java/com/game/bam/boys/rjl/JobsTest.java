/*
 * Drives whole user journeys through MainActivity as a player would. Each case starts a Device,
 * taps positions on the 1280 by 720 landscape screen, presses keys and calls lifecycle steps, then
 * waits for GameView's state and reads the log, the preferences and the world. toTitle and play
 * are the shared ways in, and autopilot plays a quest level on its own. After each case the
 * surface is closed, so the drawing thread stops.
 */
package com.game.bam.boys.rjl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import com.game.bam.boys.rjl.GameView.State;

/** One test a job: MainActivity started as the launcher starts it, driven by touch, keys and lifecycle calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowScreen.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The log collects what Device.report prints, and cases search it as text.
	 */
	Device d = new Device(new PrintStream(out, true));

	@After
	public void stop() {
		d.close();
	}

	String log() {
		return out.toString();
	}

	/**
	 * Returns true once the view reaches s within ms, polling every 20 ms of looper time.
	 */
	boolean reach(State s, long ms) {
		return d.waitFor(ms, () -> d.view.gameState == s);
	}

	/**
	 * This is the preference file the game reads and writes; sound_on, topscore, toprank and
	 * restore_stillplaying are checked in it.
	 */
	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("BAM_BOYS_RJL_TAG", Context.MODE_PRIVATE);
	}

	void toTitle() {
		d.start();
		d.run(200);
		// A tap in the middle of the splash moves on to the title.
		d.tap(640, 360);
		assertTrue(reach(State.TITLE_SCREEN, 3000));
	}

	void play(boolean easy) {
		toTitle();
		// A tap at the left middle opens the difficulty choice. There the left button is easy and
		// the right is hard, and a tap low in the middle leaves Get Ready for play.
		d.tap(430, 348);
		assertTrue(reach(State.PICK_DIFFICULTY, 5000));
		d.tap(easy ? 430 : 850, 348);
		assertTrue(reach(State.GET_READY, 2000));
		d.tap(640, 500);
		assertTrue(reach(State.GAMEPLAY, 2000));
	}

	/** Plays as a person would: runs right, jumps at gaps and walkers ahead, plays on after a fall. */
	void autopilot(long ms, java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			GameWorld gw = d.view.gw;
			GameObject p = gw.player[0];
			// front is the player's right edge in pixels.
			float front = p.position.x + p.w;
			boolean danger = false;
			// Looks from 4 columns behind front to 4 ahead, at 36 pixels a column: at front 400
			// that is columns 7 to 15.
			for (int c = (int) (front / 36) - 4; c < front / 36 + 4; c++) {
				// A gap is an empty cell in row 18 whose left edge lies within 90 pixels ahead. At
				// front 400 those are columns 12 (x 432) and 13 (x 468).
				if (c * 36 > front && c * 36 < front + 90 && gw.tilemap.get(gw.iCoord(new Coordinate(c, 18))) == null) danger = true;
				for (int row = 15; row <= 18; row++) {
					List<GameObject> li = gw.objectmap.get(gw.iCoord(new Coordinate(c, row)));
					// The loop walks a copy because the game's thread keeps changing the lists. A
					// live walker from 10 px behind front to 100 px ahead counts as danger.
					if (li != null) for (GameObject o : li.toArray(new GameObject[0]))
						if ("walker".equals(o.label) && !o.isdefeated && o.position.x > front - 10 && o.position.x < front + 100) danger = true;
				}
			}
			if (d.view.gameState == State.GET_READY) {
				// a fall replays the round: play on
				d.tap(640, 500);
			} else if (danger && d.view.gameState == State.GAMEPLAY) {
				// Holding the right side of the screen for 300 ms makes the jump.
				d.touch(MotionEvent.ACTION_DOWN, 1000, 500);
				d.run(300);
				d.touch(MotionEvent.ACTION_UP, 1000, 500);
			}
			d.run(20);
		}
	}

	@Test
	public void splashShowsItsTextThenTheTitleAfterFiveSeconds() {
		long t0 = System.currentTimeMillis();
		d.start();
		// By 2.5 s the splash frame has white pixels on its middle row and black in its corner,
		// and the title must not come before 5 s.
		assertTrue(reach(State.SPLASH_SCREEN, 1000));
		d.run(2500);
		android.graphics.Bitmap f = d.screen.copy();
		int text = 0;
		for (int x = 0; x < f.getWidth(); x++) if (f.getPixel(x, f.getHeight() / 2) == android.graphics.Color.WHITE) text++;
		assertTrue("text pixels " + text, text > 10);
		assertEquals(android.graphics.Color.BLACK, f.getPixel(10, 10));
		assertTrue(reach(State.TITLE_SCREEN, 8000));
		assertTrue(System.currentTimeMillis() - t0 >= 5000);
		assertTrue(d.screen.frames > 50);
	}

	@Test
	public void titleDemoRunsFourPlayersRight() {
		toTitle();
		GameWorld gw = d.view.gw;
		// The title runs a demo with all four players, each with its class label, and each runs
		// right more than 100 px in 1.5 s.
		assertEquals(4, gw.numActivePlayers);
		float[] x = new float[4];
		for (int i = 0; i < 4; i++) x[i] = gw.player[i].position.x;
		d.run(1500);
		for (int i = 0; i < 4; i++) {
			assertFalse(gw.player[i].isdefeated);
			assertTrue(gw.player[i].position.x > x[i] + 100);
			assertEquals(gw.playclass.get(i), gw.player[i].label);
		}
	}

	@Test
	public void soundToggleIsKeptAcrossAFreshStart() {
		toTitle();
		// The toggle at the top right mutes the sound on the title, which shows a toast and stores
		// "0".
		d.tap(1230, 55);
		assertTrue(log().contains("toast: Sound Off"));
		assertEquals("0", prefs().getString("sound_on", null));
		// After restart, the stored "0" is read back into soundVal before the second toggle turns
		// the sound on.
		d = d.restart();
		d.run(300);
		assertEquals(0, d.view.soundVal);
		d.tap(640, 360);
		assertTrue(reach(State.TITLE_SCREEN, 3000));
		d.tap(1230, 55);
		assertTrue(log().contains("toast: Sound On"));
		assertEquals("1", prefs().getString("sound_on", null));
	}

	@Test
	public void questGoesFromPlayThroughGetReadyToTheNextLevel() {
		play(true);
		// The level loads behind a dialog with an empty title.
		assertTrue(log().contains("dialog:  |  Loading ..."));
		assertEquals(1, d.view.gw.numActivePlayers);
		// Autopilot gets up to 40 s to finish level one; roundNum then becomes 1 and the score
		// passes 25.
		autopilot(40000, () -> d.view.gw.roundNum == 1);
		assertEquals(1, d.view.gw.roundNum);
		assertTrue(log().contains("state GET_READY round 1"));
		assertTrue(d.view.gw.maxScore > 25);
	}

	@Test
	public void fallsCostLivesAndTheLastEndsOnGameOver() {
		play(false);
		// With no input the player falls on hard and loses a life, leaving 2.
		assertTrue(reach(State.GET_READY, 15000));
		assertEquals(2, d.view.gw.nLives);
		for (int i = 0; i < 2; i++) {
			d.tap(640, 500);
			// The last fall can go straight to the score screen, so either state is accepted.
			assertTrue(reach(State.GET_READY, 15000) || d.view.gameState == State.SCORE_SCREEN);
		}
		assertTrue(reach(State.SCORE_SCREEN, 15000));
		assertEquals(0, d.view.gw.nLives);
		assertTrue(d.view.gameOverTitle);
	}

	@Test
	public void scoreScreenKeepsTheTopScoreAndSharesTheRank() {
		play(false);
		assertTrue(reach(State.GET_READY, 15000));
		// With one life left, the next fall ends the game.
		d.view.gw.nLives = 1;
		d.tap(640, 500);
		assertTrue(reach(State.SCORE_SCREEN, 15000));
		d.run(300);
		int top = d.view.gw.maxScore;
		assertTrue(top >= 25);
		// The top score is saved as text.
		assertEquals(Integer.toString(top), prefs().getString("topscore", null));
		d.run(1500);
		// Sharing opens a chooser around a SEND intent whose text names the score and a new high
		// score.
		d.tap(130, 438);
		assertTrue(log(), log().contains("intent: android.intent.action.CHOOSER > android.intent.action.SEND"));
		assertTrue(log().contains("(" + top + ") in Bam Boys! A NEW HIGH SCORE!"));
		d.tap(130, 303);
		assertTrue(reach(State.TITLE_SCREEN, 3000));
		// From the title, the right-middle button opens the score screen again, this time not as
		// game over.
		d.tap(850, 348);
		assertTrue(reach(State.SCORE_SCREEN, 2000));
		assertFalse(d.view.gameOverTitle);
	}

	@Test
	public void rateOpensTheStoreOnceATopScoreOf200WasReached() {
		// The top score of 200 and rank 2 are stored before the activity starts, so the activity
		// reads them.
		prefs().edit().putString("topscore", "200").putString("toprank", "2").commit();
		toTitle();
		d.tap(430, 438);
		// Rate does nothing at first; after a visit to the score screen it opens the store page.
		assertFalse(log().contains("market://"));
		d.tap(850, 348);
		assertTrue(reach(State.SCORE_SCREEN, 2000));
		d.run(500);
		d.tap(130, 303);
		assertTrue(reach(State.TITLE_SCREEN, 3000));
		d.tap(430, 438);
		assertTrue(log().contains("intent: android.intent.action.VIEW data market://details?id=com.game.bam.boys.rjl"));
	}

	@Test
	public void pauseAndResumeByTheToggleAndTheBackKey() {
		play(true);
		d.tap(1230, 55);
		assertTrue(reach(State.PAUSED, 1000));
		d.tap(1230, 55);
		assertTrue(reach(State.GAMEPLAY, 1000));
		d.press(KeyEvent.KEYCODE_BACK);
		assertTrue(reach(State.PAUSED, 1000));
		d.press(KeyEvent.KEYCODE_BACK);
		assertTrue(reach(State.GAMEPLAY, 1000));
		// Leaving the activity pauses the game.
		d.controller.pause();
		assertTrue(reach(State.PAUSED, 1000));
		d.controller.resume();
		d.run(100);
		d.tap(1230, 55);
		// menuPressed(0) is called directly, as a menu key would call it.
		d.view.menuPressed(0);
		d.run(200);
		d.tap(130, 303);
		assertTrue(reach(State.TITLE_SCREEN, 3000));
		// Back on the title finishes the activity.
		d.press(KeyEvent.KEYCODE_BACK);
		assertTrue(d.activity.isFinishing());
	}

	@Test
	public void saveAndRestoreAcrossAFreshStart() {
		play(false);
		// The fields are set directly, then pause and stop save them with restore_stillplaying
		// set.
		d.view.gw.roundNum = 2;
		d.view.gw.nLives = 2;
		d.view.gw.restore_curScore = 40;
		d.view.gw.restore_maxScore = 60;
		d.controller.pause().stop();
		assertTrue(prefs().getBoolean("restore_stillplaying", false));
		d = d.restart();
		d.run(300);
		assertTrue(d.activity.gameIsRestorable);
		// The continue button restores the round, the lives, the hard difficulty and both scores
		// from the restore_ fields.
		d.tap(470, 348);
		assertTrue(reach(State.GET_READY, 5000));
		GameWorld gw = d.view.gw;
		assertEquals(2, gw.roundNum);
		assertEquals(2, gw.nLives);
		assertFalse(gw.easy);
		assertEquals(40, gw.curScore);
		assertEquals(60, gw.maxScore);
		d.tap(640, 500);
		assertTrue(reach(State.GAMEPLAY, 2000));
		d.controller.pause();
		// Going back to the title clears restore_stillplaying.
		d.view.changeGameState(State.TITLE_SCREEN, true);
		assertFalse(prefs().getBoolean("restore_stillplaying", true));
	}

	@Test
	public void menuKeyLeadsThroughPlayersCharactersRulesAndArenaIntoPlay() {
		toTitle();
		// 53 opens player select from the title.
		d.press(53);
		assertTrue(reach(State.NUM_PLAYERS_SELECT, 1000));
		// Two presses of 19 leave the count at 2, and 9 confirms each step.
		d.press(19);
		d.press(19);
		assertTrue(reach(State.NUM_PLAYERS_SELECT, 1000));
		assertEquals(2, d.view.gw.numActivePlayers);
		d.press(9);
		assertTrue(reach(State.CHARACTER_SELECT, 1000));
		GameObject[] p = d.view.gw.player;
		// After one 52, both players show the same character; after 9 and another 52, they differ.
		d.press(52);
		assertEquals(p[0].label, p[1].label);
		d.press(9);
		assertTrue(reach(State.CHARACTER_SELECT, 1000));
		d.press(52);
		assertNotEquals(p[0].label, p[1].label);
		d.press(9);
		assertTrue(reach(State.RULES_SELECT, 1000));
		// 20 moves down the rules list until battle_init.lua is chosen; arena1.lua is already the
		// chosen map.
		MenuScreen menu = ReflectionHelpers.getField(d.view, "menuScreen");
		while (!menu.rules_files.get(menu.selected_rules).equals("battle_init.lua")) d.press(20);
		d.press(9);
		assertTrue(reach(State.MAP_SELECT, 1000));
		assertEquals("arena1.lua", menu.arena_files.get(menu.selected_arena));
		d.press(9);
		assertTrue(reach(State.GAMEPLAY, 1000));
		d.run(500);
		GameWorld gw = d.view.gw;
		assertTrue(gw.wrapOn);
		assertEquals(2, gw.numActivePlayers);
		assertFalse(gw.player[1].isdefeated);
		// 53 during play ends the match on the score screen.
		d.press(53);
		assertTrue(reach(State.SCORE_SCREEN, 2000));
	}

	@Test
	public void scriptErrorShowsItsDialog() {
		toTitle();
		// playSound with arguments it rejects fails the script and shows the error dialog.
		assertFalse(d.view.gw.lua.execute("scripts/rules/broken.lua", "playSound(1, 2, 3)"));
		d.run(200);
		assertTrue(log().contains("dialog: script error: scripts/rules/broken.lua |"));
	}

	@Test
	public void scriptsStartAndStopMusic() {
		play(true);
		SoundSystem sound = ReflectionHelpers.getField(d.activity, "soundSystem");
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sound, "soundPool"));
		d.view.gw.lua.execute("maps/bamquest_mobile.lua", "playMusic('quest_music')");
		// The music plays with loop -1, which SoundPool repeats until it is stopped.
		assertTrue(sound.isMusic());
		assertTrue(ReflectionHelpers.<List<?>>getField(pool, "playedSounds").stream()
				.anyMatch(pb -> ReflectionHelpers.<Integer>getField(pb, "loop") == -1));
		d.view.gw.lua.execute("stop", "stopMusic()");
		assertFalse(sound.isMusic());
		// An unknown name starts nothing.
		d.view.gw.lua.execute("start", "playMusic('no_such_music')");
		assertFalse(sound.isMusic());
		d.view.gw.lua.execute("start", "playMusic('quest_music', true)");
		d.tap(1230, 55);
		// Pausing stops the music.
		assertTrue(reach(State.PAUSED, 1000));
		assertFalse(sound.isMusic());
	}

	@Test
	public void bannerSitsOnTopOnTitleAtTheBottomInMenusAndHidesInPlay() {
		// The banner's place follows the state: on top on the title, hidden on the difficulty
		// screen, and at the bottom when paused.
		toTitle();
		View ad = ReflectionHelpers.getField(d.activity, "adView");
		d.run(100);
		assertEquals(View.VISIBLE, ad.getVisibility());
		int[] rules = ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules();
		assertNotEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP]);
		d.tap(430, 348);
		assertTrue(reach(State.PICK_DIFFICULTY, 5000));
		d.run(200);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		d.tap(430, 348);
		d.tap(640, 500);
		d.tap(1230, 55);
		d.run(100);
		assertEquals(View.VISIBLE, ad.getVisibility());
		rules = ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules();
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP]);
		assertNotEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
	}
}
