/*
 * Central helper object for the video app. init builds one instance and publishes it through the
 * static fields of MxApp, VDOApp and WWApp, then opens the shared database, registers the screen
 * classes, and creates the store and download queue when their flags are on. The remaining methods
 * are called by the screens: they pack arguments into a Bundle or Intent to open chapter, serie,
 * list, player or web screens, queue playlist parts for download, and fetch a notice from the
 * script engine. init must run before anything reads these statics, so MyApplication calls it
 * before the base onCreate starts the engine.
 */
package com.galsatra.watchwhat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.adwhirl.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorravik.common.BaseMenuManager;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxConst;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.downloader.DownloadQueue;
import com.lorravik.mx2video.BaseDbHandler;
import com.lorravik.mx2video.BasePlaylist;
import com.lorravik.mx2video.BaseStoreUtil;
import com.lorravik.mx2video.VDOApp;
import com.galsatra.watchwhat.ui.AllListFragment;
import com.galsatra.watchwhat.ui.ChapterInfoActivity;
import com.galsatra.watchwhat.ui.HistoryFragment;
import com.galsatra.watchwhat.ui.PlayerActivity;
import com.galsatra.watchwhat.ui.PreferenceActivity;
import com.galsatra.watchwhat.ui.SerieInfoActivity;
import com.galsatra.watchwhat.ui.WebViewActivity;
import com.tapjoy.TapjoyConnect;

//
// WatchWhat Application Class
//
public class WWApp extends VDOApp {

	/**
	 * The single instance made by init, and null until init has run.
	 */
	public static WWApp 	f 	= null;

	/**
	 * This field and mProgressAct are set together by progressDialogShow, because
	 * progressDialogHide posts the dismiss to mProgressAct's UI thread.
	 */
	protected ProgressDialog mProgressDialog	= null;
	protected Activity		mProgressAct		= null;

	/**
	 * Makes the one instance MxApp.f, VDOApp.f and WWApp.f, then the database and the singletons.
	 */
	public static void init(Context cxt) {
		WWApp a = new WWApp();
		MxApp.f 	= a;
		VDOApp.f 	= a;
		WWApp.f 	= a;
		a.init(cxt, MxConst.class);
		// The downloader is a store item: the preference copy says whether it was unlocked.
		MxApp.set("downloaderEnable", MxApp.prefs.getBoolean("downloaderEnable", false));

		// MxApp.db and VDOApp.db both point at this one handler, so rows written through either
		// land in watchwhat.db.
		BaseDbHandler db = new BaseDbHandler(cxt, "watchwhat.db", 1, DbFavorite.class, DbHistory.class, DownloadEntry.class);
		MxApp.db 	= db;
		VDOApp.db 	= db;

		a.bPreferenceActivity 	= PreferenceActivity.class;
		// startPlayer builds its Intent from bPlayerActivity, so the player screen is chosen here.
		a.bPlayerActivity 		= PlayerActivity.class;
		a.bClipListFragment 	= AllListFragment.class;
		a.bClipHistoryFragment 	= HistoryFragment.class;
		a.menu 					= new BaseMenuManager();

		if (MxApp.getB("storeEnable")) {
			// storeInit is public, so the store can also be created after startup.
			a.storeInit();
		}
		if (MxApp.getB("downloaderEnable")) {
			// When the downloader is locked at startup the queue stays null;
			// startNewDownloadPlaylist creates one when it is first needed.
			a.queue = new DownloadQueue(cxt);
		}
	}

