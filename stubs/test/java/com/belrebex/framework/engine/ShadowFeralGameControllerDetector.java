/*
 * Engine stand-in: the native methods of FeralGameControllerDetector (see NativeEngine).
 */
package com.belrebex.framework.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.belrebex.framework.FeralGameControllerDetector")
public class ShadowFeralGameControllerDetector {
	@Implementation
	protected static void nativeInputDeviceAdded(int id, String name, int vendorId, int productId) {
		NativeEngine.record("nativeInputDeviceAdded", id, name, vendorId, productId);
	}

	@Implementation
	protected static void nativeInputDeviceRemoved(int id) {
		NativeEngine.record("nativeInputDeviceRemoved", id);
	}
}
