/*
 * Builds the main tabbed screen behind a splash dialog. onCreate sets up the action bar tabs and
 * the pager adapter, then starts a thread that waits for the script engine. After the wait it
 * posts UI work: a connection check, a version check, a rate prompt shown at most once, the
 * ad-free flag, the tabs and finally removal of the splash. onResume records this activity as the
 * current one and reapplies ads and theme. The menu holds a single entry that opens the preference
 * screen.
 */
package com.lorravik.mx2video.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.service.MarketService;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.TabsAdapter;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

public class BaseMainActivity extends SherlockFragmentActivity {
	/**
	 * Lets the anonymous listeners below reach this activity.
	 */
	private BaseMainActivity me;

	protected ViewPager mViewPager;
	protected TabsAdapter mTabsAdapter;

	/**
	 * Menu item id that onOptionsItemSelected checks for.
	 */
	protected final int MENU_SETTING = 5;
	/**
	 * Built in onCreate; whether it is still showing tells the posted setup work that this
	 * activity is still alive.
	 */
	protected Dialog mSplashDialog;
	protected TabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;

		// Window features must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(true);

		final ActionBar bar = getSupportActionBar();

		// The splash covers the screen until init posts removeSplashScreen.
		showSplashScreen();

		setContentView(R.layout.fragment_tabs_pager2);
		mViewPager = (ViewPager) findViewById(R.id.pager);

		bar.show();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		try {
			// A layout without android.R.id.tabhost makes this throw, and the error is ignored.
			final TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			mTabHost.setup();
		} catch (Exception e) {
		}

		// Tabs are added to it later, in setupTab, once the engine is ready.
		mTabsAdapter = new TabsAdapter(this, mViewPager);

		// init blocks on the engine, so it runs off the UI thread to keep the screen responsive.
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				init();
			}
		});
		t.start();
	}

	protected void init() {
		BaseApplication.app.waitJsReady();
		VDOApp.f.trackPageView("main");
		// Everything below touches views and dialogs, so it runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An activity destroyed meanwhile (left, or rotated) took its splash with it: nothing
				// is set up on it.
				if (!mSplashDialog.isShowing()) return;
				// Being offline only shows a dialog; setup still goes on.
				if (!VDOApp.f.isOnline()) {
					MxUtil.showDlg(
							VDOApp._l(R.string.check_connection),
							me, VDOApp._l(R.string.error_found));
				}

				MarketService ms = new MarketService(me);
				ms.level(0).checkVersion();

				// AlertDialog "RateUS"
				SharedPreferences.Editor editor = VDOApp.getPref().edit();
				// The prompt needs at least 5 counted opens and no earlier prompt; the flag is
				// stored as soon as it shows, whichever button is pressed, so it never appears
				// twice.
				if (VDOApp.getPref().getInt("app_open_count", 0) >= 5
						&& !VDOApp.getPref().getBoolean("rate_us_already",
								false)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(me);
					builder.setTitle(VDOApp._l(R.string.rate_alert_title));
					builder.setIcon(R.drawable.ic_launcher);
					builder.setMessage(VDOApp._l(R.string.rate_alert));
					builder.setPositiveButton(R.string.rate_alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										me.startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id="
														+ VDOApp
																.getS("PACKAGE_NAME"))));
									} catch (ActivityNotFoundException e) {
										// no market app on this device
									}
								}
							});
					// "Later" only closes the dialog, but the flag below is set anyway.
					builder.setNegativeButton(VDOApp._l(R.string.later), null);
					builder.show();

					editor = VDOApp.getPref().edit();
					editor.putBoolean("rate_us_already", true);
					editor.commit();
				}

				BaseApplication.app.waitJsReady();
				// A stored "adFreeEnable" preference wins; without one, the application's current
				// value is kept.
				VDOApp.set("adFreeEnable", VDOApp.prefs.getBoolean(
						"adFreeEnable", VDOApp.getB("adFreeEnable")));

				setupTab();

				// The splash goes only after the tabs exist, so the user never sees an empty
				// pager.
				removeSplashScreen();
				setSupportProgressBarIndeterminateVisibility(false);
			}
		});

	}

	protected void showSplashScreen() {
		// A full-screen dialog that cannot be cancelled, so Back does not dismiss it early.
		mSplashDialog = new Dialog(this,
				android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		mSplashDialog.setContentView(R.layout.splashscreen);
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();
	}

	protected void removeSplashScreen() {
		// Called both by the posted setup work and by onDestroy.
		mSplashDialog.hide();
		mSplashDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		// A splash still up while the engine loads goes with its activity.
		removeSplashScreen();
		super.onDestroy();
	}

	protected void setupTab() {
		{
			// Each tab reads its "jsRun" script from its bundle; the list interface runs that
			// script to fill the tab.
			final Bundle b = new Bundle();
			b.putInt("id", 1);
			b.putString("type", "clip");
			b.putString("jsRun", "api_frontpage()");
			mTabsAdapter.addTab("feature", VDOApp._l(R.string.feature),
					VDOApp.f.bClipListFragment, b);
		}
		{
			final Bundle b = new Bundle();
			b.putInt("id", 2);
			b.putString("type", "category");
			b.putString("jsRun", "api_category_all()");
			mTabsAdapter.addTab("browse", VDOApp._l(R.string.category),
					VDOApp.f.bClipListFragment, b);
			// The history tab is given the same bundle as the browse tab.
			mTabsAdapter.addTab("history", VDOApp._l(R.string.history),
					VDOApp.f.bClipHistoryFragment, b);
		}
		
		// Ads go into R.id.root after the tabs are set up.
		VDOApp.f.adsProcess(this,R.id.root);
	}



	@Override
	protected void onResume() {
		// When the application's check against the player activity class passes, an interstitial
		// ad call is made on return.
		if(BaseApplication.app.isInstanceOf(VDOApp.f.bPlayerActivity)){
			VDOApp.f.adsInter(this);
		}
		// Lets application code reach whichever activity is in front.
		BaseApplication.app.activityNow = this;
		VDOApp.f.adsProcess(this,R.id.root);
		VDOApp.f.setTheme(this,getSupportActionBar(),R.id.root);
		super.onResume();
	}

	/* Menu */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		VDOApp.context = this;
		boolean isLight = true;
		menu.add(0, MENU_SETTING, 2, VDOApp._l(R.string.setting))
				.setIcon(
						isLight ? R.drawable.ic_settings
								: R.drawable.ic_settings).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled; any other id returns false and is left to the
		// framework.
		switch (item.getItemId()) {
		case MENU_SETTING:
			Intent i = new Intent(this, VDOApp.f.bPreferenceActivity);
			startActivity(i);
			return true;
		}
		return false;
	}

}
