/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.luaj.compiler;

import org.luaj.vm2.Globals;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaClosure;

public class LuaCompiler {
	/** Compiles source as a chunk running in env; a syntax error throws LuaJ's LuaError. */
	public static LuaClosure loadstring(String source, String name, KahluaTable env) {
		// Unlike Kahlua, env must come from newEnvironment, because a newTable table fails this
		// cast.
		Globals globals = (Globals) env.table;
		return new LuaClosure(globals.load(source, name == null ? "chunk" : name, globals));
	}
}
