/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class KahluaUtil {
	public static String tostring(Object value, KahluaThread thread) {
		// The thread is ignored and no __tostring metamethod is consulted, whereas Kahlua's
		// tostring calls it through the thread.
		return toLua(value).tojstring();
	}

	/** A Java value as Lua sees it: null is nil, numbers are Lua numbers, tables unwrap. */
	public static LuaValue toLua(Object o) {
		if (o == null) return LuaValue.NIL;
		if (o instanceof Number) return LuaValue.valueOf(((Number) o).doubleValue());
		if (o instanceof Boolean) return LuaValue.valueOf((Boolean) o);
		if (o instanceof CharSequence) return LuaValue.valueOf(o.toString());
		if (o instanceof KahluaTable) return ((KahluaTable) o).table;
		if (o instanceof LuaClosure) return ((LuaClosure) o).function;
		return LuaValue.userdataOf(o);
	}

	/** A Lua value as Java reads it: Double, String, Boolean, KahluaTable, LuaClosure or null. */
	public static Object toJava(LuaValue v) {
		switch (v.type()) {
		case LuaValue.TNIL:
		case LuaValue.TNONE:
			return null;
		case LuaValue.TNUMBER:
			return v.todouble();
		case LuaValue.TBOOLEAN:
			return v.toboolean();
		case LuaValue.TSTRING:
			return v.tojstring();
		case LuaValue.TTABLE:
			return new KahluaTable((LuaTable) v);
		case LuaValue.TFUNCTION:
			return new LuaClosure(v);
		default:
			return v.touserdata();
		}
	}
}
