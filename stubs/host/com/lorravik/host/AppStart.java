package com.lorravik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorravik.common.MxApp;
import com.lorravik.common.ui.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Start runner (not a test): starts the backend replacement and the app under Robolectric, as a
 * device would, opens a screen (MainActivity unless -Dactivity names another activity of
 * com.galsatra.watchwhat.ui, with -Dextras=key=value,key=value and -Dtab=N), prints the texts
 * that it shows and, run with -Drobolectric.graphicsMode=NATIVE, saves a screenshot to
 * target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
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
		Backend backend = Backend.start();
		MxApp.set("API_URL", backend.url());
		Intent i = new Intent(RuntimeEnvironment.getApplication(),
				Class.forName("com.galsatra.watchwhat.ui." + System.getProperty("activity", "MainActivity")));
		for (String kv : System.getProperty("extras", "").split(",")) {
			if (kv.contains("=")) i.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		final Activity act = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return act.getActionBar() != null && act.getActionBar().getTabCount() > 0;
			}
		}, 10000);
		int tab = Integer.parseInt(System.getProperty("tab", "0"));
		if (tab > 0) act.getActionBar().selectTab(act.getActionBar().getTabAt(tab));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 3000);
		StringBuilder s = new StringBuilder();
		collectTexts(act.getWindow().getDecorView(), s);
		System.out.println("=== " + act.getClass().getSimpleName() + " (engine ready: "
				+ BaseApplication.app.jsInterface.engineReady + ") ===");
		System.out.println(s);
		if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			screenshot(act, "target/screenshot.png");
			System.out.println("screenshot: target/screenshot.png");
		}
		backend.stop();
	}
}
