/*
 * Tests the downloader, which is marked bought before each test and reset after it. Downloads
 * start either from a chapter's context menu or from the player's menu. added() waits for the
 * queue toast and then for the history to reach a given size. After that, the DownloadEntry rows
 * read back through DbEntry.DbFunc, or shown by DownloaderActivity, are checked. rows() reads each
 * row's title and state.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsatra.watchwhat.ui.ChapterInfoActivity;
import com.galsatra.watchwhat.ui.MainActivity;
import com.galsatra.watchwhat.ui.PlayerActivity;
import com.galsatra.watchwhat.ui.PreferenceActivity;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.downloader.ui.DownloaderActivity;
import com.lorravik.mx2video.DbEntry;
import com.tapjoy.TapjoyConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The downloader, unlocked by a purchase that the test sets on the offer-wall stand-in. */
public class DownloaderTest extends AppTestBase {

	@Before
	public void bought() {
		// Resetting first clears any purchase left over from another test before the downloader is
		// set as bought and the app's store is updated.
		TapjoyConnect.resetForTest();
		TapjoyConnect.setPurchasedForTest("downloader");
		WWApp.f.store.updateItem(true);
	}

	@After
	public void unpaid() {
		// Clears the purchase so that later tests run without it.
		TapjoyConnect.resetForTest();
	}

	/** "title / state" of each download row, as the downloader screen shows them. */
	static String rows(DownloaderActivity act) {
		ListView list = act.getListView();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			s.append(((TextView) v.findViewById(android.R.id.text1)).getText()).append(" / ")
					.append(((TextView) v.findViewById(android.R.id.text2)).getText()).append('\n');
		}
		return s.toString();
	}

	static void added(String title, int done) {
		// done is the expected size of mHistory, for example 3 for a mirror in three parts.
		waitFor(() -> ("Added to download queue : " + title).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> WWApp.f.queue.mHistory.size() == done);
	}

	@Test
	public void mirrorDownloadFetchesEveryHdPartAndTheMainMenuListsThem() {
		ChapterInfoActivity act = ChapterInfoTest.open("moon-garden-ep-12");
		// Row 1 is the main mirror, which has three parts, so three finished entries are expected.
		StoreTest.contextMenu(act, 1, "Download...");
		added("Moon Garden - Episode 12", 3);
		// Each saved entry must point at the HD file of a part, have a file of 64 KiB and report
		// progress 100.
		for (DbEntry e : DbEntry.DbFunc.get(DownloadEntry.class, "1", null)) {
			assertTrue(e.getS("url").matches(".*/video/mg12m\\d_hd\\.mp4"));
			assertEquals(64 * 1024, new File(e.getS("file")).length());
			assertEquals(100, (int) e.getI("progress"));
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main menu's Download item starts DownloaderActivity, which lists the parts from 3
		// down to 1.
		menu(main).findMenuItem("Download").click();
		DownloaderActivity d = Robolectric.buildActivity(DownloaderActivity.class, started(main)).setup().get();
		assertEquals("Moon Garden - Episode 12 - 3 / Done\nMoon Garden - Episode 12 - 2 / Done\n"
				+ "Moon Garden - Episode 12 - 1 / Done\n", rows(d));
	}

	@Test
	public void playerDownloadGoesOnAfterAFailedPartAndSettingsClearTheDoneRows() {
		String u = backend.url() + "video/";
		// The playlist has two parts: A, whose download fails and whose file is not kept, and B,
		// which follows it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
				.setData(Uri.parse("mx:moon-garden/moon-garden-ep-1"))
				.putExtra("playlist", "{title:'Lost reel',stub:'moon-garden/moon-garden-ep-1',image:'',playlist:["
						+ "{label:'A',data:{},url:'" + u + "gone.mp4'},{label:'B',data:{},url:'" + u + "mg01m1.mp4'}]}");
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
		menu(player).findMenuItem("Download...").click();
		added("Lost reel", 2);
		DownloadEntry gone = WWApp.f.queue.mHistory.get(0);
		// The two entries' raw statuses are compared as "3 2", showing that part B still ran after
		// part A failed.
		assertEquals("3 2", gone._status + " " + WWApp.f.queue.mHistory.get(1)._status);
		assertFalse(new File(gone.getS("file")).exists());

		PreferenceActivity pref = start(PreferenceActivity.class, null);
		// Clearing the history empties mHistory, yet the downloader still lists the failed part,
		// because only the done rows are removed.
		StoreTest.click(pref, "download_history_clear");
		assertEquals("History deleted.", ShadowToast.getTextOfLatestToast());
		assertTrue(WWApp.f.queue.mHistory.isEmpty());
		DownloaderActivity d = start(DownloaderActivity.class, null);
		assertEquals("Lost reel - 1 / Failed\n", rows(d));
	}
}
