/*
 * Engine stand-in: the native methods of FeralOffscreenWebView (see NativeEngine). Properties are
 * kept by section and key.
 */
package com.belrebex.framework.engine;

import com.belrebex.framework.FeralOffscreenWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(FeralOffscreenWebView.class)
public class ShadowFeralOffscreenWebView extends ShadowWebView {
	@Implementation
	protected static boolean onCaptureDraw(Object bitmap, int callbackId) {
		NativeEngine.record("onCaptureDraw", bitmap, callbackId);
		return true;
	}

	@Implementation
	protected static boolean nativeRegisterProperty(String category, String title, String description) {
		NativeEngine.record("nativeRegisterProperty", category, title, description);
		return true;
	}

	@Implementation
	protected static boolean nativeResetPropertyList() {
		NativeEngine.record("nativeResetPropertyList");
		NativeEngine.properties.clear();
		return true;
	}

	@Implementation
	protected static boolean nativeSetPropertyValue(String section, String key, String values) {
		NativeEngine.record("nativeSetPropertyValue", section, key, values);
		NativeEngine.properties.put(NativeEngine.propertyKey(section, key), values);
		return true;
	}

	@Implementation
	protected static String nativeGetPropertyValue(String section, String key) {
		return NativeEngine.properties.get(NativeEngine.propertyKey(section, key));
	}
}
