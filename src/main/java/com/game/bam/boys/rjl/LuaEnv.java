/*
 * Exposes game-world and view operations to Lua scripts running on a Kahlua VM, and runs those
 * scripts. The constructor builds one environment and one thread. exposeGlobalFunctions then
 * publishes each method marked @LuaMethod(global=true) as a Lua global, so scripts call them by
 * name. Lua numbers arrive as Double and Lua tables as KahluaTable. execute compiles and runs each
 * chunk in that shared environment, so globals set by one script stay visible to later ones. The
 * create* calls append to lists on the world and return the new index, which scripts later pass to
 * link, spawn and setter calls. setVar and the get methods move single values between Java and Lua
 * through a global named __buffer.
 */
package com.game.bam.boys.rjl;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

import com.game.bam.boys.rjl.GameBlock.GameBlockSpecial;
import com.game.bam.boys.rjl.GameObject.GameObjType;
import com.game.bam.boys.rjl.PropsActor.ActorType;
import com.game.bam.boys.rjl.PropsPlayer.DownJump;
import com.game.bam.boys.rjl.PropsPlayer.SpecJump;
import com.game.bam.boys.rjl.PropsPlayer.SpecPower;

import se.krka.kahlua.converter.KahluaConverterManager;
import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.integration.LuaReturn;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.integration.expose.LuaJavaClassExposer;
import se.krka.kahlua.j2se.J2SEPlatform;
import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.KahluaUtil;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Platform;

public class LuaEnv {
	/**
	 * Used for screen size, bitmap and asset loading, sound, and the message dialog that script
	 * errors go to.
	 */
	private GameView view = null;
	/**
	 * Holds all game state the exposed functions read and change: players, property lists,
	 * overlays, warps, camera and timers.
	 */
	private GameWorld world = null;
	
	/**
	 * Collects everything scripts print, plus result values and error text, but only during one
	 * execute call, because execute empties it in its finally block.
	 */
	public final StringBuffer buffer = new StringBuffer();

	private final Platform _platform;
	/**
	 * Global table shared by every chunk run through execute; setVar and the get methods also read
	 * and write __buffer here.
	 */
	private final KahluaTable _env;
	private final KahluaConverterManager _manager;
	private final LuaJavaClassExposer _exposer;
	private final LuaCaller _caller;
	private final KahluaThread _thread;
	
	public LuaEnv(GameView _view,GameWorld _world){
		view = _view;
		world = _world;
		_platform = new J2SEPlatform();
		_env = _platform.newEnvironment();
		_manager = new KahluaConverterManager();

		// The Java table must exist in the environment before the exposer is built, since the
		// exposer is handed this table to fill.
		KahluaTable javaTable = _platform.newTable();
		_env.rawset("Java", javaTable);

		_exposer = new LuaJavaClassExposer(_manager, _platform, _env, javaTable);
		// Registers every @LuaMethod(global=true) method of this instance as a Lua global.
		// Overloads that share a name, such as createPlayerProp or addToWarp, are registered under
		// that one global.
		_exposer.exposeGlobalFunctions(this);

		_caller = new LuaCaller(_manager);

		// script output is collected into the buffer
		_thread = new KahluaThread(new PrintStream(new OutputStream() {
			// Each byte the Lua print output produces is cast straight to a char. Single-byte
			// characters come through intact, but a multi-byte encoded character is appended as
			// several separate chars.
			@Override
			public void write(int ch) throws IOException {
				buffer.append(Character.toString((char)ch));
			}}), _platform, _env);
	}
	
