/*
 * The start command (README): runs the example game under Robolectric, the stand-in for an Android
 * device, with the engine stand-in. The device has the game's core data file in its OBB folder, as
 * one that installed the game has. It lets the startup run, prints the title, message and buttons
 * of every dialog on screen and saves a screenshot to target/screenshot.png. It is not one of the
 * tests: surefire's default names do not pick it up.
 */
package com.belrebex.framework.engine;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrebex.framework.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleGameStart {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.addExternalDir("sdcard");
		File obbDir = RuntimeEnvironment.getApplication().getObbDir();
		obbDir.mkdirs();
		new File(obbDir, "example_core.obb").createNewFile();

		ExampleGameActivity activity = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(screen.getWidth(), 320), Math.max(screen.getHeight(), 480), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		// Drawn from the last shown to the first, so the first, shown over the loading screen, ends on top.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int d = dialogs.size() - 1; d >= 0; --d) {
			Dialog dialog = dialogs.get(d);
			if (!dialog.isShowing()) {
				continue;
			}
			System.out.println("Dialog on screen:");
			View view = dialog.getWindow().getDecorView();
			print(view);
			view.measure(View.MeasureSpec.makeMeasureSpec(shot.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(shot.getHeight(), View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			canvas.save();
			canvas.translate((shot.getWidth() - view.getWidth()) / 2f, (shot.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restore();
		}
		File out = new File("target/screenshot.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
