/*
 * Engine stand-in: the native settings store read and written by FeralSettingsScreen (see
 * NativeEngine). A key never stored answers null, so the screen keeps its XML default.
 */
package com.belrebex.framework.engine;

import com.belrebex.framework.Utilities.VariantData;
import com.belrebex.framework.fragments.FeralSettingsScreen;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralSettingsScreen.class)
public class ShadowFeralSettingsScreen {
	@Implementation
	protected static VariantData[] nativeGetPreferenceValues(String[] keys, int[] types) {
		VariantData[] values = new VariantData[keys.length];
		for (int i = 0; i < keys.length; ++i) {
			values[i] = NativeEngine.preferences.get(keys[i]);
		}
		return values;
	}

	@Implementation
	protected static void nativeSetPreferenceValues(String[] keys, VariantData[] values) {
		NativeEngine.record("nativeSetPreferenceValues", keys, values);
		for (int i = 0; i < keys.length; ++i) {
			NativeEngine.preferences.put(keys[i], values[i]);
		}
	}
}
