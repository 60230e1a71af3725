/*
 * Wraps a LuaEnv bound to a GameView and GameWorld. The constructor runs a script file once, from
 * the assets or from a file path. start() then drives the script on a background thread, calling
 * its loop() about every 10 ms until the script sets isdone, an execution fails, or stop() clears
 * active. The getters and setters hand values straight to the same Lua environment.
 */
package com.game.bam.boys.rjl;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class Script {
	/**
	 * Set true by the constructor and false by stop(); the run loop checks it before each pass, so
	 * clearing it ends the loop after the current pass.
	 */
	public boolean active = false;
	/**
	 * Non-null while a run thread exists; the thread sets it back to null when RunScript returns,
	 * which lets start() launch again.
	 */
	private Thread runThread = null;
	private boolean Running = false;
	private GameView view = null;
	private GameWorld gw = null;
	private LuaEnv lua = null;
	
	public Script(GameView _view, GameWorld _world, String scriptfile, boolean is_asset) {
		view = _view;
		gw = _world;
		active = true;
		
		lua = new LuaEnv(view, gw);
		//Execute script
		if (is_asset) {
			try {
				// If the asset can't be opened, the error is logged and the constructor still
				// returns normally.
				lua.execute(scriptfile,view.getResources().getAssets().open(scriptfile));
			} catch (IOException e) {
				Log.i("gamescript.error",e.getMessage());
			}
		}
		else {
			try {
				lua.execute(scriptfile,new FileInputStream(scriptfile));
			} catch (IOException e) {
				Log.i("gamescript.error",e.getMessage());
			}
		}
	}
	
	public boolean start() {
		if (runThread != null)
			return false;
		
		runThread = new Thread(new Runnable() {public void run() {RunScript();runThread=null;}});
        runThread.start();
        return true;
	}
	
	public void stop() {
		//If there isnt a thread to stop, return
		Thread runThread = this.runThread;
		if (runThread == null)
			return;
        active = false;
        for (boolean retry = true; retry; ) {
            runThread.interrupt();
            try {
                retry = false;
            } catch (Exception e) {
                retry = true;
            }
        }
	}
	
	public boolean running() {
		return runThread != null;
	}
	
	private void RunScript() {
		if (!Running) {
			Running = true;
			while (active) {
				//run script
				if (!lua.execute("runScript()","loop()")) {
					view.showMessage("script error", lua.buffer.toString());
					break;
				}
				// The script ends its own run by setting isdone to any nonzero number.
				if (lua.getNum("isdone")!=0)
					break;
				
				wait(0.01); //wait a frame
			}
			Running = false;
		}
		else
			Log.i("debug","gamescript.error: tried to run a day but a day is already running");
	}
	
	public boolean isRunning() {
		return Running;
	}
	
	public String getLuaString(CharSequence name) {
		return lua.getStr(name);
	}
	public double getLuaNum(CharSequence name) {
		return lua.getNum(name);
	}
	public boolean getLuaBool(CharSequence name) {
		return lua.getBool(name);
	}
	
	public void setLuaVar(CharSequence name, CharSequence v) {
		lua.setVar(name, v);
	}
	public void setLuaVar(CharSequence name, double v) {
		lua.setVar(name, v);
	}
	public void setLuaVar(CharSequence name, boolean v) {
		lua.setVar(name, v);
	}
	
	public void debugTest() {
	}
	
	/**
	 * Converts seconds to milliseconds, so 0.01 gives 10 ms. An interrupt from stop() ends the
	 * sleep early, and the interrupt flag is set again.
	 */
	private void wait(double seconds) {
		try {
			Thread.sleep((long)(1000*seconds));
        } catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
