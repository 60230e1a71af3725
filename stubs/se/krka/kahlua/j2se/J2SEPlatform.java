/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.j2se;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.lib.jse.JsePlatform;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.Platform;

public class J2SEPlatform implements Platform {
	public KahluaTable newEnvironment() {
		return new KahluaTable(JsePlatform.standardGlobals());
	}

	public KahluaTable newTable() {
		return new KahluaTable(new LuaTable());
	}
}
