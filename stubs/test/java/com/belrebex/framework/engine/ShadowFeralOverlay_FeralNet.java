/*
 * Engine stand-in: the native methods of the overlay's FeralNet tab (see NativeEngine). A
 * registered property starts at its default value unless one is stored already.
 */
package com.belrebex.framework.engine;

import com.belrebex.framework.fragments.FeralOverlay_FeralNet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralOverlay_FeralNet.class)
public class ShadowFeralOverlay_FeralNet {
	@Implementation
	protected static String nativeGetPropertyValue(String groupName, String propertyName) {
		return NativeEngine.properties.get(NativeEngine.propertyKey(groupName, propertyName));
	}

	@Implementation
	protected static boolean nativeRegisterProperty(String groupName, String propertyName, String defaultValue) {
		NativeEngine.record("nativeRegisterProperty", groupName, propertyName, defaultValue);
		NativeEngine.properties.putIfAbsent(NativeEngine.propertyKey(groupName, propertyName), defaultValue);
		return true;
	}

	@Implementation
	protected static boolean nativeResetPropertyList() {
		NativeEngine.record("nativeResetPropertyList");
		NativeEngine.properties.clear();
		return true;
	}

	@Implementation
	protected static boolean nativeSetPropertyValue(String groupName, String propertyName, String propertyValue) {
		NativeEngine.record("nativeSetPropertyValue", groupName, propertyName, propertyValue);
		NativeEngine.properties.put(NativeEngine.propertyKey(groupName, propertyName), propertyValue);
		return true;
	}
}
