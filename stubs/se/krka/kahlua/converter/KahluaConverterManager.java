/*
 * Stand-in for Kahlua, the Lua interpreter that LuaEnv is written against, which no package
 * registry serves. It keeps only the members LuaEnv calls and hands the real Lua work
 * (compiling, running, tables, the standard library, print) on to LuaJ.
 */
package se.krka.kahlua.converter;

/** Values are converted by KahluaUtil.toLua and toJava; this only travels with the calls. */
public class KahluaConverterManager {
}