	/**
	 * Asks the engine for a notice and shows it once: "alert_shown_<id>" marks it as seen.
	 */
	public void alertFetch(final Activity act) {
		// waitJsReady and the callback both block, so they run on their own thread, and the dialog
		// is posted back to act's UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BaseApplication.app.waitJsReady();
				JsonObject res = BaseApplication.app.jsRunWaitCallback("api_alert(return_id)");
				final JsonObject data;
				final String key;
				try {
					// A null result or a missing "data" or "id" throws here and ends the thread
					// without showing a dialog.
					data = res.get("data").getAsJsonObject();
					key = "alert_shown_" + data.get("id").getAsString();
				} catch (Exception ex) {
					// no notice
					return;
				}
				// For example, an id of 7 gives "alert_shown_7". If that flag is already true, the
				// notice has been seen and is skipped.
				if (prefs.getBoolean(key, false)) return;
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							MxUtil.showDlg(data.get("message").getAsString(), act, data.get("title").getAsString());
							// The flag is written only after the dialog is built. A notice with no
							// title or message throws first, so it is tried again on a later
							// fetch.
							prefs.edit().putBoolean(key, true).commit();
						} catch (Exception ex) {
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Connects the offer wall only; nothing is shown or paid here.
	 */
	public void adsOffer(Context cxt) {
		TapjoyConnect.requestTapjoyConnect(cxt, getS("TAPJOY_APP_ID"), getS("TAPJOY_SECRET_KEY"));
	}

	// ------------------------------------------------------
	// Screens
	// ------------------------------------------------------
	public void startChapterInfo(ListEntry entry, Activity act) {
		startChapterInfo(entry.getS("title"), entry.getS("stub"), entry.getS("serie_stub"), act);
	}

	public void startChapterInfo(String title, String chapterStub, String serieStub, Activity act) {
		startChapterInfo(title, chapterStub, serieStub, null, act);
	}

	public void startChapterInfoNext(String chapterStub, Activity act) {
		// Uses an empty header, no serie stub and custom "chapter_next". The other overloads pass
		// custom as null.
		startChapterInfo("", chapterStub, null, "chapter_next", act);
	}

	/**
	 * Every chapter-info overload ends here. A null serieStub or custom is stored as a null value
	 * in the Bundle.
	 */
	protected void startChapterInfo(String title, String chapterStub, String serieStub, String custom, Activity act) {
		Bundle b = new Bundle();
		b.putString("header", title);
		b.putString("function", "chapter_info");
		b.putString("keyword", chapterStub);
		b.putString("serie_stub", serieStub);
		b.putString("custom", custom);
		startActivity(ChapterInfoActivity.class, b, act);
	}

	public void startSerieInfo(String stub, Activity act) {
		Bundle b = new Bundle();
		b.putString("stub", stub);
		startActivity(SerieInfoActivity.class, b, act);
	}

	public void startCategoryList(String catId, Activity act) {
		startListActivity(_l(R.string.category) + " : " + catId, "category_list", catId, null, act);
	}

	/**
	 * Resumes a history row: its playlist, part and position.
	 */
	public void startVideoViewPlaylist(DbHistory h, Activity act) {
		BasePlaylist pl = h.getPlaylist();
		// A history row whose playlist cannot be rebuilt starts nothing.
		if (pl == null) return;
		Integer part = h.getI("part");
		String mode = h.getS("mode");
		// If the row has no part or mode, it falls back to part 0 and "sd", the same values a new
		// playlist starts with.
		startPlayer(pl, h._current_position, (part == null) ? 0 : part, (mode == null) ? "sd" : mode, act);
	}

	public void startVideoViewPlaylist(String title, String stub, String image, JsonArray parts, Activity act) {
		startPlayer(new BasePlaylist(title, stub, image, parts), 0, 0, "sd", act);
	}

	protected void startPlayer(BasePlaylist pl, long position, int part, String mode, Activity act) {
		Intent i = new Intent(act, bPlayerActivity);
		// PlayerActivity.processVideoId takes the id from the data Uri: "mx:serie/chapter".
		i.setData(Uri.parse("mx:" + pl.mStub));
		// The whole playlist travels as a JSON string extra, together with the position, part
		// index and mode.
		i.putExtra("playlist", pl.getAsJson().toString());
		i.putExtra("position", position);
		i.putExtra("part", part);
		i.putExtra("mode", mode);
		act.startActivity(i);
	}

	/**
	 * Queues one download per part with the url of the mode ("sd"/"hd"). May run off the UI thread.
	 */
	public void startNewDownloadPlaylist(final BasePlaylist pl, String mode, final Activity act) {
		if (queue == null) {
			// Uses the application context, so the queue and its thread do not hold on to this
			// activity.
			queue = new DownloadQueue(act.getApplicationContext());
		}
		int size = pl.mPlaylist.size();
		for (int i = 0; i < size; i++) {
			BasePlaylist.BaseVideo v = pl.mPlaylist.get(i);
			String url 		= "hd".equals(mode) ? v.mVideoUrlHD : v.mVideoUrl;
			// A three-part playlist "Ep" gives "Ep - 1", "Ep - 2" and "Ep - 3". A single part
			// keeps the plain title.
			String title 	= (size > 1) ? pl.mTitle + " - " + (i + 1) : pl.mTitle;
			// Stub "naruto/12" with url ".../v.mp4" gives "naruto_12-1.mp4": every character
			// outside letters, digits, dot, underscore and dash becomes "_".
			String file 	= (pl.mStub + "-" + (i + 1)).replaceAll("[^A-Za-z0-9._-]", "_") + "." + fileExt(url);
			queue.add(new DownloadEntry(url, title, file));
		}
		final String msg = "Added to download queue : " + pl.mTitle;
		// The toast is posted to act's UI thread, so this method also works when called from a
		// background thread.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MxUtil.showToast(msg, act);
			}
		});
	}

	// Extension of the url's last path segment, "mp4" when it has none.
	protected String fileExt(String url) {
		String ext = "mp4";
		try {
			String s = Uri.parse(url).getLastPathSegment();
			int dot = s.lastIndexOf('.');
			if (dot >= 0 && dot < s.length() - 1) ext = s.substring(dot + 1);
		} catch (Exception ex) {
		}
		return ext;
	}

	public void startComment(String path, Activity act) {
		startView(getS("API_URL") + "comment/" + path, act);
	}

	public void startShare(String title, Activity act) {
		startSend(title, title + " - " + _l(R.string.app_name) + " " + appUrl(), _l(R.string.share), act);
	}

	public void storeInit() {
		store = new BaseStoreUtil(MxApp.context);
	}

	/**
	 * "Naruto - 12" with serie "Naruto" gives "12"; a title that does not start with the serie
	 * name followed by a space or separator ("Narutos 3") is returned unchanged.
	 */
	public String stripChapterName(String chapterTitle, String serieTitle) {
		// The match is case-sensitive. A title equal to the serie name leaves rest empty and is
		// returned unchanged.
		if (!chapterTitle.startsWith(serieTitle)) return chapterTitle;
		String rest = chapterTitle.substring(serieTitle.length());
		String s = rest.replaceFirst("^[\\s\\-:]+", "");
		// An empty s means nothing followed the separators. An unchanged length means no separator
		// was stripped, as in "Narutos 3", where rest is "s 3".
		return (s.length() == 0 || s.length() == rest.length()) ? chapterTitle : s;
	}

	public void startRawView(String content, Activity act) {
		Bundle b = new Bundle();
		b.putString("content", content);
		startActivity(WebViewActivity.class, b, act);
	}

	public void progressDialogShow(Activity act) {
		// Any earlier dialog is hidden first, so at most one is tracked.
		progressDialogHide();
		mProgressAct 	= act;
		// The dialog is indeterminate and has an empty title.
		mProgressDialog = ProgressDialog.show(act, "", "Loading...", true);
	}

	/**
	 * May be called off the UI thread: the dismiss is posted to the dialog's activity.
	 */
	public void progressDialogHide() {
		final ProgressDialog d = mProgressDialog;
		if (d == null) return;
		// The field is cleared before the dismiss is posted, so a second call returns at once and
		// a dialog shown right after is not dismissed by this post.
		mProgressDialog = null;
		mProgressAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any exception thrown by dismiss is swallowed.
					d.dismiss();
				} catch (Exception ex) {
				}
			}
		});
	}
}
