/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.integration.expose;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import se.krka.kahlua.converter.KahluaConverterManager;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaUtil;
import se.krka.kahlua.vm.Platform;

public class LuaJavaClassExposer {
	private final KahluaTable env;

	/**
	 * Only env is kept. The manager, platform and javaTable go unused, unlike in Kahlua.
	 */
	public LuaJavaClassExposer(KahluaConverterManager manager, Platform platform, KahluaTable env, KahluaTable javaTable) {
		this.env = env;
	}

	/**
	 * Makes each method of the object marked @LuaMethod(global=true) a Lua global under its Java
	 * name. Overloads share the name: a call goes to the one whose parameters fit its arguments.
	 */
	public void exposeGlobalFunctions(final Object object) {
		Map<String, List<Method>> byName = new LinkedHashMap<String, List<Method>>();
		for (Method m : object.getClass().getMethods()) {
			LuaMethod lm = m.getAnnotation(LuaMethod.class);
			if (lm != null && lm.global()) {
				if (!byName.containsKey(m.getName())) {
					byName.put(m.getName(), new ArrayList<Method>());
				}
				byName.get(m.getName()).add(m);
			}
		}
		for (final Map.Entry<String, List<Method>> e : byName.entrySet()) {
			env.table.rawset(e.getKey(), new VarArgFunction() {
				public Varargs invoke(Varargs args) {
					return dispatch(object, e.getKey(), e.getValue(), args);
				}
			});
		}
	}

	private static Varargs dispatch(Object object, String name, List<Method> overloads, Varargs args) {
		for (Method m : overloads) {
			Class<?>[] types = m.getParameterTypes();
			if (!fits(types, args)) {
				continue;
			}
			Object[] javaArgs = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				javaArgs[i] = KahluaUtil.toJava(args.arg(i + 1));
			}
			try {
				return KahluaUtil.toLua(m.invoke(object, javaArgs));
			} catch (InvocationTargetException ex) {
				throw new LuaError(ex.getCause());
			} catch (IllegalAccessException ex) {
				throw new LuaError(ex);
			}
		}
		throw new LuaError("no form of " + name + " takes these " + args.narg() + " arguments");
	}

	/** Same count, and each argument nil or of the parameter's type. */
	private static boolean fits(Class<?>[] types, Varargs args) {
		if (types.length != args.narg()) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			LuaValue v = args.arg(i + 1);
			Class<?> want;
			switch (v.type()) {
			case LuaValue.TNIL: continue;
			// Each Lua type fits just one boxed class, so a number never reaches an int parameter
			// and a function never fits. Kahlua instead converts arguments through its converter
			// manager.
			case LuaValue.TNUMBER: want = Double.class; break;
			case LuaValue.TBOOLEAN: want = Boolean.class; break;
			case LuaValue.TSTRING: want = String.class; break;
			case LuaValue.TTABLE: want = KahluaTable.class; break;
			default: return false;
			}
			if (!types[i].isAssignableFrom(want)) {
				return false;
			}
		}
		return true;
	}
}
