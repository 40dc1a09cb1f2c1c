/*
 * Drives playback from a chapter screen into PlayerActivity against the test backend. It covers
 * the built-in video view stepping through a chapter's parts, the plugin's player when it is
 * flagged as installed, history saved on leaving and resumed later, the player menu, the
 * external-player path, and clip links. The helpers chain together: chapter() opens and lays out
 * the chapter list, pick() taps its first mirror and a dialog item, and watch() returns the intent
 * that starts the player. play() builds the player, and view() and video() dig out its video view.
 * Part urls follow the backend's file naming, so each part is matched exactly.
 */
package com.galsatra.watchwhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.galsatra.watchwhat.ui.ChapterInfoActivity;
import com.galsatra.watchwhat.ui.MainActivity;
import com.galsatra.watchwhat.ui.PlayerActivity;
import com.google.gson.JsonParser;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mx2video.VDOApp;
import com.millennialmedia.android.MMAdView;

import io.vov.vitamio.VitamioInstaller;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerTest extends AppTestBase {

	/** The chapter's screen, loaded and laid out (moon-garden-ep-12's first mirror has three parts). */
	static ActivityController<ChapterInfoActivity> chapter(String stub) {
		Bundle b = new Bundle();
		b.putString("keyword", stub);
		b.putString("serie_stub", "moon-garden");
		ActivityController<ChapterInfoActivity> c = Robolectric.buildActivity(ChapterInfoActivity.class, new Intent().putExtras(b)).setup();
		final ListView list = c.get().getFragment().getListView();
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The list is laid out so that getChildAt returns row views, which pick() depends on.
		layout(list);
		return c;
	}

	/** Taps the first mirror row and picks item (0 Watch, 1 Download..., 2 External player...) of its menu. */
	static void pick(ChapterInfoActivity ci, int item) {
		ListView list = ci.getFragment().getListView();
		// Position 1 holds the first mirror row; its position and id are passed the same.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The row tap opens a list dialog, and clicking the item at that index chooses the action.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
	}

	static Intent watch(String stub) {
		ChapterInfoActivity ci = chapter(stub).get();
		pick(ci, 0);
		return started(ci);
	}

	static ActivityController<PlayerActivity> play(Intent i) {
		return Robolectric.buildActivity(PlayerActivity.class, i).setup();
	}

	static View view(PlayerActivity p) {
		// The content root holds one container whose first child is the video view, which is
		// either the platform's or the plugin's.
		return ((ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** The player's platform video view, once the engine gave it the part's url. */
	static ShadowVideoView video(PlayerActivity p) {
		final ShadowVideoView v = shadowOf((VideoView) view(p));
		// The engine hands over the part url some time after the screen starts, so the view is
		// only returned once it has one.
		waitFor(() -> v.getVideoURIString() != null);
		return v;
	}

	String part(int n) {
		// For example, n = 2 gives the backend's video/mg12m2.mp4.
		return backend.url() + "video/mg12m" + n + ".mp4";
	}

	/**
	 * Joins the title and message as "Title: message", so a dialog can be checked with one string.
	 */
	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	@Test
	public void watchPlaysPartsInOrderThenClosesAndAnErrorOffersThePlugin() {
		Intent i = watch("moon-garden-ep-12");
		PlayerActivity p = play(i).get();
		VideoView vv = (VideoView) view(p);
		final ShadowVideoView v = shadowOf(vv);
		// For each of the three parts, the test waits for that part's url and checks the title's
		// n/3 numbering. It then fakes prepared so playback starts and fakes completion to move
		// on; after part 3 completes, the player finishes.
		for (int n = 1; n <= 3; n++) {
			final String url = part(n);
			waitFor(() -> url.equals(v.getVideoURIString()));
			assertEquals("Moon Garden - Episode 12 - Main " + n + "/3", p.getTitle().toString());
			v.getOnPreparedListener().onPrepared(null);
			assertTrue(vv.isPlaying());
			v.getOnCompletionListener().onCompletion(null);
		}
		assertTrue(p.isFinishing());

		p = play(i).get();
		// A fresh player whose built-in view reports an error offers to install the plugin.
		video(p).getOnErrorListener().onError(null, 1, 0);
		assertEquals("Info: This video needs the Vitamio plugin. Install it now?", dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle(0) runs the queued click before the store intent is read.
		idle(0);
		assertEquals("market://details?id=io.vov.vitamio", started(p).getDataString());
	}

	@Test
	public void withThePluginVitamioPlaysAndAnErrorSuggestsTheExternalPlayer() {
		final List<DataSource> played = new ArrayList<DataSource>();
		// Each source the media player opens is recorded and given a length of 30 s. The third
		// source gets an error scheduled 5 s in.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			ShadowMediaPlayer.MediaInfo m = new ShadowMediaPlayer.MediaInfo(30000, 100);
			if (played.size() == 3) m.scheduleErrorAtOffset(5000, 1, -1004);
			return m;
		});
		// The finally block puts the flag back so that later tests get the built-in view.
		VitamioInstaller.setInstalledForTest(true);
		try {
			PlayerActivity p = play(watch("moon-garden-ep-12")).get();
			assertTrue(view(p) instanceof io.vov.vitamio.widget.VideoView);
			waitFor(() -> played.size() == 1);
			// Advancing 31 s runs past the 30 s length of part 1, so the player moves on to part
			// 2; the next 31 s moves it to part 3.
			idle(31000);
			assertEquals("Moon Garden - Episode 12 - Main 2/3", p.getTitle().toString());
			idle(31000);
			assertEquals("Moon Garden - Episode 12 - Main 3/3", p.getTitle().toString());
			assertEquals(Arrays.asList(DataSource.toDataSource(part(1)), DataSource.toDataSource(part(2)), DataSource.toDataSource(part(3))), played);
			// Six more seconds pass the error scheduled 5 s into part 3.
			idle(6000);
			assertEquals("Video error: This video can not be played here. Please use the external player.", dialog());
		} finally {
			VitamioInstaller.setInstalledForTest(false);
		}
	}

	@Test
	public void leavingSavesHistoryWhoseRowResumesAndMainThenAsksForAnAd() {
		ActivityController<ChapterInfoActivity> cc = chapter("moon-garden-ep-12");
		pick(cc.get(), 0);
		// The chapter screen is paused while the player runs, as it would be after launching one.
		cc.pause();
		ActivityController<PlayerActivity> pc = play(started(cc.get()));
		ShadowVideoView v = video(pc.get());
		// part 1 to its end, part 2 up to 20 s of 24 min
		v.getOnCompletionListener().onCompletion(null);
		// Part 1 completes. Part 2 is given 24 minutes (1440000 ms), prepared, and sought to 20000
		// ms; these are the values the history row must then hold.
		v.setDuration(1440000);
		v.getOnPreparedListener().onPrepared(null);
		((VideoView) view(pc.get())).seekTo(20000);
		// Pressing back and then tearing the player down fully saves the history row, and only
		// after that does the chapter screen resume.
		pc.get().onBackPressed();
		pc.pause().stop().destroy();
		cc.resume();

		// The ad count is taken before main is built, so the checks at the end isolate the
		// interstitial that comes on returning.
		int ads = MMAdView.callForAdCount;
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		waitFor(() -> main.getActionBar().getTabCount() == 6);
		// Tab 5 is History.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(5));
		waitFor(() -> history(main) != null && history(main).getAdapter().getCount() == 1);
		ListView list = history(main);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Moon Garden - Episode 12", ((TextView) row.findViewById(com.adwhirl.R.id.title)).getText().toString());
		// Each list item is a ListEntry whose tag is its DbHistory row.
		DbHistory h = (DbHistory) ((com.lorravik.common.ui.fragment.list.ListEntry) list.getItemAtPosition(0)).getTag();
		assertEquals(20000, h._current_position);
		assertEquals(1440000, (long) h.getDuration());
		assertEquals(backend.url() + "img/moon-garden.png", h.getS("thumbnail"));
		assertEquals("moon-garden/moon-garden-ep-12", h.getPlaylist().mStub);

		// Resuming from the row restarts at part 2, where playback stopped, and seeks to 20000 ms
		// once prepared.
		list.performItemClick(row, 0, 0);
		mc.pause();
		pc = play(started(main));
		v = video(pc.get());
		assertEquals(part(2), v.getVideoURIString());
		v.getOnPreparedListener().onPrepared(null);
		assertEquals(20000, ((VideoView) view(pc.get())).getCurrentPosition());
		pc.get().onBackPressed();
		pc.pause().stop().destroy();
		// No ad is requested while main is paused; resuming it after the player asks for exactly
		// one.
		assertEquals(ads, MMAdView.callForAdCount);
		mc.resume();
		assertEquals(ads + 1, MMAdView.callForAdCount);
	}

	@Test
	public void playerMenuOpensEpisodeInfoAndNextEpisode() {
		PlayerActivity p = play(watch("moon-garden-ep-11")).get();
		RoboMenu menu = new RoboMenu(p);
		p.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(8)).click();
		assertEquals("Moon Garden - Episode 11", ChapterInfoTest.open(started(p)).getSupportActionBar().getTitle().toString());
		((RoboMenuItem) menu.findItem(9)).click();
		assertEquals("Moon Garden - Episode 12", ChapterInfoTest.open(started(p)).getSupportActionBar().getTitle().toString());
	}

	@Test
	public void externalPlayerOpensHdUrlsLastFirstOnceUnlockedElseTheStore() {
		final ChapterInfoActivity ci = chapter("moon-garden-ep-12").get();
		// While the feature is locked, item 2 shows the store dialog with zero gold and starts
		// nothing.
		pick(ci, 2);
		assertEquals("Store - your Gold : 0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(null, shadowOf(ci).getNextStartedActivity());

		// downloaderEnable unlocks the external player.
		MxApp.set("downloaderEnable", true);
		pick(ci, 2);
		// started last: part 1; read back newest first
		waitFor(() -> shadowOf(ci).peekNextStartedActivity() != null && shadowOf(ci).peekNextStartedActivity().getDataString().endsWith("1_hd.mp4"));
		List<String> urls = new ArrayList<String>();
		for (Intent i; (i = shadowOf(ci).getNextStartedActivity()) != null; ) urls.add(i.getAction() + " " + i.getDataString());
		String u = Intent.ACTION_VIEW + " " + backend.url() + "video/mg12m";
		assertEquals(Arrays.asList(u + "1_hd.mp4", u + "2_hd.mp4", u + "3_hd.mp4"), urls);
	}

	@Test
	public void clipPlaysFromItsYouTubeLinkAndNoDataCloses() {
		// The activity is built but not set up; it only serves as the context to start from.
		Activity act = Robolectric.buildActivity(Activity.class).get();
		// A clip entry's code becomes a YouTube watch link.
		VDOApp.f.startVideoView(new ListEntry(JsonParser.parseString("{title: 'Moon clip', code: 'mg12m1'}").getAsJsonObject()), act);
		Intent i = started(act);
		assertEquals("http://www.youtube.com/watch?v=mg12m1", i.getDataString());
		ActivityController<PlayerActivity> c = play(i);
		// The player resolves that link to the backend part url.
		assertEquals(part(1), video(c.get()).getVideoURIString());
		// Pausing the player saves a history row keyed by the clip's code.
		c.pause();
		assertEquals("mg12m1", ((DbHistory) DbEntry.DbFunc.get(DbHistory.class, "1", null).get(0))._video_id);
		// Without data, or with a YouTube url that has no video parameter, the player finishes at
		// once.
		assertTrue(play(new Intent(i).setData(null)).get().isFinishing());
		assertTrue(play(new Intent(i).setData(Uri.parse("http://www.youtube.com/"))).get().isFinishing());
	}

	static ListView history(MainActivity main) {
		// Pager fragments are tagged android:switcher:<pager id>:<position>, and position 5 is the
		// History tab.
		android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + com.galsatra.watchwhat.R.id.pager + ":5");
		// Returns null until the fragment exists and has a view, so callers can poll it safely.
		return f == null || f.getView() == null ? null : ((android.support.v4.app.ListFragment) f).getListView();
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs the tasks due in that span; 0 runs only
		// what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
