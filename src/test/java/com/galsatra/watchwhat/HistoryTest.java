/*
 * Fills history through the same insertOrUpdate path the player uses, then drives the History tab
 * of the main screen. The tab must list rows newest first with a cap of fifty, resume a row into
 * the player with its saved position and playlist, remove a row through its context menu, and
 * empty itself after Settings clears history. Finding the tab's list and reading row texts reuse
 * FavouriteTest's helpers.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.galsatra.watchwhat.ui.MainActivity;
import com.galsatra.watchwhat.ui.PlayerActivity;
import com.galsatra.watchwhat.ui.PreferenceActivity;
import com.google.gson.JsonParser;
import com.lorravik.mx2video.BasePlaylist;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The History tab: newest 50 plays, resume, Remove, Settings' clear history. */
public class HistoryTest extends AppTestBase {

	/** A play as the player saves it. */
	static void play(String title, String stub, long position, long time) {
		// The playlist is a one-item JSON array whose id is the stub. The duration is fixed at
		// 60000 ms, and _time is set after construction so the caller decides the ordering.
		BasePlaylist pl = new BasePlaylist(title, stub, "", JsonParser.parseString("[{id:'" + stub + "'}]").getAsJsonArray());
		DbHistory h = new DbHistory(stub, title, "", 60000, position, pl);
		h._time = time;
		h.insertOrUpdate();
	}

	@Test
	public void historyTabResumesRemovesAndClears() {
		// Fifty old rows with times 0 to 49 plus two newer ones make 52 rows. Only 50 are shown,
		// newest first, so episode 12 (time 101) and episode 11 (time 100) lead, and Old 0 and Old
		// 1 drop off the end.
		for (int i = 0; i < 50; i++) play("Old " + i, "old/" + i, 0, i);
		play("Moon Garden - Episode 11", "moon-garden/moon-garden-ep-11", 12000, 100);
		play("Moon Garden - Episode 12", "moon-garden/moon-garden-ep-12", 0, 101);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = FavouriteTest.list(c.get(), 5);
		waitFor(() -> list.getCount() == 50);
		FavouriteTest.layout(list);
		String rows = FavouriteTest.texts(list);
		assertTrue(rows, rows.startsWith("Moon Garden - Episode 12\nMoon Garden - Episode 11\nOld 49\n"));

		// Row 1 is episode 11, the row saved at position 12000, so the player intent carries that
		// resume point.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent i = started(c.get());
		assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("mx:moon-garden/moon-garden-ep-11", i.getDataString());
		assertEquals(12000, i.getLongExtra("position", 0));
		assertTrue(i.getStringExtra("playlist").contains("\"title\":\"Moon Garden - Episode 11\""));

		// Long-pressing row 0, episode 12, opens its menu, and Remove is picked there.
		list.getChildAt(0).performLongClick();
		assertEquals("Remove,", FavouriteTest.contextMenu("Remove"));
		assertEquals("History deleted.", ShadowToast.getTextOfLatestToast());
		// Once episode 12 is removed, episode 11 moves up to row 0.
		waitFor(() -> FavouriteTest.texts(list.getAdapter().getView(0, null, list)).equals("Moon Garden - Episode 11\n"));

		// History is cleared from a separate preferences activity. Pausing and resuming the main
		// screen afterwards makes the tab reload, so its list empties.
		PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		Preference clear = pref.findPreference("history_clear");
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		c.pause().resume();
		waitFor(() -> list.getCount() == 0);
	}
}
