/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.vm;

import java.io.PrintStream;

import org.luaj.vm2.Globals;

/**
 * Keeps no state and ignores platform. It only redirects the environment's print, where Kahlua's
 * thread executes code.
 */
public class KahluaThread {
	/** Lua's print in this environment writes to out. */
	public KahluaThread(PrintStream out, Platform platform, KahluaTable env) {
		((Globals) env.table).STDOUT = out;
	}
}
