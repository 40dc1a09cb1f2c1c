package com.lorravik.mx2video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorravik.common.BaseMenuManager;
import com.lorravik.common.MxApp;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.downloader.DownloadQueue;
import com.lorravik.mx2video.ui.BaseListActivity;

import io.vov.vitamio.VitamioInstaller;

//
// Video Application Class: the screens and helpers shared by the video apps
//
public class VDOApp extends MxApp {

	/**
	 * The same objects as MxApp.f and MxApp.db, typed for the video apps.
	 */
	public static VDOApp 		f 	= null;
	public static BaseDbHandler db 	= null;

	// Screens of the app, set by the app class
	public Class<?> bPreferenceActivity 	= null;
	public Class<?> bPlayerActivity 		= null;
	public Class<?> bClipListFragment 		= null;
	public Class<?> bClipHistoryFragment 	= null;

	public BaseMenuManager menu;
	public BaseStoreUtil store 	= null;
	public DownloadQueue queue 	= null;

	// ------------------------------------------------------
	// Screens
	// ------------------------------------------------------

	/**
	 * A list screen already shows search results in place (its forceSearch); anywhere else the
	 * search opens the app's list activity with the function "search".
	 */
	public void startSearch(String query, Bundle b, Activity act) {
		if (act instanceof BaseListActivity) {
			((BaseListActivity) act).forceSearch(query);
		} else {
			startListActivity("Search : " + query, "search", query, b, act);
		}
	}

	/**
	 * Opens the app's list activity (<package>.ui.AllListActivity) with the extras it reads:
	 * header, function and keyword, besides the ones in b.
	 */
	public void startListActivity(String header, String function, String keyword, Bundle b, Activity act) {
		Intent i = new Intent();
		i.setClassName(act, act.getPackageName() + ".ui.AllListActivity");
		if (b != null) i.putExtras(b);
		i.putExtra("header", header);
		i.putExtra("function", function);
		i.putExtra("keyword", keyword);
		act.startActivity(i);
	}

	/**
	 * The list of one type, e.g. "category" with its id gives the function "category_list".
	 */
	public void startClipList(String title, String type, String id, Bundle b, Activity act) {
		startListActivity(title, type + "_list", id, b, act);
	}

	public void startVideoView(ListEntry entry, Activity act) {
		startVideoView(entry, null, act);
	}

	/**
	 * Plays the clip as a playlist of one part, {label, id, code}. The data Uri, the clip's link
	 * clipUrl(code), gives the player its video id.
	 */
	public void startVideoView(ListEntry entry, Bundle b, Activity act) {
		String code = entry.getS("code");
		JsonObject part = new JsonObject();
		part.addProperty("label", entry.getS("title"));
		part.addProperty("id", code);
		part.addProperty("code", code);
		JsonArray parts = new JsonArray();
		parts.add(part);
		BasePlaylist pl = new BasePlaylist(entry.getS("title"), code, entry.getS("thumbnail"), parts);

		Intent i = new Intent(act, bPlayerActivity);
		i.setData(Uri.parse(clipUrl(code)));
		i.putExtra("playlist", pl.getAsJson().toString());
		i.putExtra("position", 0L);
		i.putExtra("part", 0);
		i.putExtra("mode", "sd");
		if (b != null) i.putExtras(b);
		act.startActivity(i);
	}

	protected String clipUrl(String code) {
		return "http://www.youtube.com/watch?v=" + code;
	}

	public void shareClip(String title, String code, Activity act) {
		startSend(title, title + " " + clipUrl(code), _l(R.string.clip_share), act);
	}

	public void copyClipUrl(String code) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(code, clipUrl(code)));
	}

	/**
	 * Shares the app's market page.
	 */
	public void startShare(Activity act) {
		startSend(_l(R.string.app_name), _l(R.string.app_name) + " " + appUrl(), _l(R.string.share), act);
	}

	// The app's market page on the web
	protected String appUrl() {
		return "https://play.google.com/store/apps/details?id=" + getS("PACKAGE_NAME");
	}

	/**
	 * Offers subject and text to the apps that send text, in a chooser titled chooserTitle.
	 */
	protected void startSend(String subject, String text, String chooserTitle, Activity act) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, text);
		act.startActivity(Intent.createChooser(i, chooserTitle));
	}

	public void loadImageUrl(ImageView iv, String url) {
		// id() resets AQuery's options: a fresh AQuery has none, and image() needs them.
		new AQuery(iv).id(iv).image(url);
	}

	// ------------------------------------------------------
	// Theme
	// ------------------------------------------------------

	/**
	 * Applies the colours chosen in the preferences "currentThemeActionBar" and
	 * "currentThemeBackground" (colour strings such as "#3366CC"); nothing changes while unset.
	 */
	public void setTheme(Activity act, ActionBar bar, int rootId) {
		String actionBar = prefs.getString("currentThemeActionBar", null);
		if (actionBar != null && actionBar.length() > 0) {
			bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(actionBar)));
		}
		String background = prefs.getString("currentThemeBackground", null);
		View root = act.findViewById(rootId);
		if (background != null && background.length() > 0 && root != null) {
			root.setBackgroundColor(Color.parseColor(background));
		}
	}

	/**
	 * kind "actionbar" or "background": the names shown, or the colour values.
	 */
	public CharSequence[] getThemeList(String kind, boolean values) {
		int id;
		if (kind.equals("actionbar")) {
			id = values ? R.array.theme_actionbar_values : R.array.theme_actionbar_names;
		} else {
			id = values ? R.array.theme_background_values : R.array.theme_background_names;
		}
		return context.getResources().getTextArray(id);
	}

	// ------------------------------------------------------
	// Vitamio plugin
	// ------------------------------------------------------
	public Boolean vitamioInit(Activity act) {
		try {
			VitamioInstaller.checkVitamioInstallation(act);
			return true;
		} catch (VitamioInstaller.VitamioNotCompatibleException e) {
		} catch (VitamioInstaller.VitamioNotFoundException e) {
		}
		return false;
	}

	/**
	 * Offers the plugin's market page. The plugin is not there yet, so the answer is false.
	 */
	public Boolean vitamioDialog(final Activity act) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(_l(R.string.info));
		builder.setMessage(_l(R.string.vitamio_need));
		builder.setPositiveButton(_l(R.string.install), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startMarket(VitamioInstaller.getCompatiblePackage(), act);
			}
		});
		builder.setNegativeButton(_l(R.string.later), null);
		builder.show();
		return false;
	}
}
