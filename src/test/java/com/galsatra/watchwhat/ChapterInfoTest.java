/*
 * Checks the chapter screen's rows and what tapping each row does, including fetching more
 * mirrors, the raw view and the broken-link report, against the backend. open(Intent) builds
 * ChapterInfoActivity and returns once its fragment's adapter has rows. open(String) builds the
 * extras for a Moon Garden chapter. rows() and tap() read and click rows by adapter position, and
 * DownloaderTest and FavouriteTest reuse these helpers.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.adwhirl.R;
import com.galsatra.watchwhat.ui.ChapterInfoActivity;
import com.galsatra.watchwhat.ui.SerieInfoActivity;
import com.galsatra.watchwhat.ui.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChapterInfoTest extends AppTestBase {

	static ChapterInfoActivity open(Intent i) {
		final ChapterInfoActivity act = Robolectric.buildActivity(ChapterInfoActivity.class, i).setup().get();
		// Rows appear only once the chapter data has arrived, so callers always get a screen whose
		// list is filled.
		waitFor(() -> act.getFragment().getListAdapter().getCount() > 0);
		return act;
	}

	static ChapterInfoActivity open(String stub) {
		Bundle b = new Bundle();
		// header is empty and function is chapter_info. keyword carries the chapter stub, while
		// serie_stub is fixed, so this overload only opens Moon Garden chapters.
		b.putString("header", "");
		b.putString("function", "chapter_info");
		b.putString("keyword", stub);
		b.putString("serie_stub", "moon-garden");
		return open(new Intent().putExtras(b));
	}

	/** "title / description" of each row, as the list draws them. */
	static String rows(ChapterInfoActivity act) {
		ListView list = act.getFragment().getListView();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			// The title and description ids come from the imported com.adwhirl.R, not from the
			// app's own R.
			s.append(((TextView) v.findViewById(R.id.title)).getText()).append(" / ")
					.append(((TextView) v.findViewById(R.id.description)).getText()).append('\n');
		}
		return s.toString();
	}

	static void tap(ChapterInfoActivity act, int pos) {
		ListView list = act.getFragment().getListView();
		// Passes a newly built view of the row, with pos as both the position and the id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	@Test
	public void showsChapterAndOpensSerieAndNextEpisode() {
		ChapterInfoActivity act = open("moon-garden-ep-11");
		assertEquals("Moon Garden - Episode 11", act.getSupportActionBar().getTitle().toString());
		// Episode 11 has six rows: the chapter, one main mirror in two parts, More mirror, Raw
		// view, Next Episode and Report.
		assertEquals("Moon Garden - Episode 11 / from Moon Garden\nMirror : Main 1/2 / 2 part\n"
				+ "More mirror... / Click to refresh and/or get new mirror\nRaw view / Flash version\n"
				+ "Next Episode / \nReport / Broken link report\n", rows(act));

		tap(act, 0);
		Intent i = started(act);
		assertEquals(SerieInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("moon-garden", i.getStringExtra("stub"));

		// Row 4 is Next Episode here, and its intent opens episode 12, whose main mirror has three
		// parts.
		tap(act, 4);
		ChapterInfoActivity next = open(started(act));
		assertEquals("Moon Garden - Episode 12", next.getSupportActionBar().getTitle().toString());
		assertTrue(rows(next).startsWith("Moon Garden - Episode 12 / from Moon Garden\nMirror : Main 1/3 / 3 part\n"));
	}

	@Test
	public void moreMirrorRawViewAndReport() {
		final ChapterInfoActivity act = open("moon-garden-ep-12");

		// More mirror asks the engine again behind a progress dialog, then lists every mirror
		tap(act, 2);
		// The progress dialog must be up right after the tap. The waits then need the success
		// toast first and the dialog closing after it.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> "Update successful.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> !progress.isShowing());
		// A Backup mirror row now follows the main one, which moves Raw view from row 3 to row 4
		// and Report from row 5 to row 6.
		assertTrue(rows(act).contains("Main 1/3 / 3 part\nMirror : Backup / 1 part\nMore mirror..."));

		// Raw view shows the chapter's content
		tap(act, 4);
		Intent i = started(act);
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		// The WebView is the first child of the content frame, and its last loadDataWithBaseURL
		// data is the chapter's text.
		WebView wv = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Episode 12 of Moon Garden.", shadowOf(wv).getLastLoadDataWithBaseURL().data);

		// Report reaches the backend, then the email chooser opens
		tap(act, 6);
		// The backend must record the report, carrying both stubs, before the chooser intent is
		// checked.
		waitFor(() -> !backend.reports.isEmpty());
		assertEquals("moon-garden-ep-12", backend.reports.get(0).get("stub"));
		assertEquals("moon-garden", backend.reports.get(0).get("serie_stub"));
		i = started(act);
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		// The chooser wraps the mail intent in EXTRA_INTENT, and its subject names the chapter.
		Intent mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("[Report] Moon Garden - Episode 12", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertFalse(act.isFinishing());
	}
}
