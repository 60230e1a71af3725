/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.vm;

public interface Platform {
	/** A new table holding Lua's standard library. */
	KahluaTable newEnvironment();

	KahluaTable newTable();
}
