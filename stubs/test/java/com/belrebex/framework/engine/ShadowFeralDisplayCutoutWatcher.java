/*
 * Engine stand-in: the native method of FeralDisplayCutoutWatcher (see NativeEngine).
 */
package com.belrebex.framework.engine;

import com.belrebex.framework.FeralDisplayCutoutWatcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralDisplayCutoutWatcher.class)
public class ShadowFeralDisplayCutoutWatcher {
	@Implementation
	protected static void nativeSetSafeAreaInsets(float insetLeft, float insetTop, float insetRight, float insetBottom) {
		NativeEngine.record("nativeSetSafeAreaInsets", insetLeft, insetTop, insetRight, insetBottom);
	}
}
