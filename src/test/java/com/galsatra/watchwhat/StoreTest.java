/*
 * Drives the Settings store preferences under Robolectric by firing each preference's click
 * listener directly, then checks the latest dialog, the latest toast and the title of the
 * store_gold preference. Gold and bought items come from the TapjoyConnect stub: a test sets them
 * through its ForTest hooks, and they reach the app only after a store_refresh click. unpaid()
 * runs around every test, so each one starts with 0 points and nothing bought. The last test
 * checks that Download... on a chapter row opens the store while the downloader is locked, and
 * that the player and main menus offer no download.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.MenuItem;
import android.widget.ListView;

import com.galsatra.watchwhat.ui.ChapterInfoActivity;
import com.galsatra.watchwhat.ui.MainActivity;
import com.galsatra.watchwhat.ui.PlayerActivity;
import com.galsatra.watchwhat.ui.PreferenceActivity;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxConst;
import com.tapjoy.TapjoyConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The store entries of Settings, the share credit, and Download... while the downloader is locked. */
public class StoreTest extends AppTestBase {

	/**
	 * Runs both before and after each test, so points and purchases set through the stub's hooks
	 * never carry over into the next test.
	 */
	@Before
	@After
	public void unpaid() {
		TapjoyConnect.resetForTest();
		WWApp.f.store.updateGold(null);
	}

	/**
	 * Calls the listener instead of clicking a view, then idles the main looper so work posted by
	 * the click has run before the caller asserts. An unknown key, or a preference without a click
	 * listener, ends in a NullPointerException.
	 */
	static void click(PreferenceActivity act, String key) {
		Preference p = act.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The balance is shown in this title, for example "Gold :0" before any refresh and "Your Gold
	 * : 35" after one.
	 */
	static String title(PreferenceActivity act) {
		return act.findPreference("store_gold").getTitle().toString();
	}

	/** Long-presses list row pos and taps label in the context menu that opens. */
	static void contextMenu(ChapterInfoActivity act, int pos, String label) {
		ListView list = act.getFragment().getListView();
		// The list must be laid out first so that getChildAt(pos) finds a row view.
		layout(list);
		list.getChildAt(pos).performLongClick();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Every item whose title equals label is clicked. If none matches, nothing is clicked and
		// nothing fails here.
		for (int i = 0; i < items.getCount(); i++) {
			if (label.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) dialog().clickOnItem(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the most recent AlertDialog on each call, so after a click opens a new dialog the next
	 * call already sees the new one.
	 */
	static ShadowAlertDialog dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void goldHowToOfferWallDonateAndRefresh() {
		PreferenceActivity act = start(PreferenceActivity.class, null);
		assertEquals("Gold :0", title(act));
		click(act, "store_gold");
		assertEquals("Get more gold", dialog().getTitle());
		assertTrue(dialog().getMessage().toString().contains("first share / 5 star rating (20 gold)"));
		click(act, "store_get_gold");
		// The stub shows a toast instead of a dialog only when its Context is not an Activity, so
		// this assertion also fixes which Context the app passes in.
		assertEquals("The offer wall is a stand-in: there are no offers.", ShadowToast.getTextOfLatestToast());
		click(act, "store_donate");
		Intent i = started(act);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://paypal.example/donate?account=noemail", i.getDataString());
		// The hook changes the stub's points only. The title changes after the refresh below.
		TapjoyConnect.setTapPointsForTest(35);
		click(act, "store_refresh");
		assertEquals("Data updated", ShadowToast.getTextOfLatestToast());
		assertEquals("Your Gold : 35", title(act));
	}

	@Test
	public void storeUnlocksOnlyWhatIsPaidAndKeepsItAfterARestart() {
		PreferenceActivity act = start(PreferenceActivity.class, null);
		click(act, "store_open");
		assertEquals("Store - your Gold : 0", dialog().getTitle());
		assertEquals("Downloader : 100 Gold", dialog().getItems()[0].toString());
		assertEquals("Ad free : 150 Gold", dialog().getItems()[1].toString());
		dialog().clickOnItem(0);
		// The spend fails because the price of 100 is more than the 0 points, and the stub's
		// failure text reaches the toast.
		assertEquals("Balance too low: 0 Gold", ShadowToast.getTextOfLatestToast());
		click(act, "store_refresh");
		assertFalse(MxConst.downloaderEnable || MxConst.adFreeEnable);

		TapjoyConnect.setTapPointsForTest(220);
		click(act, "store_refresh");
		click(act, "store_open");
		dialog().clickOnItem(0);
		// 220 - 100 leaves 120 after the downloader is bought.
		assertEquals("Downloader bought. Your Gold : 120", ShadowToast.getTextOfLatestToast());
		assertTrue(MxConst.downloaderEnable && MxApp.prefs.getBoolean("downloaderEnable", false));
		click(act, "store_open");
		assertEquals("Downloader : 100 Gold (bought)", dialog().getItems()[0].toString());
		// A second click on the bought item must not charge again: the refresh still shows 120.
		dialog().clickOnItem(0);
		click(act, "store_refresh");
		assertEquals("Your Gold : 120", title(act));
		assertFalse(MxConst.adFreeEnable);

		// bought on the service elsewhere: Refresh reads it
		TapjoyConnect.setPurchasedForTest("adfree");
		click(act, "store_refresh");
		assertTrue(MxConst.adFreeEnable && MxApp.prefs.getBoolean("adFreeEnable", false));

		// a new start, the service forgetting: the preferences keep both
		MxConst.downloaderEnable = MxConst.adFreeEnable = false;
		TapjoyConnect.resetForTest();
		// init must restore both flags from the saved preferences alone, because the flags and the
		// stub were both cleared above.
		WWApp.init(RuntimeEnvironment.getApplication());
		assertTrue(MxConst.downloaderEnable && MxConst.adFreeEnable);
	}

	@Test
	public void firstShareGivesTwentyGoldOnce() {
		PreferenceActivity act = start(PreferenceActivity.class, null);
		click(act, "share");
		// Advances the main looper's clock by 60 seconds so that delayed work from the share can
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("You got 20 Gold for sharing.", ShadowToast.getTextOfLatestToast());
		click(act, "share");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// One toast in total, so the second share showed no reward message.
		assertEquals(1, ShadowToast.shownToastCount());
		click(act, "store_refresh");
		// 0 + 20 from the single share reward.
		assertEquals("Your Gold : 20", title(act));
	}

	@Test
	public void downloadWhileLockedOpensTheStore() {
		ChapterInfoActivity act = ChapterInfoTest.open("moon-garden-ep-11");
		// With the downloader locked, this choice opens the store dialog instead of starting a
		// download.
		contextMenu(act, 1, "Download...");
		assertEquals("Store - your Gold : 0", dialog().getTitle());
		assertFalse(MxConst.downloaderEnable);

		contextMenu(act, 1, "Watch");
		// Builds the player from the intent that the Watch choice started.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started(act)).setup().get();
		RoboMenu m = menu(player);
		assertNotNull(m.findMenuItem("Episode Info..."));
		assertNull(m.findMenuItem("Download..."));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(menu(main).findMenuItem("Download"));
	}
}
