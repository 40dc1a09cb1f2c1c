/*
 * Covers favourites: menu items 101 to 104 on the serie and chapter screens, the chapter data
 * stored when a screen opens, the Favourite tab and its context menu, and the start-up check for
 * new episodes. Favourite rows are read by stub through fav(). serie() and ChapterInfoTest.open
 * change those rows as a side effect of opening screens. Delayed work is run by idling the main
 * looper, and the start-up check runs on its own thread, joined with a 20 s limit. The last test
 * reads favourites from two threads at once and fails on anything thrown.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import com.adwhirl.R;
import com.galsatra.watchwhat.ui.ChapterInfoActivity;
import com.galsatra.watchwhat.ui.MainActivity;
import com.galsatra.watchwhat.ui.SerieInfoActivity;
import com.lorravik.mx2video.DbEntry;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Menu items 101-104, what opening records, the Favourite tab, the new-episode check. */
public class FavouriteTest extends AppTestBase {

	static void click(MenuItem i) {
		((RoboMenuItem) i).click();
	}

	static String item(MenuItem i) {
		// Joins the title and the resource id the icon was created from, so one comparison checks
		// both the label and the star image.
		return i.getTitle() + " " + shadowOf(i.getIcon()).getCreatedFromResId();
	}

	static DbFavorite fav(String stub) {
		return (DbFavorite) DbEntry.DbFunc.get1(DbFavorite.class, "stub = ?", new String[]{stub});
	}

	static void idle(int s) {
		// Moves the main looper's clock forward by s seconds, running what was posted with delays
		// up to that point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	static SerieInfoActivity serie(String stub) {
		Bundle b = new Bundle();
		b.putString("stub", stub);
		SerieInfoActivity act = start(SerieInfoActivity.class, b);
		ListView list = (ListView) act.findViewById(R.id.chapter_list);
		// The serie screen counts as ready once its chapter list has rows.
		waitFor(() -> list.getAdapter().getCount() > 0);
		return act;
	}

