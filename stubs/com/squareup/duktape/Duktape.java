// Stand-in for duktape-android's Duktape (com.squareup.duktape): the same calls run on Mozilla Rhino in interpreted mode.
package com.squareup.duktape;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * No close() here; the library's Duktape is Closeable and frees its native context on close.
 */
public final class Duktape {
	private final ScriptableObject scope;

	private Duktape() {
		Context cx = enter();
		try {
			scope = cx.initStandardObjects();
		} finally {
			Context.exit();
		}
	}

	public static Duktape create() {
		return new Duktape();
	}

	private static Context enter() {
		Context cx = Context.enter();
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		return cx;
	}

	// Exposes each method of iface as a function of a global object called name.
	public synchronized <T> void set(String name, Class<T> iface, final T object) {
		// No check that iface is an interface; the library's set rejects a class, while this binds
		// every public method it has.
		Context cx = enter();
		try {
			NativeObject target = new NativeObject();
			for (final Method method : iface.getMethods()) {
				ScriptableObject.putProperty(target, method.getName(), new BaseFunction() {
					@Override
					public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
						Class<?>[] types = method.getParameterTypes();
						Object[] javaArgs = new Object[types.length];
						for (int i = 0; i < types.length; i++)
							javaArgs[i] = i < args.length && args[i] != null && args[i] != Undefined.instance ? Context.jsToJava(args[i], types[i]) : null;
						try {
							Object result = method.invoke(object, javaArgs);
							return Context.javaToJS(result, scope);
						} catch (InvocationTargetException e) {
							throw Context.throwAsScriptRuntimeEx(e.getCause());
						} catch (IllegalAccessException e) {
							throw Context.throwAsScriptRuntimeEx(e);
						}
					}
				});
			}
			ScriptableObject.putProperty(scope, name, target);
		} finally {
			Context.exit();
		}
	}

	// Returns a String, Double or Boolean for a primitive result, null for anything else.
	public synchronized Object evaluate(String script) {
		Context cx = enter();
		try {
			Object result = cx.evaluateString(scope, script, "?", 1, null);
			if (result instanceof CharSequence)
				return result.toString();
			if (result instanceof Number)
				return ((Number) result).doubleValue();
			return result instanceof Boolean ? result : null;
		} catch (RhinoException e) {
			throw new DuktapeException(e.getMessage());
		} finally {
			Context.exit();
		}
	}
}
