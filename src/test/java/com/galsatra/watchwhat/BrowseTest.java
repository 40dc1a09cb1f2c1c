/*
 * Drives the main screen's tabs, the category browse and the search against the backend, checking
 * the shown texts, the paging and the intents that get started. Each test builds MainActivity
 * through main(), which waits until six tabs exist. It then picks a page with tab(), which waits
 * until the pager has added that tab's fragment. Lists are read through rows(), which builds every
 * adapter row without a convertView. Paging is driven by scrollDown(), which selects the last row
 * and lays the list out. Every step waits with waitFor on a condition, because the data only
 * arrives after the triggering call returns.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsatra.watchwhat.ui.AllListActivity;
import com.galsatra.watchwhat.ui.ChapterInfoActivity;
import com.galsatra.watchwhat.ui.MainActivity;
import com.galsatra.watchwhat.ui.SerieInfoActivity;
import com.google.gson.JsonParser;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.host.AppStart;
import com.lorravik.mx2video.ui.BaseListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The main tabs and the search, as the engine page and the backend replacement serve them. */
public class BrowseTest extends AppTestBase {

	@Test
	public void featureAndWeekShowSeriesInPagesOfFiveAndReload() {
		MainActivity act = main();
		// pages() waits until the spinner row at child 0 is gone, so children 1 and 2 are the
		// first two pages: five series on page one, then North Trail alone.
		ViewGroup feature = pages(tab(act, 0));
		assertEquals("Moon Garden\nPaper Harbor\nQuiet Kitchen\nBicycle Club\nRiver Notes\n", texts(feature.getChildAt(1)));
		assertEquals("North Trail\n", texts(feature.getChildAt(2)));
		// The image is clicked only once its drawable has loaded, and the click must start
		// SerieInfoActivity with the serie's stub as the extra.
		final ImageView img = (ImageView) feature.getChildAt(1).findViewById(R.id.feature_1_img);
		waitFor(() -> img.getDrawable() != null);
		img.performClick();
		Intent i = started(act);
		assertEquals(SerieInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("moon-garden", i.getStringExtra("stub"));

		// Tab 1 lists four series in its own order, which differs from tab 0.
		assertEquals("Bicycle Club\nPaper Harbor\nRiver Notes\nMoon Garden\n", texts(pages(tab(act, 1))));

		// a serie added to the backend since shows after Reload
		backend.addSerie(JsonParser.parseString("{stub: 'sky-lantern', title: 'Sky Lantern', cat_id: '3', image: 'img/sky.png'}").getAsJsonObject());
		// Loader 0 of the feature fragment holds the loaded entries. Keeping the current mEntry
		// reference lets the wait below notice when Reload replaces it with a new list object.
		final ListLoader loader = (ListLoader) (Object) tab(act, 0).getLoaderManager().getLoader(0);
		final List<?> before = loader.mEntry;
		menu(act).findMenuItem("Reload").click();
		assertEquals("Reloading…", ShadowToast.getTextOfLatestToast());
		waitFor(() -> loader.mEntry != before);
		// After Reload the second page holds the sixth and seventh series, with the added Sky
		// Lantern last.
		assertEquals("North Trail\nSky Lantern\n", texts(feature.getChildAt(2)));
	}

	@Test
	public void lastestLoadsPagesUntilTheLastAndOpensAChapter() {
		MainActivity act = main();
		// Tab 2 pages its chapters: 11 rows are ten chapters plus a spinner row at position 10.
		BaseListFragment lastest = (BaseListFragment) tab(act, 2);
		ListView list = list(lastest);
		assertEquals(11, list.getCount());
		assertTrue(rows(list).startsWith("Bicycle Club - Episode 3\nComedy\nPaper Harbor - Episode 3\nDrama\n"));
		// the spinner row's view, recycled for a chapter, shows the chapter
		View spinner = list.getAdapter().getView(10, null, list);
		// Passing the spinner row's view as convertView checks that the adapter turns it into a
		// proper chapter row rather than keeping it as a spinner.
		assertEquals("Bicycle Club - Episode 3\nComedy\n", texts(list.getAdapter().getView(0, spinner, list)));

		// a later page that fails keeps the rows loaded, until Reload
		MxApp.set("API_URL", "http://localhost:1/");
		scrollDown(list);
		waitFor(() -> list.getCount() == 10);
		MxApp.set("API_URL", backend.url());
		// With the real URL restored, forceLoad starts over from the first page, so the count
		// returns to 11 rather than growing.
		lastest.forceLoad();
		waitFor(() -> list.getCount() == 11);
		// Each scroll loads one more page. 21 is twenty chapters plus the spinner, 29 is
		// twenty-eight plus the spinner, and 28 means the next page brought nothing and the
		// spinner row was dropped.
		int[] counts = {21, 29, 28};
		for (final int n : counts) {
			scrollDown(list);
			waitFor(() -> list.getCount() == n);
		}
		String rows = rows(list);
		// Splitting on "Episode" yields one more piece than there are matches, hence the minus
		// one; 28 chapter titles are expected.
		assertEquals(28, rows.split("Episode").length - 1);
		assertTrue(rows.endsWith("North Trail - Episode 1\nNature\n"));

		// Row 0 opens ChapterInfoActivity with the chapter's keyword and its serie's stub.
		list.performItemClick(null, 0, 0);
		Intent i = started(act);
		assertEquals(ChapterInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("bicycle-club-ep-3", i.getStringExtra("keyword"));
		assertEquals("bicycle-club", i.getStringExtra("serie_stub"));
	}

	@Test
	public void browseOpensACategoryListThenASerie() {
		MainActivity act = main();
		// Tab 3 lists three categories, and each row shows a name and a description.
		ListView list = list(tab(act, 3));
		assertEquals("Drama\nStories of people and places\nComedy\nLight and cheerful shows\nNature\nRivers, trails and open skies\n", rows(list));
		// Row 1 is Comedy. The started intent is fed to a fresh AllListActivity, whose list holds
		// only the two Comedy series.
		list.performItemClick(null, 1, 1);
		AllListActivity cat = (AllListActivity) open(started(act));
		ListView series = list(cat.getFragment());
		assertEquals("Quiet Kitchen\nComedy\nBicycle Club\nComedy\n", rows(series));
		series.performItemClick(null, 1, 1);
		Intent i = started(cat);
		assertEquals(SerieInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("bicycle-club", i.getStringExtra("stub"));
	}

	@Test
	public void searchOpensPagedChaptersAndSearchesAgainInPlace() {
		MainActivity act = main();
		tab(act, 0);
		// The first search is typed on the main screen. Its results open in AllListActivity with
		// the query in the title, paged like Lastest: 11 rows, then 21 after one scroll.
		search(act, "Episode");
		final AllListActivity res = (AllListActivity) open(started(act));
		assertEquals("Search : Episode", res.getSupportActionBar().getTitle().toString());
		final ListView list = list(res.getFragment());
		assertEquals(11, list.getCount());
		scrollDown(list);
		waitFor(() -> list.getCount() == 21);

		// Searching again from the results screen refills the same ListView in place, so the wait
		// watches the list object already held. The query's quote shows in the title exactly as
		// typed.
		search(res, "river'");
		waitFor(() -> list.getCount() == 4);
		assertEquals("Search : river'", res.getSupportActionBar().getTitle().toString());
		assertEquals("River Notes - Episode 4\nNature\nRiver Notes - Episode 3\nNature\n"
				+ "River Notes - Episode 2\nNature\nRiver Notes - Episode 1\nNature\n", rows(list));

		// A query with no matches leaves zero rows and shows the list's empty view with "No data".
		search(res, "zzz");
		waitFor(() -> list.getCount() == 0 && list.getEmptyView().getVisibility() == View.VISIBLE);
		assertEquals("No data", ((TextView) list.getEmptyView()).getText().toString());
	}

	// ---- acting as the user ----

	private static MainActivity main() {
		final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for six tabs means the tab set is complete before any test selects a tab by
		// index.
		waitFor(() -> act.getActionBar().getTabCount() == 6);
		return act;
	}

	private static Activity open(Intent i) {
		return Robolectric.buildActivity(AllListActivity.class, i).setup().get();
	}

	private static Fragment tab(final MainActivity act, int pos) {
		act.getActionBar().selectTab(act.getActionBar().getTabAt(pos));
		// Finds the pager's page fragment by its android:switcher:<pager id>:<position> tag, after
		// waiting because the pager adds the page only after the tab is selected.
		final String tag = "android:switcher:" + R.id.pager + ":" + pos;
		waitFor(() -> act.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return act.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void search(Activity act, String q) {
		// The Search item's action view is the text box, and an Enter key down on it submits the
		// query.
		EditText box = (EditText) menu(act).findMenuItem("Search").getActionView();
		box.setText(q);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** A feature fragment's column of pages once loaded (child 0 is the spinner row). */
	private static ViewGroup pages(Fragment f) {
		// The column is the image's grandparent: image, then its page, then the column of pages.
		final ViewGroup col = (ViewGroup) f.getView().findViewById(R.id.feature_1_img).getParent().getParent();
		waitFor(() -> col.getChildAt(0).getVisibility() == View.GONE);
		return col;
	}

	private static ListView list(final Fragment f) {
		// Returns only after rows exist, so a list that stays empty makes this helper time out
		// instead of returning.
		waitFor(() -> f.getView() != null && ((ListView) f.getView().findViewById(android.R.id.list)).getCount() > 0);
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	private static void scrollDown(ListView l) {
		// Selecting the last row and laying the list out at 480x300 brings its end into view,
		// which in these tests makes the next page load.
		l.setSelection(l.getCount() - 1);
		l.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 300);
	}

	private static String rows(ListView l) {
		StringBuilder s = new StringBuilder();
		// Building each row with a null convertView covers every adapter position, including rows
		// that are off screen.
		for (int i = 0; i < l.getCount(); i++) AppStart.collectTexts(l.getAdapter().getView(i, null, l), s);
		return s.toString();
	}
}
