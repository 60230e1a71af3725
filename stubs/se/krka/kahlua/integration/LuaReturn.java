/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.integration;

import java.util.Iterator;
import java.util.List;

/** The outcome of a protected call: its returned values, or its error. */
public class LuaReturn implements Iterable<Object> {
	private final List<Object> values;
	private final String error;
	private final String stackTrace;

	LuaReturn(List<Object> values, String error, String stackTrace) {
		this.values = values;
		this.error = error;
		this.stackTrace = stackTrace;
	}

	public boolean isSuccess() {
		return error == null;
	}

	public Iterator<Object> iterator() {
		return values.iterator();
	}

	public String getErrorString() {
		return error;
	}

	public String getLuaStackTrace() {
		return stackTrace;
	}
}
