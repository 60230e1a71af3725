/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.integration;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.Varargs;

import se.krka.kahlua.converter.KahluaConverterManager;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.KahluaUtil;
import se.krka.kahlua.vm.LuaClosure;

public class LuaCaller {
	/**
	 * Unlike Kahlua, the manager and protectedCall's thread go unused. LuaJ invokes the function
	 * directly, and KahluaUtil converts its results.
	 */
	public LuaCaller(KahluaConverterManager manager) {
	}

	/** Runs the closure; a Lua error comes back as a failed LuaReturn instead of throwing. */
	public LuaReturn protectedCall(KahluaThread thread, LuaClosure closure) {
		try {
			Varargs result = closure.function.invoke();
			List<Object> values = new ArrayList<Object>();
			for (int i = 1; i <= result.narg(); i++) {
				values.add(KahluaUtil.toJava(result.arg(i)));
			}
			return new LuaReturn(values, null, null);
		} catch (LuaError e) {
			return new LuaReturn(null, e.getMessageObject().tojstring(), e.getMessage());
		} catch (RuntimeException e) {
			return new LuaReturn(null, String.valueOf(e), String.valueOf(e.getStackTrace()[0]));
		}
	}
}
