/*
 * Stand-in for the host's part of android.app.NativeActivity, whose onCreate cannot run under
 * Robolectric (it loads the engine's shared library through the dex class loader). It runs
 * Activity.onCreate, gives the activity a content view for the game surface and starts the engine
 * stand-in. Shadows of Activity subclasses extend it.
 */
package com.belrebex.framework.engine;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.SurfaceView;

import com.belrebex.framework.FeralGameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@RealObject
	private NativeActivity realActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
		realActivity.setContentView(new SurfaceView(realActivity));
		if (realActivity instanceof FeralGameActivity) {
			NativeEngine.start((FeralGameActivity) realActivity);
		}
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
