/*
 * Drives the preferences screen by tapping its rows. It covers the feedback, rate and share
 * intents, clearing history and the engine's cache, and the plugin's install row. It also covers
 * theme choices carried to the next screen, and the toggles for usage tracking, new-chapter
 * notifications and the plugin player. tap() clicks the row whose item is the preference with that
 * key, so each test relies on that preference being listed. player() starts playback from any
 * activity and returns the video view; MainExtrasTest uses it too.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galsatra.watchwhat.ui.AllListActivity;
import com.galsatra.watchwhat.ui.PlayerActivity;
import com.galsatra.watchwhat.ui.PreferenceActivity;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.JsonParser;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.mx2video.BaseDbHandler;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mx2video.VDOApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.vov.vitamio.VitamioInstaller;

import java.util.List;

public class SettingsTest extends AppTestBase {

	static PreferenceActivity open() {
		// Each call builds a fresh screen, which later tests use to see a toggled setting take
		// effect.
		return Robolectric.buildActivity(PreferenceActivity.class).setup().get();
	}

	/** Taps the preference's row. */
	static void tap(PreferenceActivity act, String key) {
		ListView l = act.getListView();
		// Rows are matched by identity against findPreference. A key with no listed row clicks
		// nothing, and every matching row is clicked.
		for (int i = 0; i < l.getCount(); i++) {
			if (l.getItemAtPosition(i) == act.findPreference(key)) l.performItemClick(null, i, i);
		}
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void feedbackRateAndShare() {
		PreferenceActivity act = open();
		tap(act, "feedback");
		// Feedback and share start a chooser, so the intent carrying the actual content sits in
		// EXTRA_INTENT.
		Intent mail = started(act).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// (?s) lets .* cross the line breaks in the body. The body must contain the version code
		// and name, and end with the Android line.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().matches("(?s).*App Ver: 1 / 1.0.*Android : 15"));

		tap(act, "rate");
		assertEquals("market://details?id=com.galsatra.watchwhat", started(act).getDataString());

		tap(act, "share");
		Intent share = started(act).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/details?id=com.galsatra.watchwhat"));
	}

	@Test
	public void clearHistoryAndClearCache() {
		// One history row is added through the handler, and clearing must bring the count to zero.
		VDOApp.db.addHistory(new BaseDbHandler.History("mg01m1", "Episode 1", "", 5L));
		PreferenceActivity act = open();
		tap(act, "history_clear");
		assertEquals(0, DbEntry.DbFunc.count(DbHistory.class, "1", null));
		assertEquals("History deleted.", ShadowToast.getTextOfLatestToast());

		// the engine's cache holds an answer; cleared, the next ask fetches it again
		BaseApplication a = BaseApplication.app;
		// lawn.store is the engine's cache object, so counting its keys gives the number of
		// answers it holds.
		String cached = "Object.keys(lawn.store).length";
		// One call stores one entry, cache_clear empties the store, and asking again brings the
		// count back to 1.
		a.jsRun("api_category_all()", true);
		assertEquals(1, a.jsRun(cached, true).get("data").getAsInt());
		tap(act, "cache_clear");
		assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.jsRun(cached, true).get("data").getAsInt());
		a.jsRun("api_category_all()", true);
		assertEquals(1, a.jsRun(cached, true).get("data").getAsInt());
	}

	@Test
	public void vitamioInstalledNotSupportedOrMarket() {
		PreferenceActivity act = open();
		// When the plugin is not installed, the row opens the plugin's store page.
		tap(act, "vitamio_install");
		assertEquals("market://details?id=io.vov.vitamio", started(act).getDataString());
		try {
			VitamioInstaller.setInstalledForTest(true);
			tap(act, "vitamio_install");
			assertEquals("The Vitamio plugin is installed.", message());
			// Installed but not compatible gives a different message; the finally block restores
			// both flags.
			VitamioInstaller.setCompatibleForTest(false);
			tap(act, "vitamio_install");
			assertEquals("The Vitamio plugin does not support this device.", message());
		} finally {
			VitamioInstaller.setInstalledForTest(false);
			VitamioInstaller.setCompatibleForTest(true);
		}
	}

	@Test
	public void chosenThemeColoursTheNextScreen() {
		PreferenceActivity act = open();
		assertArrayEquals(new CharSequence[] {"Default", "Blue", "Green", "Red", "Dark"},
				((ListPreference) act.findPreference("currentThemeActionBar")).getEntries());
		// Index 1 of the bar entries is Blue. The next screen must show 0xFF3366CC on its bar and
		// 0xFFFFF8E1 on its root.
		choose(act, "currentThemeActionBar", 1);
		choose(act, "currentThemeBackground", 2);

		AllListActivity next = FrameworkTest.comedy();
		// The platform's action bar container is looked up by its system id, and its background is
		// read from the mBackground field by reflection.
		View bar = next.findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
		assertEquals(0xFF3366CC, ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
		assertEquals(0xFFFFF8E1, ((ColorDrawable) next.findViewById(R.id.root).getBackground()).getColor());
	}

	private static void choose(PreferenceActivity act, String key, int item) {
		tap(act, key);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		// the host does not run the dismiss the list posts
		d.dismiss();
		// The main looper is drained so the chosen value is applied before the next screen is
		// built.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void togglesForUsageNotificationAndVitamio() {
		List<String> views = GoogleAnalyticsTracker.getInstance().pageViews;
		PreferenceActivity act = open();
		// Opening the screen logs /preference as the latest page view.
		assertEquals("/preference", views.get(views.size() - 1));
		// Tapping usage_enable turns tracking off, so opening the screen again logs nothing new.
		tap(act, "usage_enable");
		int n = views.size();
		open();
		assertEquals(n, views.size());

		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The first tap turns notifications off, and nothing is posted. The second tap turns them
		// back on, and updating finds River Notes at Episode 4 and posts one notification.
		tap(open(), "enableNotification");
		DbFavorite.addFavorite("moon-garden", "Moon Garden", "m1", "Episode 1", 0, "");
		DbFavorite.updateLastChapterAll();
		assertEquals(0, shadowOf(nm).size());

		tap(open(), "enableNotification");
		DbFavorite.addFavorite("river-notes", "River Notes", "r1", "Episode 1", 0, "");
		DbFavorite.updateLastChapterAll();
		assertEquals(1, shadowOf(nm).size());
		assertEquals("River Notes - Episode 4 ", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());

		// With the plugin installed, the player uses the plugin's view by default, and tapping
		// vitamio_enable switches it to the platform view.
		VitamioInstaller.setInstalledForTest(true);
		try {
			assertTrue(player(open()) instanceof io.vov.vitamio.widget.VideoView);
			tap(open(), "vitamio_enable");
			assertTrue(player(open()) instanceof android.widget.VideoView);
		} finally {
			VitamioInstaller.setInstalledForTest(false);
		}
	}

	/** Plays episode 1 of Moon Garden from act; gives the video view. */
	static View player(Activity act) {
		// A one-part playlist for episode 1. The call starts the player intent from act, and the
		// player is then built from started(act).
		WWApp.f.startVideoViewPlaylist("Moon Garden", "moon-garden/moon-garden-ep-1", "",
				JsonParser.parseString("[{'label': 'Main', 'id': 'mg01m1'}]").getAsJsonArray(), act);
		Activity p = Robolectric.buildActivity(PlayerActivity.class, started(act)).setup().get();
		// Same lookup as PlayerTest.view: the first child of the content root's container is the
		// video view.
		return ((ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}
}