	/**
	 * Reads the whole stream into a string and runs it. A read failure is only logged and reported
	 * as false, so callers cannot tell it apart from a script error.
	 */
	public boolean execute(String header, InputStream stream) {
		try {
			String rawcode = readTextfromFile(stream);
			return execute(header,rawcode);
		}
		catch(IOException e) {
			Log.i("luascript.error","could not readText: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Compiles source into a closure bound to the shared environment and runs it in protected
	 * mode. A Lua runtime error returns false and raises a dialog titled with header. A compile
	 * failure or other Java exception is caught, shown through debug_print, and also returns
	 * false. Returns true only when the call succeeds.
	 */
	public boolean execute(String header, String source) {
		try {
			try {
				LuaClosure closure = LuaCompiler.loadstring(source, null, _env);
				LuaReturn result = _caller.protectedCall(_thread, closure);
				if (result.isSuccess()) {
					// Any values the chunk returns are converted with Lua tostring semantics and
					// appended one per line.
					for (Object o : result) {
						buffer.append(KahluaUtil.tostring(o, _thread)+"\n");
					}
					return true;
				} else {
					buffer.append(result.getErrorString()+"\n");
					buffer.append(result.getLuaStackTrace()+"\n");
					debug_print(result.getErrorString());
					debug_print(result.getLuaStackTrace());
					// The same error text also went through debug_print above, so one failure
					// produces both a "debug" dialog and a "script error" dialog.
					view.showMessage("script error: " + header, result.getErrorString()+"\n"+result.getLuaStackTrace());
				}
	
			} catch (Exception e) {
				buffer.append(e.getMessage() + "\n");
				debug_print(e.getMessage());
			}
	
			return false;
		}
		finally {
			// Runs on every path, including early returns, so output from one chunk never carries
			// into the next call.
			buffer.setLength(0);
		}
	}
	
	@LuaMethod(global=true)
	public void debug_print(String msg) {
		view.showMessage("debug", msg);
		Log.i("lua.debug_print",msg);
	}
	
	@LuaMethod(global=true)
	public void debug_print_logonly(String msg) {
		Log.i("lua.debug_print",msg);
	}
	
	@LuaMethod(global=true)
	public void debug_test(Double prop) {
	
	}
	
	@LuaMethod(global=true)
	public void runScript(String sfile) {
		try {
		world.lua.execute("runScript",view.getResources().getAssets().open("scripts/" + sfile));
		}
		catch(IOException e) {
			Log.i("debug.txt","could not load " + sfile);
		}
	}
	
	@LuaMethod(global=true)
	public Double numAlivePlayers() {
		int ap = 0;
		for(int i = 0; i < world.numActivePlayers; i++) {
			if(!world.player[i].isdefeated)
				ap++;
		}
		
		Double count = (double)ap;
		return count;
	}
	
	@LuaMethod(global=true)
	public Double numActivePlayers() {
		return (double)world.numActivePlayers;
	}
	
	@LuaMethod(global=true)
	public Boolean playerAlive(Double pnum) {
		return !world.player[pnum.intValue()].isdefeated;
	}
	
	@LuaMethod(global=true)
	public Boolean playerIsWeak(Double pnum) {
		if(world.player[pnum.intValue()].props == null || ((PropsPlayer)world.player[pnum.intValue()].props).damageProp == null)
			return true;
		
		return false;
	}
	
	@LuaMethod(global=true)
	public void doMysteryAction() {
		world.doMysteryAction();
	}
	
	@LuaMethod(global=true)
	public void swapPlayerProps(Double p1, Double p2) {
		debug_print("trying to swap player props " + p1 + " " + p2);
	}
	
	@LuaMethod(global=true)
	public void swapPlayerPos(Double p1, Double p2) {
		debug_print("trying to swap pos " + p1 + " " + p2);
	}
	
	@LuaMethod(global=true)
	public void setArenaWinner(Double pnum) {
		if(world.arena_winner == -1) {
			world.arena_winner = pnum.intValue();
			
			if(world.arena_winner >= 0 && world.arena_winner < world.numActivePlayers)
				world.player[world.arena_winner].arena_wins++;
		}
	}
	
	@LuaMethod(global=true)
	public String getWinnerName() {
		// Gives the upper-cased label of the round winner, or an empty string while no valid
		// winner is set.
		return (world.arena_winner >= 0 && world.arena_winner < world.numActivePlayers) ? world.player[world.arena_winner].label.toUpperCase() : "";
	}
	
	@LuaMethod(global=true)
	public Double getSurvivorNum() {
		Double num = -1.0;
		for(int i = 0; i < world.NUM_PLAYERS; i++) {
			if(!world.player[i].isdefeated) {
				num = (double)i;
				break;
			}
		}
		
		return num; 
	}
	
	@LuaMethod(global=true)
	public Double getNumPlayers() {
		return (double)world.numActivePlayers; 
	}
	
	@LuaMethod(global=true)
	public void setArenaWins(Double pnum,Double wins) {
		if(pnum.intValue() >= 0 && pnum.intValue() < world.NUM_PLAYERS)
			world.player[pnum.intValue()].arena_wins = wins.intValue();
	}
	
	@LuaMethod(global=true)
	public Double getArenaWins(Double pnum) {
		// Returns -1.0 for a slot outside 0..NUM_PLAYERS-1, so callers can tell a bad index apart
		// from zero wins.
		return (pnum.intValue() < 0 || pnum.intValue() >= world.NUM_PLAYERS) ? -1.0 : (double)world.player[pnum.intValue()].arena_wins;
	}
	
	@LuaMethod(global=true)
	public Double roundNum() {
		Double rn = (double)world.roundNum;
		return rn;
	}
	
	@LuaMethod(global=true)
	public void roundNum(Double rn) {
		world.roundNum = rn.intValue();
	}
	
	@LuaMethod(global=true)
	public void newRound() {
		world.arena_winner = -1;
		world.roundNum++;
	}
	
	@LuaMethod(global=true)
	public void resetMap() {
		world.resetArena();
	}
	
	@LuaMethod(global=true)
	public void endLevel() {
		world.endLevel("score_screen");
	}
	
	@LuaMethod(global=true)
	public void pauseGameWorld(Double interval) {
		// The interval is truncated to a long before being passed on; its unit is whatever
		// pauseGameFor expects.
		world.pauseGameFor(interval.longValue());
	}
	
	@LuaMethod(global=true)
	public void setDefaultPlayerProp(Double prop) {
		// prop is an index returned by createPlayerProp; an index that was never returned makes
		// the list lookup throw.
		world.setDefaultPlayerProp(world.playerprops.get(prop.intValue()));
	}
	
	@LuaMethod(global=true)
	public Double createProjectileProp(String name,KahluaTable kvel,Double bouncevel, Boolean checkSolidCollisions, Boolean directionalAim, String spritefile, Double x_off,Double y_off,Double w,Double h,KahluaTable kframes, Double FPS) {
		int []frames;
		
		if(kframes == null)
			frames = null;
		else {
			// Lua arrays start at 1, so Java slot i reads key i+1. Each entry must be a number, or
			// the Double cast throws.
			frames = new int[kframes.len()];
			for(int i = 0; i < kframes.len(); i++)
				frames[i] = ((Double)(kframes.rawget(i+1))).intValue();
		}
		
		fPoint start_vel = new fPoint(((Double)(kvel.rawget(1))).floatValue(),((Double)(kvel.rawget(2))).floatValue());
		// The current lockprops flag is captured into the new projectile here, so lockProperties
		// must be called before creation to affect it.
		GameProjectile gp = new GameProjectile(world.lockprops,name,world,start_vel,bouncevel.intValue(),checkSolidCollisions,directionalAim,new Sprite(view.loadBitmap(spritefile),new Rect(x_off.intValue(),y_off.intValue(),x_off.intValue()+w.intValue(),y_off.intValue()+h.intValue()),frames,FPS.intValue(),true),x_off.intValue(),y_off.intValue(),w.intValue(),h.intValue());
		world.projprops.add(gp);
		
		return (double)(world.projprops.size()-1);
	}
	
	@LuaMethod(global=true)
	public void lockProperties() {
		// Only changes objects built after this call, because the flag is read when each
		// projectile or player prop is constructed.
		world.lockprops = true;
	}
	
	@LuaMethod(global=true)
	public void unlockProperties() {
		world.lockprops = false;
	}
	
	@LuaMethod(global=true)
	public Double createPlayerProp(String name,Double bumpStrength,Double stompStrength,Double duckHeight,String specialJumpType,String downJumpType,Double shootType,String spritefile,Double x_off,Double y_off,Double w,Double h,KahluaTable kframes, Double FPS) {
		int []frames;
		
		if(kframes == null)
			frames = null;
		else {
			frames = new int[kframes.len()];
			for(int i = 0; i < kframes.len(); i++)
				frames[i] = ((Double)(kframes.rawget(i+1))).intValue();
		}
		
		// Unlike createProjectileProp, the bitmap is not loaded here; only spritefile's name is
		// handed to PropsPlayer.
		PropsPlayer p = new PropsPlayer(world.lockprops,name, spritefile,new Sprite(new Rect(x_off.intValue(),y_off.intValue(),x_off.intValue()+w.intValue(),y_off.intValue()+h.intValue()),frames,FPS.intValue(),true),x_off.intValue(),y_off.intValue(),w.intValue(),h.intValue(),null);
	
		// A duckHeight of -1 is the marker for "cannot duck". Any other value, including 0,
		// enables ducking at that height.
		if(duckHeight.intValue() != -1) {
			p.canDuck = true;
			p.DuckHeight = duckHeight.intValue();
		}
		else
			p.canDuck = false;
		
		// Double.byteValue narrows through int, so strengths outside -128..127 wrap around; for
		// example, 200 becomes -56.
		p.bumpStrength = bumpStrength.byteValue();
		p.stompStrength = stompStrength.byteValue();
		
		// Matching ignores case. An unrecognised name, or "invis", leaves specJumpType at NONE.
		p.specJumpType = SpecJump.NONE;
		if(specialJumpType.equalsIgnoreCase("double"))
			p.specJumpType = SpecJump.DOUBLE;
		else if(specialJumpType.equalsIgnoreCase("skip"))
			p.specJumpType = SpecJump.SKIP;
		else if(specialJumpType.equalsIgnoreCase("quick"))
			p.specJumpType = SpecJump.QUICK;
		else if(specialJumpType.equalsIgnoreCase("invis"))
			p.specPowerType = SpecPower.INVIS;
		
		// Names other than "drop" and "dash" leave NONE.
		p.downJumpType = DownJump.NONE;
		if(downJumpType.equalsIgnoreCase("drop"))
			p.downJumpType = DownJump.DROP;
		else if(downJumpType.equalsIgnoreCase("dash"))
			p.downJumpType = DownJump.DASH;
		
		// shootType indexes projprops, so the projectile prop must already have been created. A
		// negative or too-large value leaves the player unable to shoot.
		if(shootType >= 0 && shootType.intValue() < world.projprops.size()) {
			p.canShoot = true;
			p.projectile = world.projprops.get(shootType.intValue());
		}
		
		world.playerprops.add(p);
		return (double)(world.playerprops.size()-1);
	}
	
	@LuaMethod(global=true)
	public Double createPlayerProp(String name,Double bumpStrength,Double stompStrength,Double duckHeight,String specialJumpType,String downJumpType,Double shootType,String spritefile,Double x_off,Double y_off,Double w,Double h,KahluaTable kframes, KahluaTable kticks) {
		int []frames;
		
		if(kframes == null)
			frames = null;
		else {
			frames = new int[kframes.len()];
			for(int i = 0; i < kframes.len(); i++)
				frames[i] = ((Double)(kframes.rawget(i+1))).intValue();
		}
		
		// ticks is built only when both frames and kticks are given; otherwise the Sprite receives
		// null.
		long [][]ticks;
		
		if(kticks != null && frames != null) {
			// ticks come in as nested tables, one per animation
			int max = 0;
			for(int i = 0; i < frames.length; i++)
				if(frames[i] > max)
					max = frames[i];
			
			ticks = new long[frames.length][max];
			// kticks must hold one sub-table per animation. A sub-table longer than the largest
			// frame count overruns its row and throws.
			for(int i = 0; i < frames.length; i++)
				for(int j = 0; j < ((KahluaTable)kticks.rawget(i+1)).len(); j++)
					ticks[i][j] = ((Double)((KahluaTable)kticks.rawget(i+1)).rawget(j+1)).longValue();
		}
		else
			ticks = null;
				
		PropsPlayer p = new PropsPlayer(world.lockprops,name, spritefile,new Sprite(new Rect(x_off.intValue(),y_off.intValue(),x_off.intValue()+w.intValue(),y_off.intValue()+h.intValue()),frames,ticks,true),x_off.intValue(),y_off.intValue(),w.intValue(),h.intValue(),null);
	
		if(duckHeight.intValue() != -1) {
			p.canDuck = true;
			p.DuckHeight = duckHeight.intValue();
		}
		else
			p.canDuck = false;
		
		p.bumpStrength = bumpStrength.byteValue();
		p.stompStrength = stompStrength.byteValue();
		
		p.specJumpType = SpecJump.NONE;
		if(specialJumpType.equalsIgnoreCase("double"))
			p.specJumpType = SpecJump.DOUBLE;
		else if(specialJumpType.equalsIgnoreCase("skip"))
			p.specJumpType = SpecJump.SKIP;
		else if(specialJumpType.equalsIgnoreCase("quick"))
			p.specJumpType = SpecJump.QUICK;
		else if(specialJumpType.equalsIgnoreCase("invis"))
			p.specPowerType = SpecPower.INVIS;
		
		p.downJumpType = DownJump.NONE;
		if(downJumpType.equalsIgnoreCase("drop"))
			p.downJumpType = DownJump.DROP;
		else if(downJumpType.equalsIgnoreCase("dash"))
			p.downJumpType = DownJump.DASH;
		
		if(shootType >= 0 && shootType.intValue() < world.projprops.size()) {
			p.canShoot = true;
			p.projectile = world.projprops.get(shootType.intValue());
		}
		
		world.playerprops.add(p);
		Double index = (double)(world.playerprops.size()-1);
		return index;
	}
	
	@LuaMethod(global=true)
	public void linkPlayerProp(Double prop1,String linktype,Double prop2) {
		if(linktype.equalsIgnoreCase("damage")) {
			if(prop2 != -1.0)
				world.playerprops.get(prop1.intValue()).damageProp = world.playerprops.get(prop2.intValue());
			else
				world.playerprops.get(prop1.intValue()).damageProp = null;
		}
	}
	
	@LuaMethod(global=true)
	public void damagePlayer(Double pnum) {
		// The range check compares the Double directly, so a fractional value such as 1.5 passes
		// and is then truncated to slot 1.
		if(pnum >= 0 && pnum < world.numActivePlayers)
		world.player[pnum.intValue()].damagePlayer(null);
	}
	
	@LuaMethod(global=true)
	public void specialRule(String rule) {
		// Unknown rule names are ignored silently.
		if(rule.equalsIgnoreCase("bump_swap_prop"))
			world.bump_swap_prop = true;
	}
	
	@LuaMethod(global=true)
	public Double relativeX(Double xprop) {
		// Converts a fraction of the view width to pixels. For example, 0.5 on an 800-pixel-wide
		// view gives 400.0.
		return view.getWidth()*xprop;
	}
	
	@LuaMethod(global=true)
	public Double relativeY(Double yprop) {
		return view.getHeight()*yprop;
	}
	
	@LuaMethod(global=true)
	public void newOverlay(String id,String image,Double xpos,Double ypos,Double w,Double h,KahluaTable kframes,Double FPS) {
		int []frames;
		
		if(kframes == null)
			frames = null;
		else {
			frames = new int[kframes.len()];
			for(int i = 0; i < kframes.len(); i++)
				frames[i] = ((Double)(kframes.rawget(i+1))).intValue();
		}
		
		// The final false is the same Sprite parameter that createProjectileProp and
		// createPlayerProp set to true.
		world.overlay.put(id, new GameOverlay(xpos,ypos,new Sprite(view.loadBitmap(image),new Rect(0,0,w.intValue(),h.intValue()),frames,FPS.intValue(),false)));	
	}
	
	@LuaMethod(global=true)
	public void newOverlay(String id,String image,Double xpos,Double ypos,Double posw,Double posh,Double w,Double h,KahluaTable kframes,Double FPS) {
		int []frames;
		
		if(kframes == null)
			frames = null;
		else {
			frames = new int[kframes.len()];
			for(int i = 0; i < kframes.len(); i++)
				frames[i] = ((Double)(kframes.rawget(i+1))).intValue();
		}
		
		world.overlay.put(id, new GameOverlay(xpos,ypos,new Sprite(view.loadBitmap(image),new Rect(0,0,w.intValue(),h.intValue()),frames,FPS.intValue(),false)));	
		// Looks the overlay up again by id right after storing it, so both fields land on the
		// object just created.
		world.overlay.get(id).posw = posw;
		world.overlay.get(id).posh = posh;
	}
	
	@LuaMethod(global=true)
	public void clearOverlay(String id) {
		world.overlay.remove(id);	
	}
	
	@LuaMethod(global=true)
	public Double getOverlayTrans(String id) {
		GameOverlay go = world.overlay.get(id);
		// A sprite without its own Paint counts as fully opaque. An alpha of 128 reads back as
		// 128/255, about 0.502.
		if(go != null)
			return go.s.paint == null ? 1.0 : go.s.paint.getAlpha()/255.0;
		else
			return 0.0;
	}
	
	@LuaMethod(global=true)
	public void setOverlayTrans(String id,Double new_alpha) {
		GameOverlay go = world.overlay.get(id);
		if(go != null) {
			// The Paint is created on first use, so the overlay keeps the new alpha on later
			// draws.
			if(go.s.paint == null)
				go.s.paint = new Paint();
			// The scaled value is truncated, so 0.5 becomes 127, which reads back through
			// getOverlayTrans as about 0.498 instead of 0.5.
			go.s.paint.setAlpha((int)(255*new_alpha));
		}
	}
	
	@LuaMethod(global=true)
	public void preloadImage(String img) {
		// Loads the bitmap ahead of time and discards the result.
		view.loadBitmap(img);
	}
	
	@LuaMethod(global=true)
	public Double getOverlayAnim(String id) {
		Double rvalue = -1.0;
		GameOverlay go = world.overlay.get(id);
		if(go != null)
			rvalue = (double)go.s.ca;
		return rvalue;
	}
	
	@LuaMethod(global=true)
	public void setOverlayAnim(String id,Double anim) {
		GameOverlay go = world.overlay.get(id);
		if(go != null)
			go.s.setAnim(anim.intValue(), true);
	}
	
	@LuaMethod(global=true)
	public void setPlayerName(Double nplay,String label) {
		if(nplay.intValue() - 1 >= 0 && nplay.intValue() - 1 < world.NUM_PLAYERS)
			world.player[nplay.intValue() - 1].label = label;	
	}
	
	@LuaMethod(global=true)
	public String getPlayerName(Double nplay) {
		return (nplay.intValue() - 1 >= 0 && nplay.intValue() - 1 < world.NUM_PLAYERS) ? world.player[nplay.intValue() - 1].label : "";	
	}
	
	@LuaMethod(global=true)
	public void addPlayerClass(String label) {
		int i = 0;
		while(i < world.playclass.size() && !world.playclass.get(i).equalsIgnoreCase(label))
			i++;
		if(i == world.playclass.size())
			world.playclass.add(label);
		
		for(i = 0; i < world.NUM_PLAYERS; i++)
			if(world.player[i].label.equalsIgnoreCase("")) {
				world.player[i].changePlayerLabel(label);
				break;
			}
	}
	
	@LuaMethod(global=true)
	public Double createActorProp(String name,String type,Double velx,Double vely,Double anim,Boolean animloop,Boolean ignoreact, Boolean slider, Double timer) {
		ActorType at;
		if(type.equalsIgnoreCase("powerup"))
			at = ActorType.POWERUP;
		else if(type.equalsIgnoreCase("basicwalker"))
			at = ActorType.BASICWALKER;
		else if(type.equalsIgnoreCase("basichopper"))
			at = ActorType.BASICHOPPER;
		else if(type.equalsIgnoreCase("changetimer"))
			at = ActorType.CHANGETIMER;
		else if(type.equalsIgnoreCase("defeattimer"))
			at = ActorType.DEFEATTIMER;
		else
			at = ActorType.NONE;
		
		world.actorprops.add(new PropsActor(name,at,new fPoint(velx.floatValue(),vely.floatValue()),anim.intValue(),animloop,ignoreact,slider,timer.intValue()));
		Double index = (double)(world.actorprops.size()-1);
		return index;
	}
	
	@LuaMethod(global=true)
	public Double createActorProp(String name,String type,KahluaTable kvel,Double anim,Boolean animloop,Boolean ignoreact, Boolean slider, Double timer) {
		ActorType at;
		if(type.equalsIgnoreCase("powerup"))
			at = ActorType.POWERUP;
		else if(type.equalsIgnoreCase("basicwalker"))
			at = ActorType.BASICWALKER;
		else if(type.equalsIgnoreCase("basichopper"))
			at = ActorType.BASICHOPPER;
		else if(type.equalsIgnoreCase("timedfloater"))
			at = ActorType.TIMEDFLOATER;
		else if(type.equalsIgnoreCase("onscreenbouncer"))
			at = ActorType.ONSCREENBOUNCER;
		else if(type.equalsIgnoreCase("changetimer"))
			at = ActorType.CHANGETIMER;
		else if(type.equalsIgnoreCase("defeattimer"))
			at = ActorType.DEFEATTIMER;
		else
			at = ActorType.NONE;
		
		float velx,vely;
		if(kvel == null) {
			velx = 0;
			vely = 0;
		}
		else {
			velx = ((Double)(kvel.rawget(1))).floatValue();
			vely = ((Double)(kvel.rawget(2))).floatValue();
		}
		
		world.actorprops.add(new PropsActor(name,at,new fPoint(velx,vely),anim.intValue(),animloop,ignoreact,slider, timer.intValue()));
		Double index = (double)(world.actorprops.size()-1);
		return index;
	}	
	
	@LuaMethod(global=true)
	public Double createPlatformProp(String name,Boolean topsolid,Boolean sidesolid,Boolean bottomsolid,Boolean forcesimmune,Boolean bumpable,Double breakstrength,String friction,String special) {
		int ifriction;
		if(friction.equalsIgnoreCase("normal"))
			ifriction = GameWorld.FRICTION_NORMAL;
		else if(friction.equalsIgnoreCase("ice"))
			ifriction = GameWorld.FRICTION_ICE;
		else
			ifriction = Integer.parseInt(friction);
		
		GameBlockSpecial gbs;
		 if(special.equalsIgnoreCase("bam"))
			 gbs = GameBlockSpecial.BAM;
		 else
			 gbs = GameBlockSpecial.NONE;
		
		GameBlock b = new GameBlock(world,null,0,0,ifriction,forcesimmune,topsolid,sidesolid,bottomsolid,bumpable,breakstrength.intValue(),gbs);
		b.label = name;
		world.platprops.add(b);
		Double index = (double)(world.platprops.size()-1);
		return index;
	}
	
	@LuaMethod(global=true)
	public void spawnPlatform(String name,Double xpos,Double ypos,Double prop,String warpqueue,String spritefile,Double xoff,Double yoff,Double w,Double h,Boolean spawnbumped) {
		// only the first platform prop is used
		if(world.platprops != null)
			for(GameBlock b : world.platprops) {
							GameBlock nb = b.clone();
							// Bumps only clones whose block is Bumpable, and only when spawnbumped
							// is true.
							if(spawnbumped)
								if(nb.Bumpable)
									nb.bump(GameBlock.BLOCK_BUMP_SIZE);
							
							// The MAP_ZERO tiles added here (216 and 180 px) are the same six-tile
							// margin that mapX, mapY and breakBlock add, so xpos and ypos are
							// pixels measured from the map origin.
							GameObject o = new GameObject(world,name,GameObjType.PLATFORM,null,nb,new fPoint(GameWorld.MAP_ZERO*GameWorld.TILE_WIDTH+xpos.floatValue(),GameWorld.MAP_ZERO*GameWorld.TILE_HEIGHT+ypos.floatValue()),0,0,new Sprite(view.loadBitmap(spritefile),new Rect(xoff.intValue(),yoff.intValue(),xoff.intValue()+w.intValue(),yoff.intValue()+h.intValue())),xoff.intValue(),yoff.intValue(),w.intValue(),h.intValue());
							// The new object is placed in the map only after its block is cloned
							// and any bump is applied.
							world.lockThingtoMap(o);
							
							break;
			}
	}
	
	@LuaMethod(global=true)
	public Boolean thereIs(String label) {
		// Returns whether world.thereIs finds label.
		return world.thereIs(label) ? true : false;
	}
	
	@LuaMethod(global=true)
	public void setActorPropSpecial(Double prop,String var,Boolean value) {
		if(var.equalsIgnoreCase("stompstun"))
			world.actorprops.get(prop.intValue()).stompstun = value;
		else if(var.equalsIgnoreCase("safe"))
			world.actorprops.get(prop.intValue()).isSafe = value;
		else if(var.equalsIgnoreCase("bouncy"))
			world.actorprops.get(prop.intValue()).isBouncy = value;
		else if(var.equalsIgnoreCase("nomove"))
			world.actorprops.get(prop.intValue()).nomove = value;
		else if(var.equalsIgnoreCase("clipping"))
			world.actorprops.get(prop.intValue()).clipping = value;
	}
	
	@LuaMethod(global=true)
	public void setActorClassSpecial(Double cid,String var,Boolean value) {
		if(var.equalsIgnoreCase("clip_upwards"))
			world.actorclass.get(cid.intValue()).clip_upwards = value;
		else if(var.equalsIgnoreCase("clip_downwards"))
			world.actorclass.get(cid.intValue()).clip_downwards = value;
		else if(var.equalsIgnoreCase("clip_sideways"))
			world.actorclass.get(cid.intValue()).clip_sideways = value;
		else if(var.equalsIgnoreCase("canwarp"))
			world.actorclass.get(cid.intValue()).canwarp = value;
		else if(var.equalsIgnoreCase("all_collision"))
			world.actorclass.get(cid.intValue()).all_collision = value;
		else if(var.equalsIgnoreCase("isexplosion"))
			world.actorclass.get(cid.intValue()).isexplosion = value;
		else if(var.equalsIgnoreCase("forces_immune"))
			world.actorclass.get(cid.intValue()).forcesImmune = value;
		else if(var.equalsIgnoreCase("auto_collect"))
			world.actorclass.get(cid.intValue()).autoCollect = value;
		else
			Log.i("lua.error","setActorClassSpecial unknown var: " + var);
	}
	
	@LuaMethod(global=true)
	public void setActorPropSpecialD(Double prop,String var,Double value) {
		if(var.equalsIgnoreCase("specialchange"))
			world.actorprops.get(prop.intValue()).special1 = value.intValue();
		else if(var.equalsIgnoreCase("fallframe"))
			world.actorprops.get(prop.intValue()).fallframe = value.intValue();		
	}
	
	@LuaMethod(global=true)
	public void setActorPropFunc(Double prop,String condition,String action) {
		if(condition.equalsIgnoreCase("onPickup"))
			world.actorprops.get(prop.intValue()).onPickup = action;
	}
	
	@LuaMethod(global=true)
	public void linkActorProp(Double prop1,String linktype,Double prop2) {
		if(linktype.equalsIgnoreCase("jumpdamage")) {
			if(prop2 != -1.0) {
				world.actorprops.get(prop1.intValue()).jumpDamage = true;
				world.actorprops.get(prop1.intValue()).jumpDamageProp = world.actorprops.get(prop2.intValue());
			}
			else {
				world.actorprops.get(prop1.intValue()).jumpDamage = true;
				world.actorprops.get(prop1.intValue()).jumpDamageProp = null;
			}		
		}
		else if(linktype.equalsIgnoreCase("stompdamage")) {
			if(prop2 != -1.0) {
				world.actorprops.get(prop1.intValue()).stompDamage = true;
				world.actorprops.get(prop1.intValue()).stompDamageProp = world.actorprops.get(prop2.intValue());
			}
			else {
				world.actorprops.get(prop1.intValue()).stompDamage = true;
				world.actorprops.get(prop1.intValue()).stompDamageProp = null;
			}		
		}
		else if(linktype.equalsIgnoreCase("bumpdamage")) {
			if(prop2 != -1.0) {
				world.actorprops.get(prop1.intValue()).bumpDamage = true;
				world.actorprops.get(prop1.intValue()).bumpDamageProp = world.actorprops.get(prop2.intValue());
			}
			else {
				world.actorprops.get(prop1.intValue()).bumpDamage = true;
				world.actorprops.get(prop1.intValue()).bumpDamageProp = null;
			}		
		}
		else if(linktype.equalsIgnoreCase("touchdamage")) {
			if(prop2 != -1.0) {
				world.actorprops.get(prop1.intValue()).touchDamage = true;
				world.actorprops.get(prop1.intValue()).touchDamageProp = world.actorprops.get(prop2.intValue());
			}
			else {
				world.actorprops.get(prop1.intValue()).touchDamage = true;
				world.actorprops.get(prop1.intValue()).touchDamageProp = null;
			}		
		}
		else if(linktype.equalsIgnoreCase("sliderdamage")) {
			if(prop2 != -1.0) {
				world.actorprops.get(prop1.intValue()).sliderDamage = true;
				world.actorprops.get(prop1.intValue()).sliderDamageProp = world.actorprops.get(prop2.intValue());
			}
			else {
				world.actorprops.get(prop1.intValue()).sliderDamage = true;
				world.actorprops.get(prop1.intValue()).sliderDamageProp = null;
			}		
		}
		else if(linktype.equalsIgnoreCase("explosiondamage")) {
			if(prop2 != -1.0) {
				world.actorprops.get(prop1.intValue()).explosionDamage = true;
				world.actorprops.get(prop1.intValue()).explosionDamageProp = world.actorprops.get(prop2.intValue());
			}
			else {
				world.actorprops.get(prop1.intValue()).explosionDamage = true;
				world.actorprops.get(prop1.intValue()).explosionDamageProp = null;
			}		
		}
		else if(linktype.equalsIgnoreCase("changetimer")) {
			if(prop2 != -1.0)
				world.actorprops.get(prop1.intValue()).changeTimerProp = world.actorprops.get(prop2.intValue());
			else
				world.actorprops.get(prop1.intValue()).changeTimerProp = null;
		}
	}
	
	@LuaMethod(global=true)
	public Double createActorClass(String name,Double prop,String spritefile,Boolean canmirror,Double xoff,Double yoff,Double w,Double h,KahluaTable kframes, Double FPS) {
		int []frames;
		
		if(kframes == null)
			frames = null;
		else {
			frames = new int[kframes.len()];
			for(int i = 0; i < kframes.len(); i++)
				frames[i] = ((Double)(kframes.rawget(i+1))).intValue();
		}
		
		world.actorclass.add(new ClassActor(name,world.actorprops.get(prop.intValue()),spritefile,canmirror,xoff.intValue(),yoff.intValue(),w.intValue(),h.intValue(),frames,FPS.intValue()));
		Double index = (double)(world.actorclass.size()-1);
		return index;
	}
		
	@LuaMethod(global=true)
	public Double createActorClass(String name,Double prop,String spritefile,Boolean canmirror,Double xoff,Double yoff,Double w,Double h,KahluaTable kframes, KahluaTable kticks) {
		int []frames;
		
		if(kframes == null)
			frames = null;
		else {
			frames = new int[kframes.len()];
			for(int i = 0; i < kframes.len(); i++)
				frames[i] = ((Double)(kframes.rawget(i+1))).intValue();
		}
		
		long [][]ticks;
		
		if(kticks != null && frames != null) {
			int max = 0;
			for(int i = 0; i < frames.length; i++)
				if(frames[i] > max)
					max = frames[i];
			
			ticks = new long[frames.length][max];
			for(int i = 0; i < frames.length; i++)
				for(int j = 0; j < ((KahluaTable)kticks.rawget(i+1)).len(); j++)
					ticks[i][j] = ((Double)((KahluaTable)kticks.rawget(i+1)).rawget(j+1)).longValue();
		}
		else
			ticks = null;
		
		world.actorclass.add(new ClassActor(name,world.actorprops.get(prop.intValue()),spritefile,canmirror,xoff.intValue(),yoff.intValue(),w.intValue(),h.intValue(),frames,ticks));
		Double index = (double)(world.actorclass.size()-1);
		return index;
	}
	
	@LuaMethod(global=true)
	public Double mapWidth() {
		return (double)world.mapWidth;
	}
	
	@LuaMethod(global=true)
	public Double mapHeight() {
		return (double)world.mapHeight;
	}
	
	@LuaMethod(global=true)
	public void breakBlock(Double x,Double y) {
		// x and y are tile coordinates counted from the map origin; the MAP_ZERO margin is added
		// before the lookup. When no block sits there, nothing happens.
		GameBlock b = world.tilemap.get(world.iCoord(new Coordinate(x.intValue()+GameWorld.MAP_ZERO,y.intValue()+GameWorld.MAP_ZERO)));
		if(b != null)
			b.breakBlock();
	}
	
	@LuaMethod(global=true)
	public Double tileWidth() {
		// Returns a fixed literal; the other coordinate helpers use GameWorld.TILE_WIDTH instead.
		return 36.0;
	}
	
	@LuaMethod(global=true)
	public Double tileHeight() {
		return 30.0;
	}
	
	@LuaMethod(global=true)
	public Double mapX(Double x) {
		// Turns a tile column into a pixel x that includes the map margin. For example, column 2
		// gives (2+MAP_ZERO)*TILE_WIDTH.
		return (x+GameWorld.MAP_ZERO)*GameWorld.TILE_WIDTH;
	}
	
	@LuaMethod(global=true)
	public Double mapY(Double y) {
		return (y+GameWorld.MAP_ZERO)*GameWorld.TILE_HEIGHT;
	}
	
	@LuaMethod(global=true)
	public void spawnActor(Double actorid,KahluaTable kpos,Double dir) {
		// actorclass.get throws on a bad index before the null check is reached.
		ClassActor ac = world.actorclass.get(actorid.intValue());
		if(ac != null) {
			GameObject go = ac.spawn(world, world.view, new fPoint(((Double)kpos.rawget(1)).floatValue()-(ac.w/2),((Double)kpos.rawget(2)).floatValue()-(ac.h/2)));
			go.timer = ((PropsActor)go.props)._timer;
			go.xdir = dir.intValue();
			world.lockThingtoMap(go);
		}
	}	
	
	@LuaMethod(global=true)
	public void addToWarp(Double actorid,Double warpid,Double delay,Boolean clone) {
		if(world.warps == null || warpid < 0 || warpid >= world.warps.size())
			return;
		if(world.actorclass == null || actorid < 0 || actorid >= world.actorclass.size())
			return;
		
		ClassActor ac = world.actorclass.get(actorid.intValue());
		if(ac != null)
			world.warps.get(warpid.intValue()).objects.add(new WarpQueueObj(ac.spawn(world,world.view,null),delay.intValue(),clone));
	}
	
	@LuaMethod(global=true)
	public void addToWarp(Double actorid,Double warpid,Double delay,Boolean clone,Double dir) {
		if(world.warps == null || warpid < 0 || warpid >= world.warps.size())
			return;
		if(world.actorclass == null || actorid < 0 || actorid >= world.actorclass.size())
			return;
		
		ClassActor ac = world.actorclass.get(actorid.intValue());
		if(ac != null) {
			GameObject go = ac.spawn(world,world.view,null);
			go.xdir = dir.intValue();
			world.warps.get(warpid.intValue()).objects.add(new WarpQueueObj(go,delay.intValue(),clone));
		}
	}
	
	@LuaMethod(global=true)
	public Double getWarpID(String warpname) {
		if(!"".equals(warpname) && world.warps != null)
			for(int i = 0; i < world.warps.size(); i++)
				if(world.warps.get(i).label.equalsIgnoreCase(warpname))
					return (double)i;
					
		return -1.0;
	}

	@LuaMethod(global=true)
	public void clearMap() {
		world.clearMap();
	}
	
	@LuaMethod(global=true)
	public void loadMap(String mapfile) {
		world.mapWidth = 0;
		world.loadMap(mapfile, false);
		Double ch = (double)world.camHeight;
		setCameraHeight(ch);
	}
	
	@LuaMethod(global=true)
	public void addMap(String mapfile) {
		world.loadMap(mapfile, true);
		Double ch = (double)world.camHeight;
		setCameraHeight(ch);
	}
	
	@LuaMethod(global=true)
	public void setJumpRate(Double rate) {
	world.MAX_VELOCITY_Y_NEG = rate.intValue();
	world.PLAYER_JUMP_VELOCITY = rate.intValue();
	}
	
	@LuaMethod(global=true)
	public void setRunAccel(Double rate) {
	world.PLAYER_ACCEL_XRUN = rate.intValue();
	}
	
	@LuaMethod(global=true)
	public void setGravity(Double rate) {
	world.FORCE_GRAVITY = rate.intValue();
	}
	
	@LuaMethod(global=true)
	public void setAirPause(Double rate) {
	world.AIR_PAUSE = rate.intValue();
	}
	
	@LuaMethod(global=true)
	public void setCameraHeight(Double cH) {
	// The camera is camHeight tiles tall, and its width keeps the view's aspect ratio. For
	// example, with 10 tiles, an 800 by 480 view gives a width of 10*TILE_HEIGHT*800/480.
	world.camHeight = cH.intValue();
	world.setCamera(0, 0,world.camHeight*GameWorld.TILE_HEIGHT*view.getWidth()/view.getHeight(),world.camHeight*GameWorld.TILE_HEIGHT);
	// With wrapping on, the camera shifts left by half the gap between its width and the map's
	// pixel width, which centres the map. For example, a 600-pixel camera over a 500-pixel map
	// moves by -50.
	if(world.wrapOn)
		world.moveCamera(-(world.camHeight*GameWorld.TILE_HEIGHT*view.getWidth()/view.getHeight() - world.mapWidth*GameWorld.TILE_WIDTH)/2, 0f);
	}
	
	@LuaMethod(global=true)
	public void setCameraHeight(Double cYoff,Double cH) {
	world.camHeight = cH.intValue();
	world.setCamera(0, cYoff.intValue()*GameWorld.TILE_HEIGHT,world.camHeight*GameWorld.TILE_HEIGHT*view.getWidth()/view.getHeight(),world.camHeight*GameWorld.TILE_HEIGHT);
	if(world.wrapOn)
		world.moveCamera(-(world.camHeight*GameWorld.TILE_HEIGHT*view.getWidth()/view.getHeight() - world.mapWidth*GameWorld.TILE_WIDTH)/2, 0f);
	}
	
	@LuaMethod(global=true)
	public Double getMapHeight() {
		Double mh = (double)world.mapHeight;
		return mh;
	}
	
	@LuaMethod(global=true)
	public void stopMusic() {
		view.stopMusic();
	}
	
	@LuaMethod(global=true)
	public void centerTitle(String title) {
		world.setTitle(title, 0);
	}
	
	@LuaMethod(global=true)
	public void topTitle(String title) {
		world.setTitle(title, -1);
	}
	
	@LuaMethod(global=true)
	public void bottomTitle(String title) {
		world.setTitle(title, 1);
	}
	
	@LuaMethod(global=true)
	public void clearTitle() {
		world.clearTitle();
	}
	
	@LuaMethod(global=true)
	public void playMusic(String music_file) {
		view.playMusic(music_file,true);
	}
	
	@LuaMethod(global=true)
	public void playSound(String snd) {
		// The current time is passed along with the sound name.
		view.playSound(snd,System.currentTimeMillis());
	}
	
	@LuaMethod(global=true)
	public void playMusic(String music_file,Boolean loop) {
		view.playMusic(music_file,loop);
	}
	
	@LuaMethod(global=true)
	public void pauseAnims() {
		world.pauseDraw();
	}
	
	@LuaMethod(global=true)
	public void unpauseAnims() {
		world.unpauseDraw();
	}
	
	@LuaMethod(global=true)
	public void loadBack(String backfile) {
		world.backBmp = view.loadBitmap(backfile);
		world.backRect = new Rect(0,0,world.backBmp.getWidth(),world.backBmp.getHeight());
	}
	
	@LuaMethod(global=true)
	public void lockPlayerControls() {
		world.controlsPaused = true;
	}
	
	@LuaMethod(global=true)
	public void unlockPlayerControls() {
		world.controlsPaused = false;
	}
	
	@LuaMethod(global=true)
	public void addDirectorFunc(String condition,String command) {
		world.director.put(condition,command);
	}
	
	@LuaMethod(global=true)
	public void addTimerFunc(Double time,String command,Boolean loop) {
		world.timerfuncs.add(new TimerFunc(time.floatValue(), command,loop));
	}
	
	@LuaMethod(global=true)
	public void addTimerFunc(Double time,String command) {
		world.timerfuncs.add(new TimerFunc(time.floatValue(), command,true));
	}
	
	@LuaMethod(global=true)
	public void resetTimer(Double time) {
		world.current_timer.resetTimer(time.floatValue());
	}
	
	@LuaMethod(global=true)
	public void clearTimer() {
		// Only stops the current timer from looping; it does not remove it.
		world.current_timer.loop = false;
	}
	
	@LuaMethod(global=true)
	public void cancelWarp() {
		// Assumes the actioner's props are PropsWarpSpawn. Removes the actionee from that warp
		// queue.
		for(WarpQueueObj wqo : ((PropsWarpSpawn)world.actioner.props).warpQueue.objects)
			if(wqo.obj == world.actionee) {
				((PropsWarpSpawn)world.actioner.props).warpQueue.objects.remove(wqo);
				// Leaving the loop right after the removal is required; continuing to iterate the
				// list after removing from it would throw ConcurrentModificationException.
				break;
			}
	}
	
	@LuaMethod(global=true)
	public Boolean Actioner() {
		Boolean b = false;

		if(world.actioner != null)
			b = true;
		
		return b;
	}
	
	@LuaMethod(global=true)
	public Boolean Actionee(String type,String request) {
		Boolean b = false;

		if(world.actionee != null) {
			if(type.equalsIgnoreCase("type")) {
				if(request.equalsIgnoreCase("enemy")) {
					if(world.actionee.type == GameObjType.ACTOR && world.actionee.props != null && ((PropsActor)world.actionee.props).type != ActorType.POWERUP)
						b = true;
				}
				else if(request.equalsIgnoreCase("powerup")) {
					if(world.actionee.type == GameObjType.ACTOR && world.actionee.props != null && ((PropsActor)world.actionee.props).type == ActorType.POWERUP)
						b = true;
				}
			}
			else if(type.equalsIgnoreCase("name")) {
				if(world.actionee.label.equalsIgnoreCase(request))
					b = true;
			}
			else if(type.equalsIgnoreCase("props") && world.actionee.props != null) {
				switch(world.actionee.type) {
				case PLAYER:
					if(((PropsPlayer)world.actionee.props).label != null && ((PropsPlayer)world.actionee.props).label.equalsIgnoreCase(request))
						b = true;
					break;
				case ACTOR:
					if(((PropsActor)world.actionee.props).name != null && ((PropsActor)world.actionee.props).name.equalsIgnoreCase(request))
						b = true;
					break;
				default:
					break;
				}
			}
		}
		
		return b;
	}
	
	@LuaMethod(global=true)
	public String Actionee(String var) {
		String rvalue = "";
		
		if(world.actionee != null) {
			if(var.equalsIgnoreCase("name"))
				rvalue = world.actionee.label;
		}
		
		return rvalue;
	}
	
	@LuaMethod(global=true)
	public Boolean playerProps(Double pnum,String var) {
		// Compares the label of the player's props, case-insensitively. Player numbers outside the
		// active range, or a player with no props, give false.
		return (pnum.intValue() < 0 || pnum.intValue() >= world.numActivePlayers || world.player[pnum.intValue()].props == null) ? false : ((PropsPlayer)world.player[pnum.intValue()].props).label.equalsIgnoreCase(var) ? true : false;
	}
	
	@LuaMethod(global=true)
	public Double Actioner(String var) {
		Double rvalue = -1.0;
		
		if(world.actioner != null) {
			if(var.equalsIgnoreCase("pnum"))
				rvalue = (double)world.actioner.controlby;
		}
		
		return rvalue;
	}
	
	@LuaMethod(global=true)
	public void setActioneeProps(String propsname) {
		switch(world.actionee.type) {
		case ACTOR:
			for(PropsActor ap : world.actorprops)
				if(ap.name.equalsIgnoreCase(propsname)) {
					world.actionee.setActorProps(ap);
					break;
				}
			break;
		default:
			break;
		}
	}

	/**
	 * Stores value in the __buffer global, then runs a one-line chunk that copies it into varname.
	 * varname can therefore be any Lua assignment target, such as a table field.
	 */
	public void setVar(CharSequence varname, CharSequence value) {
		_env.rawset("__buffer", value);
		execute("__setVar", varname + " = __buffer");
	}
	
	public void setVar(CharSequence varname, double value) {
		_env.rawset("__buffer", value);
		execute("__setVar", varname + " = __buffer");
	}

	public void setVar(CharSequence varname, boolean value) {
		_env.rawset("__buffer", value);
		execute("__setVar", varname + " = __buffer");
	}
	
	public String getStr(CharSequence varname) {
		// Copies the expression into __buffer, then reads it back. A non-string result makes the
		// cast throw, while nil returns null.
		execute("__getStr", "__buffer = " + varname);
		String value = (String) _env.rawget("__buffer");
		return value;
	}
	
	public double getNum(CharSequence varname) {
		execute("__getNum", "__buffer = " + varname);
		Double value = (Double) _env.rawget("__buffer");
		// nil gives 0, so a missing variable and a zero value cannot be told apart; a non-number
		// result makes the cast throw.
		return value == null ? 0 : value;
	}
	
	public boolean getBool(CharSequence varname) {
		execute("__getBool", "__buffer = " + varname);
		Boolean value = (Boolean) _env.rawget("__buffer");
		// nil gives false; a non-boolean result makes the cast throw.
		return value == null ? false : value;
	}
	
/**
 * Reads the stream line by line with the platform default charset, rejoining lines with the
 * platform line separator. Closing the reader also closes the stream passed in.
 */
private String readTextfromFile(InputStream stream) throws IOException {
	    InputStreamReader isr = new InputStreamReader(stream);
	    BufferedReader br = new BufferedReader(isr);
	    StringBuilder stringBuilder = new StringBuilder();
	    String line = null;
	    String ls = System.getProperty("line.separator");
	    while((line = br.readLine()) != null) {
	        stringBuilder.append(line);
	        stringBuilder.append(ls);
	    }
	    br.close();
	    return stringBuilder.toString();
	}
}
