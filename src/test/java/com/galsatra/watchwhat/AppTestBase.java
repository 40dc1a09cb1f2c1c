package com.galsatra.watchwhat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.lorravik.common.MxApp;
import com.lorravik.host.AppStart;
import com.lorravik.host.Backend;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.concurrent.Callable;

/**
 * Runs the app against the backend replacement; TestApp drops what an earlier test's app left in
 * MxApp's statics, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.TestApp.class)
public abstract class AppTestBase {
	protected static Backend backend;

	public static class TestApp extends MyApplication {
		@Override
		public void onCreate() {
			MxApp.prefs = null;
			super.onCreate();
		}
	}

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void pointAtBackend() {
		MxApp.set("API_URL", backend.url());
	}

	protected static void waitFor(Callable<Boolean> cond) {
		if (!AppStart.waitFor(cond, 20000)) throw new AssertionError("timed out");
	}

	protected static <T extends Activity> T start(Class<T> cls, Bundle extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (extras != null) i.putExtras(extras);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The options menu as the activity and its shown fragments build it. */
	protected static RoboMenu menu(Activity act) {
		RoboMenu m = new RoboMenu(act);
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		return m;
	}

	/** The texts that v shows, one a line. */
	protected static String texts(View v) {
		StringBuilder s = new StringBuilder();
		AppStart.collectTexts(v, s);
		return s.toString();
	}

	/** Lays the list out on a 480x800 screen, so that its rows are child views. */
	protected static void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** The next activity that act started; fails when there is none. */
	protected static Intent started(Activity act) {
		Intent i = shadowOf(act).getNextStartedActivity();
		if (i == null) throw new AssertionError("no activity started");
		return i;
	}
}
