/*
 * Checks how the main screen starts up against the script engine. Once the engine is ready, the
 * action bar gets six tabs in a fixed order. If the screen is torn down while the engine is still
 * loading, its splash dialog closes, and no tabs appear even after the engine reports ready.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Dialog;
import android.os.Looper;

import com.galsatra.watchwhat.ui.MainActivity;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.host.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startsWithEngineReadyAndTabs() {
		final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(BaseApplication.app instanceof MyApplication);
		// AppStart.waitFor returns whether the condition held within 20 seconds.
		assertTrue(AppStart.waitFor(() -> act.getActionBar().getTabCount() == 6, 20000));
		assertTrue(BaseApplication.app.jsInterface.engineReady);
		ActionBar bar = act.getActionBar();
		String[] labels = {"Feature", "This week", "Lastest", "Browse", "Favourite", "History"};
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], bar.getTabAt(i).getText().toString());
		}
	}

	@Test
	public void leftWhileTheEngineLoadsTakesItsSplashAndSetsNothingUp() throws Exception {
		// resetReady puts the engine back to not-ready, so the screen takes the splash path.
		BaseApplication.app.wv.resetReady();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		c.pause().stop().destroy();
		assertFalse(splash.isShowing());
		// Readiness is flagged by hand after destroy. The test then allows 300 ms for delayed work
		// and runs the main looper's queue; the destroyed screen must still have no tabs.
		BaseApplication.app.jsInterface.engineReady = true;
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, c.get().getActionBar().getTabCount());
	}
}
