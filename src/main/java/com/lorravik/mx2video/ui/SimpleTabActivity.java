package com.lorravik.mx2video.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.mx2video.R;

/**
 * A screen of layout_id whose action bar tabs switch the children of @id/tab_root: tab i shows
 * child i and hides the others. Subclasses set splashShow and layout_id before super.onCreate
 * and add their tabs in setupTab.
 */
public class SimpleTabActivity extends SherlockFragmentActivity {
	protected boolean splashShow = true;
	protected int layout_id;
	protected Dialog mSplashDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		if (splashShow) showSplashScreen();

		setContentView(layout_id);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		if (splashShow) {
			// The tabs come once the script engine is ready, then the splash goes.
			new Thread(new Runnable() {
				@Override
				public void run() {
					BaseApplication.app.waitJsReady();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setupTab();
							removeSplashScreen();
						}
					});
				}
			}).start();
		} else {
			setupTab();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseApplication.app.activityNow = this;
	}

	protected void setupTab() {
	}

	/**
	 * Tab i (in the order added) shows child i of @id/tab_root.
	 */
	protected void addTab(String label) {
		final ActionBar bar = getSupportActionBar();
		final int index = bar.getTabCount();
		ActionBar.Tab tab = bar.newTab().setText(label);
		tab.setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				ViewGroup root = (ViewGroup) findViewById(R.id.tab_root);
				for (int i = 0; i < root.getChildCount(); i++) {
					root.getChildAt(i).setVisibility((i == index) ? View.VISIBLE : View.GONE);
				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		});
		bar.addTab(tab);
	}

	protected void showSplashScreen() {
		mSplashDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		mSplashDialog.setContentView(R.layout.splashscreen);
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();
	}

	protected void removeSplashScreen() {
		mSplashDialog.dismiss();
	}
}
