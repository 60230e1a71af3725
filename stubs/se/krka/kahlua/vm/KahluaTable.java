/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaTable;

public class KahluaTable {
	/** The LuaJ table that holds the entries. */
	public final LuaTable table;

	public KahluaTable(LuaTable table) {
		this.table = table;
	}

	public void rawset(Object key, Object value) {
		table.rawset(KahluaUtil.toLua(key), KahluaUtil.toLua(value));
	}

	public Object rawget(Object key) {
		return KahluaUtil.toJava(table.rawget(KahluaUtil.toLua(key)));
	}

	/** The length of the table's array part, as Lua's # operator gives it. */
	public int len() {
		return table.length();
	}
}
