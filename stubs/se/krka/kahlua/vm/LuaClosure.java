/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaValue;

public class LuaClosure {
	/** The compiled LuaJ function. */
	public final LuaValue function;

	public LuaClosure(LuaValue function) {
		this.function = function;
	}
}
