/*
 * Engine stand-in: Robolectric runs the @Resetter of its own shadows only, through ShadowProviders
 * named in META-INF/services; this one clears the engine stand-in's state after each test.
 */
package com.belrebex.framework.engine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public final class EngineResetProvider implements ShadowProvider {
	@Override
	public void reset(ClassTracker classTracker) {
		NativeEngine.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
