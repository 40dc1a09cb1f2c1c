/*
 * Covers what the main screen does outside its tabs. That includes the splash held until the
 * engine is ready with the page view logged only afterwards, the offline error dialog, and the
 * rate prompt counted across app starts. It also covers banner and interstitial ads gated by the
 * ad-free setting, and the Settings menu item. main() builds the screen and waits for its six
 * tabs; dialogs() filters every shown alert by title so that prompts can be counted across several
 * screens.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.view.Window;

import com.adwhirl.AdWhirlLayout;
import com.galsatra.watchwhat.ui.MainActivity;
import com.galsatra.watchwhat.ui.PreferenceActivity;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxConst;
import com.lorravik.common.ui.BaseApplication;
import com.millennialmedia.android.MMAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the main screen does besides its tabs. */
public class MainExtrasTest extends AppTestBase {

	static ActivityController<MainActivity> main() {
		final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> c.get().getActionBar().getTabCount() == 6);
		return c;
	}

	/** The shown alert dialogs with this title. */
	static List<AlertDialog> dialogs(String title) {
		List<AlertDialog> l = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The title goes through String.valueOf, so an alert with no title becomes "null" and
			// fails to match instead of throwing.
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) l.add((AlertDialog) d);
		}
		return l;
	}

	@Test
	public void splashUntilEngineReadyThenPageView() throws Exception {
		List<String> views = GoogleAnalyticsTracker.getInstance().pageViews;
		// n marks the tracker's size before this screen, so only views logged afterwards are
		// checked.
		int n = views.size();
		BaseApplication.app.wv.resetReady();
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog splash = ShadowDialog.getLatestDialog();
		// The test sleeps and drains the looper so any pending setup gets its chance to run; with
		// the engine not ready, nothing may have been set up yet.
		Thread.sleep(200);
		shadowOf(act.getMainLooper()).idle();
		assertTrue(splash.isShowing());
		assertEquals(0, act.getActionBar().getTabCount());
		assertEquals(n, views.size());

		// the engine page loads again and says it is ready
		BaseApplication.app.wv.loadUrl("file:///android_asset/mxjs.html");
		waitFor(() -> act.getActionBar().getTabCount() == 6);
		assertFalse(splash.isShowing());
		assertTrue(views.subList(n, views.size()).contains("main"));
	}

	@Test
	public void offlineSaysCheckConnection() {
		// With no active network, the screen shows its offline error.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		main();
		assertEquals("Please check your internet connection.", shadowOf(dialogs("Error").get(0)).getMessage().toString());
	}

	@Test
	public void rateUsOnTheFifthOpenOnly() {
		// Open 1 is the app start the test begins with, and each later pass re-runs init to count
		// another open. Screens are only built from open 4 onwards, and the rate prompt must
		// appear on open 5 alone, not on 4 or 6.
		for (int open = 1; open <= 6; open++) {
			// each start of the app counts one open
			if (open > 1) MxApp.f.init(RuntimeEnvironment.getApplication(), MxConst.class);
			if (open < 4) continue;
			MainActivity act = main().get();
			List<AlertDialog> l = dialogs("Rate us");
			assertEquals(open < 5 ? 0 : 1, l.size());
			if (open == 5) {
				// Accepting the prompt sends the user to the app's store page, once the looper has
				// run the click.
				l.get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(act.getMainLooper()).idle();
				assertEquals("market://details?id=com.galsatra.watchwhat", started(act).getDataString());
			}
		}
	}

	@Test
	public void adsShowUnlessAdFree() {
		int calls = MMAdView.callForAdCount;
		for (boolean adFree : new boolean[] {false, true}) {
			// bought in the store
			MxApp.prefs.edit().putBoolean("adFreeEnable", adFree).commit();
			MxApp.set("adFreeEnable", adFree);
			ActivityController<MainActivity> c = main();
			// When ads are shown, child 1 of the root is the banner layout.
			assertEquals(!adFree, ((ViewGroup) c.get().findViewById(R.id.root)).getChildAt(1) instanceof AdWhirlLayout);
			// back from the player: an interstitial
			c.pause();
			SettingsTest.player(c.get());
			c.resume();
			assertEquals(calls + 1, MMAdView.callForAdCount);
		}
	}

	@Test
	public void settingsItemOpensThePreferences() {
		MainActivity act = main().get();
		RoboMenu m = menu(act);
		// The item is delivered the way the framework would deliver an options-panel selection.
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findMenuItem("Settings"));
		assertEquals(PreferenceActivity.class.getName(), started(act).getComponent().getClassName());
	}
}
