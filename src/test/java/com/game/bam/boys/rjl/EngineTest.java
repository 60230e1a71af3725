/*
 * Checks the engine one piece at a time inside a live MainActivity. A Device is started before
 * each case and closed after it, and each case calls the world, its Lua environment and the input
 * directly rather than through touches. Maps are placed with their first cell at column 6, row 6,
 * so tile() and the expected pixel positions carry that offset. Results are read from the world's
 * maps and fields and from the Device's log.
 */
package com.game.bam.boys.rjl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.game.bam.boys.rjl.GameView.State;

/**
 * The parts the jobs rest on, reached as the running app joins them: LuaEnv's globals, the
 * scripts and maps, tmxParser, GameLoop, wiiGameInput and the score rules. The world is driven
 * while the splash shows, when the game loop does not update it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ShadowScreen.class, qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Device d = new Device(new PrintStream(out, true));
	GameWorld gw;
	LuaEnv lua;

	@Before
	public void start() {
		d.start();
		gw = d.view.gw;
		lua = gw.lua;
	}

	@After
	public void stop() {
		d.close();
	}

	/**
	 * An object can sit in the lists of several cells, so each object is kept once, in the order
	 * first met.
	 */
	List<GameObject> objects(String label) {
		List<GameObject> found = new ArrayList<GameObject>();
		for (int i = 0; i < gw.objectmap.size(); i++)
			for (GameObject o : gw.objectmap.valueAt(i)) if (o.label.equals(label) && !found.contains(o)) found.add(o);
		return found;
	}

	/**
	 * Cell (c, r) of the map lies at (6 + c, 6 + r). With 36 by 30 pixel tiles, that offset is the
	 * 216 and 180 added to the positions below.
	 */
	GameBlock tile(int c, int r) {
		return gw.tilemap.get(gw.iCoord(new Coordinate(6 + c, 6 + r)));
	}

	@Test
	public void overloadedGlobalsBuildTheWorld() {
		int before = gw.playerprops.size();
		// The same global takes two forms. A number as the last argument sets _s.FPS, here 12; a
		// table of tables leaves it at -1.
		assertTrue(lua.execute("test", "a = createPlayerProp('fps', 2, 1, -1, 'double', 'dash', -1, '_guy.png', 0, 0, 24, 38, {1, 2}, 12)\n"
				+ "b = createPlayerProp('ticks', 1, 1, 20, 'skip', 'drop', -1, '_guy.png', 0, 0, 24, 38, {1, 2}, {{100}, {50, 70}})\n"
				+ "setCameraHeight(10)"));
		assertEquals(before + 2, gw.playerprops.size());
		PropsPlayer fps = gw.playerprops.get((int) lua.getNum("a")), ticks = gw.playerprops.get((int) lua.getNum("b"));
		assertEquals(12, fps._s.FPS);
		assertEquals(PropsPlayer.SpecJump.DOUBLE, fps.specJumpType);
		assertFalse(fps.canDuck);
		assertEquals(-1, ticks._s.FPS);
		assertEquals(PropsPlayer.DownJump.DROP, ticks.downJumpType);
		assertEquals(10, gw.camHeight);
		// Two more rows of camera height move the camera by 60 pixels, 30 per row: 180 at height
		// 10, 240 at height 12.
		assertEquals(180f, gw.getCameraY(), 0);
		// With two arguments, the second one is the height.
		assertTrue(lua.execute("test", "setCameraHeight(2, 12)"));
		assertEquals(12, gw.camHeight);
		assertEquals(240f, gw.getCameraY(), 0);
		// A string where a number is needed makes execute return false.
		assertFalse(lua.execute("test", "setCameraHeight('high')"));
	}

	@Test
	public void variablesTravelBothWays() {
		lua.setVar("name", "it's \"quoted\"");
		lua.setVar("count", 4.5);
		lua.setVar("flag", true);
		assertEquals("it's \"quoted\"", lua.getStr("name"));
		assertEquals(4.5, lua.getNum("count"), 0);
		assertTrue(lua.getBool("flag"));
		assertNull(lua.getStr("missing"));
		assertEquals(0, lua.getNum("missing"), 0);
		assertFalse(lua.getBool("missing"));
		// A name may carry a leading statement: here t is created first, then t.x is set, and the
		// read follows the same dotted path.
		lua.setVar("t = {}; t.x", 7);
		assertEquals(7, lua.getNum("t.x"), 0);
	}

	@Test
	public void runtimeAndSyntaxErrorsReturnFalse() {
		// A runtime error returns false and, once the looper runs, shows a dialog titled with the
		// script's name. A syntax error also returns false but shows no such dialog.
		assertFalse(lua.execute("scripts/bad_call.lua", "local x = nil\nx.y = 1"));
		d.run(200);
		assertTrue(out.toString().contains("dialog: script error: scripts/bad_call.lua |"));
		assertFalse(lua.execute("scripts/bad_syntax.lua", "this is not lua"));
		d.run(200);
		assertFalse(out.toString().contains("script error: scripts/bad_syntax.lua"));
		assertTrue(lua.execute("ok", "return 1"));
	}

	@Test
	public void titleAndQuestScriptsBuildTheirArenas() {
		assertEquals(4, gw.playclass.size());
		gw.numActivePlayers = 4;
		// The title arena places player i at x = 216 + 72 + 48 i, which gives 288, 336, 384 and
		// 432.
		gw.playArena("title_init.lua", "bamquest_title.lua", "title_funcs.lua");
		assertEquals(39, gw.mapWidth);
		for (int i = 0; i < 4; i++) assertEquals(216 + 72 + 48 * i, gw.player[i].position.x, 0);
		gw.numActivePlayers = 1;
		gw.playArena("quest_init.lua", "bamquest_firstlevel.lua", "quest_funcs.lua");
		int coins = 0, walkers = 0, goals = 0;
		// The scan starts at column 0, row 0, so the 6-cell offset falls inside its range.
		for (int c = 0; c < 80; c++) {
			for (int r = 0; r < 24; r++) {
				GameBlock b = gw.tilemap.get(gw.iCoord(new Coordinate(c, r)));
				if (b != null && b.isGoal) goals++;
				List<GameObject> li = gw.objectmap.get(gw.iCoord(new Coordinate(c, r)));
				if (li != null) for (GameObject o : li) {
					if (o.label.equals("coin") && ((PropsActor) o.props).type == PropsActor.ActorType.POWERUP) coins++;
					if (o.label.equals("walker") && ((PropsActor) o.props).jumpDamage) walkers++;
				}
			}
		}
		assertTrue(coins >= 8);
		assertTrue(walkers >= 3);
		// Exactly 12 goal blocks are required, while coins and walkers only need to reach a
		// minimum.
		assertEquals(12, goals);
		assertFalse(out.toString().contains("script error"));
	}

	@Test
	public void tmxParserReadsLayersPropertiesAndObjects() {
		gw.numActivePlayers = 2;
		gw.playArena("battle_init.lua", "arena1.lua", "battle_funcs.lua");
		// arena1 wraps at 20 columns, so columns 20 and -1 hold copies of the edge columns.
		assertTrue(gw.wrapOn);
		assertEquals(20, gw.wrapAt);
		assertEquals(14, gw.mapHeight);
		GameBlock floor = tile(3, 12);
		assertNotNull(floor);
		assertFalse(floor.isGoal);
		assertNotNull(tile(20, 12));
		assertNotNull(tile(-1, 12));
		assertNull(tile(3, 11));
		assertNotNull(tile(6, 8));
		// Player 1 starts at x = 216 + 108 + 48 = 372 and y = 180 + 322 = 502.
		assertEquals(216 + 108 + 48, gw.player[1].position.x, 0);
		assertEquals(180 + 322, gw.player[1].position.y, 0);
	}

	/**
	 * Builds one warpspawn object at pixel x and y 60, reading props as name, value pairs.
	 */
	String warp(int x, String... props) {
		String p = "";
		for (int i = 0; i < props.length; i += 2) p += "<property name=\"" + props[i] + "\" value=\"" + props[i + 1] + "\"/>";
		return "<object type=\"warpspawn\" gid=\"1\" x=\"" + x + "\" y=\"60\"><properties>" + p + "</properties></object>";
	}

	@Test
	public void tmxParserReadsPlainBase64AndKeepsEachSpawnsSettings() throws Exception {
		gw.prepareWorld("quest_init.lua", "quest_funcs.lua");
		gw.mapWidth = 0;
		// TMX base64 data holds one little-endian 32-bit gid per cell, row by row, so 8 ints fill
		// 32 bytes. Row 0 is 1 0 0 2 and row 1 is all 1s, and gid 0 leaves a cell empty.
		ByteBuffer ids = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		for (int id : new int[] { 1, 0, 0, 2, 1, 1, 1, 1 }) ids.putInt(id);
		String map = "<map version=\"1.0\" orientation=\"orthogonal\" width=\"4\" height=\"2\" tilewidth=\"36\" tileheight=\"30\">"
				+ "<properties><property name=\"wrap\" value=\"true\"/></properties>"
				+ "<tileset firstgid=\"1\" name=\"tiles\" tilewidth=\"36\" tileheight=\"30\"><image source=\"tiles.png\" width=\"72\" height=\"60\"/></tileset>"
				+ "<layer name=\"floor\" width=\"4\" height=\"2\"><data encoding=\"base64\">" + Base64.getEncoder().encodeToString(ids.array()) + "</data></layer>"
				+ "<objectgroup name=\"things\">" + warp(0, "warp", "pipe", "exit", "true")
				+ warp(72, "warp", "pipe", "entrance", "true", "warps_actors", "false", "warps_players", "true")
				+ "<object type=\"platform\" gid=\"1\" x=\"144\" y=\"60\"><properties><property name=\"spawn1\" value=\"walker\"/>"
				+ "<property name=\"spawn10\" value=\"coin\"/><property name=\"spawn2\" value=\"walker\"/></properties></object></objectgroup></map>";
		tmxParser.parse(gw, new ByteArrayInputStream(map.getBytes("UTF-8")), false);
		assertNotNull(tile(0, 0));
		assertNull(tile(1, 0));
		assertNotNull(tile(3, 1));
		// wrapping puts column 0 right of the map and the last column left of it
		assertEquals(4, gw.wrapAt);
		assertNotNull(tile(4, 0));
		assertNotNull(tile(-1, 0));
		List<GameObject> spawns = objects("warpspawn");
		assertEquals(2, spawns.size());
		// The entrance is the spawn at x 72, the larger x of the two.
		PropsWarpSpawn entrance = (PropsWarpSpawn) spawns.get(spawns.get(0).position.x > spawns.get(1).position.x ? 0 : 1).props;
		// Only the entrance's queue is listed in gw.warps.
		assertEquals(1, gw.warps.size());
		assertTrue(entrance.warpQueue == gw.warps.get(0));
		assertTrue(entrance.warpsPlayers);
		assertFalse(entrance.warpsActors);
		List<String> queued = new ArrayList<String>();
		for (WarpQueueObj w : objects("platform").get(0).block.wq.objects) queued.add(w.obj.label);
		// Spawns are queued by their number, not as text: spawn1, spawn2, spawn10. Text order
		// would put spawn10 second.
		assertEquals(java.util.Arrays.asList("walker", "walker", "coin"), queued);
	}

	@Test
	public void scriptedTitleLinesStackDownAndSpawnedPlatformsStartBumped() {
		gw.prepareWorld("battle_init.lua", "battle_funcs.lua");
		// The world is drawn before and after centerTitle, and columns 540 to 739 are compared to
		// find the lowest row the title changed.
		Bitmap none = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888), two = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		gw.draw(new Canvas(none));
		assertTrue(lua.execute("test", "centerTitle('WINS\\nWINS')"));
		gw.draw(new Canvas(two));
		int lowest = 0;
		for (int y = 0; y < 720; y++)
			for (int x = 540; x < 740; x++) if (none.getPixel(x, y) != two.getPixel(x, y)) lowest = y;
		// The two lines end more than 60 rows below the middle row, 360, so the second line went
		// below the first.
		assertTrue("lowest title row " + lowest, lowest > 360 + 60);
		assertTrue(lua.execute("test", "createPlatformProp('lift', true, true, true, true, true, 0, 'normal', 'none')\n"
				+ "spawnPlatform('lift', 100, 100, 0, '', 'tiles.png', 0, 0, 36, 30, true)"));
		// A platform that has just spawned reports Bumped as 12.
		assertEquals(12f, objects("lift").get(0).block.Bumped, 0);
	}

	@Test
	public void lastPlayerStandingWinsTheArenaRound() {
		gw.numActivePlayers = 3;
		gw.roundNum = 0;
		gw.playArena("battle_init.lua", "arena1.lua", "battle_funcs.lua");
		// Two of the three players still stand after the first hit, so no round is won yet.
		lua.execute("test", "damagePlayer(1)");
		assertEquals(0, gw.roundNum);
		lua.execute("test", "damagePlayer(2)");
		// The second hit leaves player 0 alone, so player 0 gets the win and roundNum goes to 1.
		assertEquals(1, gw.player[0].arena_wins);
		assertEquals(0, gw.player[1].arena_wins + gw.player[2].arena_wins);
		assertEquals(1, gw.roundNum);
	}

	@Test
	public void gameLoopDrawsFramesAndMeasuresTheirRate() {
		int frames = d.screen.frames;
		d.run(1500);
		// At least 10 frames must come in 1.5 s. The measured rate must lie between the floor of 1
		// and just over the target of 60.
		assertTrue("frames " + (d.screen.frames - frames), d.screen.frames - frames > 10);
		assertTrue("fps " + d.view.FPS(), d.view.FPS() >= 1 && d.view.FPS() <= 61);
	}

	@Test
	public void keysRegisterOncePerPressForTheirPlayer() {
		wiiGameInput in = gw.input;
		// Key code 33 presses jump for player 2 only.
		in.onKeyDown(33, null);
		assertTrue(in.keyPressed(GameInput.KEY_JUMP, 2));
		assertFalse(in.keyPressed(GameInput.KEY_JUMP, 0));
		in.clearKeyPressed(GameInput.KEY_JUMP, 2);
		// A second down without an up counts as a repeat and does not press again.
		in.onKeyDown(33, null);
		assertFalse(in.keyPressed(GameInput.KEY_JUMP, 2));
		in.onKeyUp(33, null);
		assertTrue(in.keyReleased(GameInput.KEY_JUMP, 2));
		in.onKeyDown(33, null);
		assertTrue(in.keyPressed(GameInput.KEY_JUMP, 2));
		// A code that is in no table is ignored.
		in.onKeyDown(300, null);
		// The tables are listed in the order of the KEY_ indexes, so table k's code for player 1
		// must press key k.
		int[][] tables = { in.keyLeft, in.keyRight, in.keyUp, in.keyDown, in.keyJump, in.keyActn, in.keyBack, in.keyStomp, in.keyMenu };
		for (int k = 0; k < tables.length; k++) {
			in.clearAll();
			in.onKeyDown(tables[k][1], null);
			assertTrue(in.keyPressed(k, 1));
		}
	}

	@Test
	public void menuKeyOfAnyPlayerReachesTheView() {
		d.tap(640, 360);
		assertTrue(d.waitFor(3000, () -> d.view.gameState == State.TITLE_SCREEN));
		d.press(gw.input.keyMenu[2]);
		assertTrue(d.waitFor(1000, () -> d.view.gameState == State.NUM_PLAYERS_SELECT));
	}

	@Test
	public void scoreScreenMultipliesByTheLevelOnHardAndRanksByHundreds() {
		// No frame may run in between: the splash frame resets roundNum
		synchronized (d.view) {
			d.view.drawPaused = true;
		}
		gw.easy = false;
		gw.roundNum = 4;
		gw.maxScore = 30;
		d.view.changeGameState(State.SCORE_SCREEN, false);
		// On hard, 30 × (roundNum 4 + 1) gives 150, and the rank is 150 / 100 = 1. On easy the
		// score stays at 30 and the rank is 0.
		assertEquals(150, gw.maxScore);
		assertEquals(1, gw.curRank);
		gw.easy = true;
		gw.maxScore = 30;
		d.view.changeGameState(State.SCORE_SCREEN, false);
		assertEquals(30, gw.maxScore);
		assertEquals(0, gw.curRank);
	}
}