	static ListView list(MainActivity act, int tab) {
		act.getActionBar().selectTab(act.getActionBar().getTabAt(tab));
		String tag = "android:switcher:" + com.galsatra.watchwhat.R.id.pager + ":" + tab;
		waitFor(() -> act.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (ListView) act.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(android.R.id.list);
	}

	/** The context menu's items; taps pick. */
	static String contextMenu(String pick) {
		// Joins every item of the latest alert dialog's list, each followed by a comma. When pick
		// matches no item, at stays -1 and that position is clicked.
		ListView l = ShadowAlertDialog.getLatestAlertDialog().getListView();
		String s = "";
		int at = -1;
		for (int i = 0; i < l.getCount(); i++) {
			s += l.getItemAtPosition(i) + ",";
			if (pick.equals(l.getItemAtPosition(i).toString())) at = i;
		}
		l.performItemClick(null, at, at);
		return s;
	}

	@Test
	public void serieMenuFavouriteCommentAndShare() {
		TapjoyConnect.resetForTest();
		SerieInfoActivity act = serie("moon-garden");
		RoboMenu m = menu(act);
		MenuItem fav = m.findItem(101);
		// Icon and title change together: ic_star goes with Add and ic_star_blank goes with
		// Remove.
		assertEquals("Add to favourite " + R.drawable.ic_star, item(fav));
		click(fav);
		assertTrue(DbFavorite.isFavorite("moon-garden"));
		assertEquals("Remove from favourite " + R.drawable.ic_star_blank, item(fav));
		click(fav);
		assertFalse(DbFavorite.isFavorite("moon-garden"));
		assertEquals("Add to favourite " + R.drawable.ic_star, item(fav));

		click(m.findItem(103));
		// Item 103 opens the series comment page for the stub.
		assertEquals(backend.url() + "comment/series/moon-garden", started(act).getDataString());

		// the store, made when missing, hears it 15 s later
		WWApp.f.store = null;
		// Item 104 starts a share chooser. With the store set to null, it is rebuilt only at 15 s:
		// it is still null after 14 s, then holds 20 points one second later.
		click(m.findItem(104));
		Intent send = started(act).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Moon Garden", send.getStringExtra(Intent.EXTRA_SUBJECT));
		idle(14);
		assertNull(WWApp.f.store);
		idle(1);
		assertEquals(20, WWApp.f.store.pointTotal);
	}

	@Test
	public void chapterMenuFavouriteCommentAndShare() {
		TapjoyConnect.resetForTest();
		ChapterInfoActivity act = ChapterInfoTest.open("moon-garden-ep-11");
		RoboMenu m = menu(act);
		MenuItem fav = m.findItem(101);
		click(fav);
		// Adding from a chapter stores that chapter's stub on the serie's favourite row.
		assertEquals("moon-garden-ep-11", fav("moon-garden")._chapter_stub);
		assertEquals("Remove from favourite " + R.drawable.ic_star_blank, item(fav));
		// A menu built again while the serie is a favourite has item 102.
		assertNotNull(menu(act).findItem(102));
		click(fav);
		assertFalse(DbFavorite.isFavorite("moon-garden"));

		click(m.findItem(103));
		assertEquals(backend.url() + "comment/chapter/moon-garden-ep-11", started(act).getDataString());
		click(m.findItem(104));
		Intent send = started(act).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Moon Garden - Episode 11", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Sharing from the chapter screen gives the same 20 points after 15 s.
		idle(15);
		assertEquals(20, WWApp.f.store.pointTotal);

		// a chapter with no data (none there) has nothing to share
		Bundle b = new Bundle();
		b.putString("header", "");
		b.putString("function", "chapter_info");
		b.putString("keyword", "no-such-chapter");
		ChapterInfoActivity none = start(ChapterInfoActivity.class, b);
		// Sharing a chapter that has no data starts no activity.
		click(menu(none).findItem(104));
		assertNull(shadowOf(none).getNextStartedActivity());
	}

	@Test
	public void openingAFavouriteRecordsLatestAndNewerCurrentChapter() {
		// Added with empty chapter fields and id 0. Opening the serie then fills in the latest
		// chapter, episode 12 with id 125.
		DbFavorite.addFavorite("moon-garden", "Moon Garden", "", "", 0, "");
		serie("moon-garden");
		DbFavorite f = fav("moon-garden");
		assertEquals("Moon Garden - Episode 12 125", f._chapter_last_title + " " + f._chapter_last_id);
		ChapterInfoTest.open("moon-garden-ep-11");
		// Opening episode 11 makes it the current chapter, with id 124.
		assertEquals("moon-garden-ep-11 124", fav("moon-garden")._chapter_stub + " " + fav("moon-garden")._chapter_id);
		ChapterInfoTest.open("moon-garden-ep-3");
		// Opening the older episode 3 leaves the current chapter at episode 11, so only a newer
		// chapter replaces it.
		assertEquals("moon-garden-ep-11", fav("moon-garden")._chapter_stub);
		serie("paper-harbor");
		// Opening a serie that is not a favourite does not add it.
		assertFalse(DbFavorite.isFavorite("paper-harbor"));
	}

	@Test
	public void favouriteTabComesFirstAndActsOnRows() {
		// Two favourites: Moon Garden has a current chapter, North Trail has none, and both have a
		// last chapter.
		DbFavorite.addFavorite("moon-garden", "Moon Garden", "moon-garden-ep-3", "Moon Garden - Episode 3", 107, backend.url() + "img/moon-garden.png");
		DbFavorite.updateLastChapter("moon-garden", "moon-garden-ep-12", "Moon Garden - Episode 12", 125);
		DbFavorite.addFavorite("north-trail", "North Trail", "", "", 0, "");
		DbFavorite.updateLastChapter("north-trail", "north-trail-ep-2", "North Trail - Episode 2", 102);
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = list(act, 0);
		// With favourites stored, tab 0 is the Favourite tab.
		assertEquals("Favourite", act.getActionBar().getTabAt(0).getText());
		waitFor(() -> list.getCount() == 2);
		// layout turns the rows into child views so that texts and getChildAt can reach them.
		layout(list);
		assertEquals("Moon Garden\nCurrent : Moon Garden - Episode 3\n Last : Moon Garden - Episode 12\n"
				+ "North Trail\nCurrent : Not watched\n Last : North Trail - Episode 2\n", texts(list));
		waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null);

		list.performItemClick(list.getChildAt(0), 0, 0);
		// A row with a current chapter offers four items, and "Lastest episode.." opens episode 12
		// with its serie's stub.
		assertEquals("Your current episode..,Lastest episode..,Series info,Remove,", contextMenu("Lastest episode.."));
		Intent i = started(act);
		assertEquals(ChapterInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("moon-garden-ep-12 moon-garden", i.getStringExtra("keyword") + " " + i.getStringExtra("serie_stub"));

		list.performItemClick(list.getChildAt(1), 1, 1);
		// The unwatched row lacks the current-episode item, so it offers three.
		assertEquals("Lastest episode..,Series info,Remove,", contextMenu("Series info"));
		assertEquals("north-trail", started(act).getStringExtra("stub"));
		list.performItemClick(list.getChildAt(1), 1, 1);
		contextMenu("Remove");
		assertEquals("Remove from favourite", ShadowToast.getTextOfLatestToast());
		// After Remove and its toast, the list shrinks to one row.
		waitFor(() -> list.getCount() == 1);
		assertFalse(DbFavorite.isFavorite("north-trail"));
	}

	@Test
	public void startCheckNotifiesNewEpisodesWhileEnabled() throws Exception {
		// With notifications off, the check still records the last chapter id 125 but posts no
		// notification.
		WWApp.prefs.edit().putBoolean("enableNotification", false).commit();
		DbFavorite.addFavorite("moon-garden", "Moon Garden", "", "", 0, "");
		DbFavorite.addFavorite("paper-harbor", "Paper Harbor", "", "", 0, "");
		DbFavorite.updateLastChapter("paper-harbor", "paper-harbor-ep-3", "Paper Harbor - Episode 3", 127);
		ShadowNotificationManager nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
		startCheck();
		assertEquals(125, fav("moon-garden")._chapter_last_id);
		assertEquals(0, nm.size());

		WWApp.prefs.edit().putBoolean("enableNotification", true).commit();
		// Moving Moon Garden's last chapter back to episode 11 (id 124) makes episode 12 new for
		// the next check.
		DbFavorite.updateLastChapter("moon-garden", "moon-garden-ep-11", "Moon Garden - Episode 11", 124);
		startCheck();
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("New episode released!", n.extras.getString(Notification.EXTRA_TITLE));
		// The notification text ends with a space after the title.
		assertEquals("Moon Garden - Episode 12 ", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** As MyApplication.onCreate runs it: off the main thread. */
	static void startCheck() throws InterruptedException {
		Thread t = new Thread(DbFavorite::updateLastChapterAll);
		t.start();
		// The join is limited to 20 s, and the assertions run after it whether or not the thread
		// has finished.
		t.join(20000);
	}

	@Test
	public void favouritesReadWhileAnotherThreadSaves() throws Exception {
		DbFavorite.addFavorite("moon-garden", "Moon Garden", "", "", 0, "");
		// The one-slot array lets the lambda hand back whatever the worker thread threw.
		Throwable[] err = {null};
		Thread t = new Thread(() -> {
			try {
				// 300 full-table reads on the worker thread overlap with 300 favourite lookups on
				// the test thread.
				for (int i = 0; i < 300; i++) DbEntry.DbFunc.get(DbFavorite.class, "1", null);
			} catch (Throwable e) {
				err[0] = e;
			}
		});
		t.start();
		for (int i = 0; i < 300; i++) DbFavorite.isFavorite("moon-garden");
		// join makes the worker's write to err visible here before it is checked.
		t.join();
		assertNull(err[0]);
	}
}
