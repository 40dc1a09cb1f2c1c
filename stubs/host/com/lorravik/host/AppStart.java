package com.lorravik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsatra.watchwhat.ui.MainActivity;
import com.lorravik.common.ui.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Start runner (not a test): starts the app's MainActivity under Robolectric, as a device would,
 * prints the texts that its screen shows and saves a screenshot to target/screenshot-main.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Runs the main looper until cond holds or timeoutMs passes; true when it held. */
	public static boolean waitFor(Callable<Boolean> cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(cond.call())) return true;
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		return false;
	}

	/** The texts of every visible TextView under v, in layout order. */
	public static void collectTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
		}
	}

	public static void screenshot(Activity act, String path) throws Exception {
		View root = act.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(path);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void start() throws Exception {
		final Activity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return act.getActionBar() != null && act.getActionBar().getTabCount() > 0;
			}
		}, 20000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 1500);
		StringBuilder s = new StringBuilder();
		collectTexts(act.getWindow().getDecorView(), s);
		System.out.println("=== " + act.getClass().getSimpleName() + " (engine ready: "
				+ BaseApplication.app.jsInterface.engineReady + ") ===");
		System.out.println(s);
		screenshot(act, "target/screenshot-main.png");
		System.out.println("screenshot: target/screenshot-main.png");
	}
}
