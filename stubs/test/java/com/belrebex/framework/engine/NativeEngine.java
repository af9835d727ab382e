/*
 * Stand-in for the native game engine that FeralGameActivity hosts (not rebuilt here). The shadows
 * in this package implement every native method of the project's classes through it. It records
 * what the Java side reports, keeps what is stored through it (settings values, web properties,
 * the FeralNet login) and answers queries from that state. It reports a release build, so the
 * licence check always runs, and once the activity is created it calls onStartupDialog, as the
 * engine does.
 */
package com.belrebex.framework.engine;

import android.os.Handler;
import android.os.Looper;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities.VariantData;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeEngine {
	/** Every native call in order: the method name followed by its arguments. */
	public static final List<Object[]> calls = new ArrayList<>();
	public static final Map<String, VariantData> preferences = new HashMap<>();
	public static final Map<String, String> properties = new HashMap<>();
	public static String gameName = "";
	public static String feralNetUser;

	private NativeEngine() { }

	/** The host's part: once the activity is created the engine asks for the startup dialog. */
	static void start(final FeralGameActivity activity) {
		gameName = ReflectionHelpers.callInstanceMethod(activity, "getGameName");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				activity.onStartupDialog(false, true, false, true, true);
			}
		});
	}

	static void record(String name, Object... args) {
		Object[] call = new Object[args.length + 1];
		call[0] = name;
		System.arraycopy(args, 0, call, 1, args.length);
		calls.add(call);
	}

	/** The arguments of each recorded call of this name, oldest first. */
	public static List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<>();
		for (Object[] call : calls) {
			if (call[0].equals(name)) {
				found.add(Arrays.copyOfRange(call, 1, call.length));
			}
		}
		return found;
	}

	/** The arguments of the latest call of this name, or null when there was none. */
	public static Object[] last(String name) {
		List<Object[]> found = calls(name);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	static String propertyKey(String group, String name) {
		return group + "/" + name;
	}

	static void reset() {
		calls.clear();
		preferences.clear();
		properties.clear();
		gameName = "";
		feralNetUser = null;
	}
}
