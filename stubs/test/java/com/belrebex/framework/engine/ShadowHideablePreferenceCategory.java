/*
 * Engine stand-in: the native boolean preference that hides a HideablePreferenceCategory (see
 * NativeEngine). An unknown key answers false.
 */
package com.belrebex.framework.engine;

import com.belrebex.framework.Utilities.VariantData;
import com.belrebex.framework.layoutComponents.HideablePreferenceCategory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HideablePreferenceCategory.class)
public class ShadowHideablePreferenceCategory {
	@Implementation
	protected static boolean nativeGetPreferenceBool(String key) {
		VariantData value = NativeEngine.preferences.get(key);
		return value != null && value.getBoolean();
	}
}
