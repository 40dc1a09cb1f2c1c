/*
 * Drives the serie screen for one stub. The Info tab shows the header image, title and overview,
 * and the Episode tab shows the chapter list with the serie name stripped from titles. The test
 * also covers the filter box, opening a chapter, and the grey colour of a chapter once it has
 * loaded. A second test checks that an unknown stub still shows the tab area, with an empty list.
 * rowTitle() builds a fresh row view for a position, so titles and colours are read as the adapter
 * renders them at that moment.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.adwhirl.R;
import com.galsatra.watchwhat.ui.ChapterInfoActivity;
import com.galsatra.watchwhat.ui.SerieInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SerieInfoTest extends AppTestBase {

	static TextView rowTitle(ListView list, int pos) {
		// No recycled view is passed, so the row is built from the adapter's current data.
		return (TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.title);
	}

	@Test
	public void showsSerieFiltersChaptersAndOpensOne() {
		Bundle b = new Bundle();
		b.putString("stub", "moon-garden");
		final SerieInfoActivity act = start(SerieInfoActivity.class, b);
		final ListView list = (ListView) act.findViewById(R.id.chapter_list);
		final ImageView img = (ImageView) act.findViewById(R.id.img_title);
		// Twelve chapters plus a drawable on the header image mean that both the list and the
		// header have finished loading.
		waitFor(() -> list.getAdapter().getCount() == 12 && img.getDrawable() != null);

		// Info tab: image, title, overview; the Episode tab shows the list instead
		assertEquals("Moon Garden", ((TextView) act.findViewById(R.id.txt_title)).getText().toString());
		assertTrue(((TextView) act.findViewById(R.id.txt_description)).getText().toString().startsWith("A quiet town tends a garden"));
		ActionBar bar = act.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Info", bar.getTabAt(0).getText().toString());
		assertEquals("Episode", bar.getTabAt(1).getText().toString());
		ViewGroup tabs = (ViewGroup) act.findViewById(R.id.tab_root);
		// Only one of the two panes is visible at a time; selecting Episode hides the info pane
		// and shows the list.
		assertEquals(View.VISIBLE, tabs.getChildAt(0).getVisibility());
		bar.selectTab(bar.getTabAt(1));
		assertEquals(View.GONE, tabs.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, tabs.getChildAt(1).getVisibility());

		// chapter titles without the serie name
		assertEquals("Episode 1", rowTitle(list, 0).getText().toString());
		assertEquals("Episode 12", rowTitle(list, 11).getText().toString());

		// the filter box narrows the list; a tap opens the chapter shown
		((EditText) act.findViewById(R.id.search_box)).setText("12");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Episode 12", rowTitle(list, 0).getText().toString());
		// The row is still black, because the chapter has not been opened yet.
		assertEquals(Color.BLACK, rowTitle(list, 0).getCurrentTextColor());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent i = started(act);
		assertEquals(ChapterInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("moon-garden-ep-12", i.getStringExtra("keyword"));
		assertEquals("moon-garden", i.getStringExtra("serie_stub"));
		// The header extra holds the full name that the row title dropped.
		assertEquals("Moon Garden - Episode 12", i.getStringExtra("header"));

		// once that chapter has loaded, its row is grey; the others stay black
		final ChapterInfoActivity ch = Robolectric.buildActivity(ChapterInfoActivity.class, i).setup().get();
		waitFor(() -> ch.getFragment().getListAdapter().getCount() > 0);
		assertEquals(Color.LTGRAY, rowTitle(list, 0).getCurrentTextColor());
		((EditText) act.findViewById(R.id.search_box)).setText("");
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals(Color.BLACK, rowTitle(list, 10).getCurrentTextColor());
	}

	@Test
	public void unknownSerieShowsAnEmptyList() {
		Bundle b = new Bundle();
		b.putString("stub", "no-such-serie");
		final SerieInfoActivity act = start(SerieInfoActivity.class, b);
		// The tab area showing means loading has finished, and at that point the list holds no
		// rows.
		waitFor(() -> act.findViewById(R.id.tab_root).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) act.findViewById(R.id.chapter_list)).getAdapter().getCount());
	}
}
