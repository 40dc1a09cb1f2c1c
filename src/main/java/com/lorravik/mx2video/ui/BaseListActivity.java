package com.lorravik.mx2video.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

/**
 * Shows one list fragment, made from mFragmentClass with the arguments generateArgument builds
 * from the intent extras. Subclasses set mFragmentClass (and the flags) before super.onCreate.
 */
public class BaseListActivity extends SherlockFragmentActivity {
	protected Class<?> mFragmentClass = BaseListFragment.class;
	protected boolean enableSort = false;
	protected boolean enablePage = false;

	protected String mTitle;
	protected String mFunction;
	protected String mKeyword;
	protected String mSort;
	/**
	 * The fragment's arguments.
	 */
	protected Bundle mBundle;
	protected BaseListFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mBundle = generateArgument(getIntent().getExtras());
		if (mBundle == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_list);
		ActionBar bar = getSupportActionBar();
		if (mTitle != null) bar.setTitle(mTitle);
		bar.setDisplayHomeAsUpEnabled(true);

		// A recreated activity finds its fragment again.
		mFragment = (BaseListFragment) getSupportFragmentManager().findFragmentByTag("list");
		if (mFragment == null) {
			mFragment = (BaseListFragment) Fragment.instantiate(this, mFragmentClass.getName(), mBundle);
			getSupportFragmentManager().beginTransaction().add(R.id.list_container, mFragment, "list").commit();
		}
	}

	/**
	 * The fragment arguments from the intent extras (extras may be null); null closes the screen.
	 */
	protected Bundle generateArgument(Bundle extras) {
		return extras;
	}

	/**
	 * A search from this screen opens the search list; a search list shows it in place instead.
	 */
	public void forceSearch(String query) {
		VDOApp.f.startListActivity("Search : " + query, "search", query, null, this);
	}

	public BaseListFragment getFragment() {
		return mFragment;
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseApplication.app.activityNow = this;
		VDOApp.f.adsProcess(this, R.id.root);
		VDOApp.f.setTheme(this, getSupportActionBar(), R.id.root);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
