/*
 * Exercises framework helpers that the screens depend on, each through one entry point: menu
 * creation on a category list, the row-mapping database layer, application-level helpers, and the
 * script engine in the application's shared web view. Every test reaches that shared state through
 * static accessors, such as BaseApplication.app.wv, VDOApp.f and MxApp.f, rather than through
 * objects it builds itself. The script tests run code in the engine and read answers back as JSON
 * objects, either returned directly or handed to callbacks. comedy() is also used by SettingsTest
 * to open a screen that should pick up a chosen theme.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.galsatra.watchwhat.ui.AllListActivity;
import com.galsatra.watchwhat.ui.PreferenceActivity;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mx2video.DbEntry.DbFunc;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mxjs.MxWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The framework calls that the screens rest on, each through one caller. */
public class FrameworkTest extends AppTestBase {

	/**
	 * Opens the category list with keyword "2" through start() and returns the activity;
	 * menuItemsOnAList expects its list to fill with two rows.
	 */
	static AllListActivity comedy() {
		Bundle b = new Bundle();
		b.putString("function", "category_list");
		b.putString("keyword", "2");
		return start(AllListActivity.class, b);
	}

	@Test
	public void menuItemsOnAList() {
		AllListActivity act = comedy();
		final ListEntry.ListAdapter adapter = act.getFragment().getAdapter();
		waitFor(() -> adapter.getCount() == 2);
		RoboMenu rm = new RoboMenu(act);
		Menu menu = new MenuWrapper(rm);
		// The id list leaves out 14, the filter box, which is created on its own further down so
		// that its action view can be fetched.
		VDOApp.f.menu.menuCreate(act, menu, new int[] {10, 11, 12, 13, 15, 16});
		assertEquals(5, rm.size());
		for (String t : new String[] {"Search", "Font size", "Fullscreen"}) assertTrue(rm.findMenuItem(t) != null);

		rm.findMenuItem("Settings").click();
		// started(act) reads the intent the Settings click launched.
		assertEquals(PreferenceActivity.class.getName(), started(act).getComponent().getClassName());

		final ListLoader loader = act.getFragment().getLoader();
		// The reload is detected by the loader's entry list changing identity, not by the row
		// count, which is two both before and after.
		final List<?> before = loader.mEntry;
		rm.findMenuItem("Reload").click();
		assertEquals("Reloading…", ShadowToast.getTextOfLatestToast());
		waitFor(() -> loader.mEntry != before && adapter.getCount() == 2);

		// typing in the filter narrows the list
		EditText box = (EditText) VDOApp.f.menu.menuCreate(act, menu, 14).getActionView();
		// The text is set one letter short and the cursor is put at its end, 6 being the length of
		// "Bicycl". A real key-down and key-up pair then types the "e", so the last letter comes
		// through the key path as typed input would.
		box.setText("Bicycl");
		box.setSelection(6);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E));
		// Of the two rows, only one contains "Bicycle".
		waitFor(() -> adapter.getCount() == 1);
		assertEquals("Bicycle Club", adapter.getItem(0).getLabel());
	}

	@Test
	public void dbRowsOfFavourites() {
		// Four favourite writes produce three rows, as the getAll check below shows. The two
		// moon-garden calls share one row, and get1 returns the later one with Episode 3, so
		// addFavorite updates an existing stub rather than adding a second row.
		DbFavorite.addFavorite("moon-garden", "Moon Garden", "m1", "Episode 1", 0, "a.png");
		DbFavorite.addFavorite("moon-garden", "Moon Garden", "m3", "Episode 3", 3, "a.png");
		DbFavorite.addFavorite("river-notes", "River Notes", "r2", "Episode 2", 2, "r.png");
		// insert() stores a favourite built only from stub, title and image; it is the row left
		// after the deletions below.
		new DbFavorite("paper-harbor", "Paper Harbor", "p.png").insert();
		DbFavorite m = (DbFavorite) DbFunc.get1(DbFavorite.class, "stub = ?", new String[] {"moon-garden"});
		assertEquals("Episode 3", m._chapter_title);
		assertEquals("r.png", ((DbFavorite) DbFunc.get(DbFavorite.class, "title LIKE ?", new String[] {"River%"}).get(0))._image);

		assertEquals(3, DbFunc.getAll(DbFavorite.class, null).size());
		// With 2 as the argument only two of the three rows come back.
		assertEquals(2, DbFunc.getAll(DbFavorite.class, 2).size());
		// deleteById removes moon-garden by its id and removeFavorite removes river-notes by stub,
		// which leaves only paper-harbor. The count uses "1" as an always-true condition, so it
		// gives 1.
		DbFunc.deleteById(DbFavorite.class, m._id);
		DbFavorite.removeFavorite("river-notes");
		assertFalse(DbFavorite.isFavorite("moon-garden") || DbFavorite.isFavorite("river-notes"));
		assertEquals(1, DbFunc.count(DbFavorite.class, "1", null));
		DbFunc.deleteAll(DbFavorite.class);
		assertEquals(0, DbFunc.count(DbFavorite.class, "1", null));

		// the base table is made with its own index
		SQLiteDatabase db = SQLiteDatabase.create(null);
		DbEntry.dbTableCreate(db);
		// The schema table lists indexes with their owning table; the base table is literally
		// named table, and exactly one index must belong to it.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'index' AND tbl_name = 'table'"));
	}

	@Test
	public void appHelpers() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// An empty target starts nothing.
		MxApp.f.startView("", act);
		assertNull(shadowOf(act).getNextStartedActivity());
		// The app's own package counts as installed; the plugin's package does not.
		assertTrue(MxApp.packedInstalled("com.galsatra.watchwhat"));
		assertFalse(MxApp.packedInstalled("io.vov.vitamio"));
		MxApp.f.setTag("last", 7);
		assertEquals(7, MxApp.f.getTag("last"));

		// Creates webview.db first, so the cache clear has a database to remove and databaseList
		// can show that it is gone.
		act.openOrCreateDatabase("webview.db", 0, null).close();
		MxApp.f.webViewCacheClear();
		assertFalse(Arrays.asList(act.databaseList()).contains("webview.db"));

		// Tracking a page view starts the tracker under the configured account id, and trackStop
		// clears it back to null.
		MxApp.f.trackPageView("/framework");
		assertEquals("analytic-code", GoogleAnalyticsTracker.getInstance().accountId);
		MxApp.f.trackStop();
		assertNull(GoogleAnalyticsTracker.getInstance().accountId);
	}

	@Test
	public void scriptRunsAnswerWaitAndBreak() throws Exception {
		final MxWebView wv = BaseApplication.app.wv;
		// Slots 0 to 2 receive callback answers. Slot 3 is preset to a non-null object, so a null
		// afterwards shows the broken wait returned null rather than never writing.
		final JsonObject[] got = new JsonObject[4];
		// With no answer requested this only defines a global; jsRun(..., true) then returns the
		// value of seen wrapped under data.
		wv.jsRun("var seen = 'moon'");
		assertEquals("moon", wv.jsRun("seen", true).get("data").getAsString());
		// got[0] is read right after this call returns, so the callback has already run by then.
		wv.jsRun("seen + '-garden'", in -> got[0] = in);
		assertEquals("moon-garden", got[0].get("data").getAsString());
		// The script gets callback_id and answers through it; the reply carries the latest chapter
		// title for river-notes.
		wv.jsRunCallbackId("api_favorite_update('river-notes', callback_id)", in -> got[1] = in);
		assertTrue(got[1].toString().contains("\"title\":\"River Notes - Episode 4\""));

		// a wait for an answer that never comes is broken off
		got[3] = new JsonObject();
		// "void 0" never calls back, so the waiting thread would block. The loop calls jsRunBreak
		// every 20 ms until the thread ends, and the wait must end well within five seconds.
		Thread t = new Thread(() -> got[3] = wv.jsRunWaitCallback("void 0"));
		long t0 = System.currentTimeMillis();
		for (t.start(); t.isAlive(); t.join(20)) wv.jsRunBreak();
		assertNull(got[3]);
		assertTrue(System.currentTimeMillis() - t0 < 5000);

		// a later answer, from another thread, is still waited for
		final int id = wv.jsCallBackAdd(in -> got[2] = in);
		new Thread(() -> wv.jsRun("android.jsCallback(" + id + ", JSON.stringify({n: 2}))")).start();
		assertTrue(wv.waitJsCallback(id));
		assertEquals(2, got[2].get("n").getAsInt());
	}

	@Test
	public void jsInterfaceCalls() {
		MxWebView wv = BaseApplication.app.wv;
		// The API base url reported by the engine is the test backend's url, which later calls
		// build on.
		JsonObject c = wv.jsRun("mxjs.constant()", true);
		assertEquals("{\"PACKAGE_NAME\":\"com.galsatra.watchwhat\",\"VERSION_CODE\":1,\"VERSION_NAME\":\"1.0\",\"API_URL\":\""
				+ backend.url() + "\"}", c.toString());
		// jsHtmlGet fetches the backend's category list synchronously; its entry at index 1 is
		// titled Comedy.
		assertEquals("Comedy", wv.jsRun("JSON.parse(android.jsHtmlGet(mxjs.constant().API_URL + 'category_all'))[1].title", true)
				.get("data").getAsString());
		// The body is form-encoded, so %20 and %26 decode to a space and an ampersand, and the
		// backend records stub as "a b&c". serie_stub stays a separate field, which shows the
		// encoded & stayed inside the stub value.
		wv.jsRun("android.jsHtmlPost(mxjs.constant().API_URL + 'report_link', 'stub=a%20b%26c&serie_stub=x')");
		assertEquals("a b&c", backend.reports.get(backend.reports.size() - 1).get("stub"));
		// The bundled engine page contains the call that announces it is ready.
		assertTrue(wv.jsRun("android.jsAssetOpen('mxjs.html')", true).get("data").getAsString().contains("android.jsReady();"));
		wv.jsRun("android.jsToast('Saved.')");
		assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
	}
}
