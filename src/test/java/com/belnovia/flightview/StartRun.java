/*
 * Performs the app's start the way the launcher would, without making assertions. It polls the
 * splash for the activity it starts, builds that activity by class name, lets it settle, renders
 * its window into a PNG file and prints the visible texts. The file path comes from the
 * screenshot.out system property, which defaults to target/start.png.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The program's start, as the launcher would do it: Startup from the launcher intent, its splash run
 * to its end, then the activity it opens, saved as a PNG and its visible texts printed. Run by
 * AppMain (not by the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {

	@Test
	public void start() throws Exception {
		standin.StandInServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.belnovia.flightview_elite", Startup.class.getName());
		Activity splash = Robolectric.buildActivity(Startup.class, launch).setup().get();
		Intent next = null;
		// There are at most 100 rounds: each one runs 100 ms of main-looper time and sleeps 50 ms
		// of real time, so work on other threads can finish and post back.
		for (int i = 0; i < 100 && next == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
			next = Shadows.shadowOf(splash).getNextStartedActivity();
		}
		if (next == null) {
			throw new IllegalStateException("the splash opened no activity");
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, next).setup().get();
		// This allows 20 more rounds for the screen's own loads to land before it is drawn.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		View root = a.getWindow().getDecorView();
		// The size is 720 by 1280 pixels, which is the configured 360 by 640 dp at xhdpi's factor
		// of 2.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		// With GraphicsMode NATIVE, this draw produces real pixels in the bitmap.
		root.draw(new Canvas(bmp));
		String out = System.getProperty("screenshot.out", "target/start.png");
		try (FileOutputStream f = new FileOutputStream(out)) {
			// PNG is lossless, so Android ignores the quality argument of 100.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("Screen: " + cls.getSimpleName() + " (saved as " + out + ")");
		print(root);
	}

	/**
	 * Walks the tree depth first and skips an invisible or gone view together with everything
	 * under it; buttons and edit fields are TextViews, so their texts print as well.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i));
			}
		}
	}
}
