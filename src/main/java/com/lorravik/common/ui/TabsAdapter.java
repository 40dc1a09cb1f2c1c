/*
 * The constructor installs the adapter as both the pager's adapter and its page listener. addTab
 * creates a TabInfo, sets it as the tag of a new action bar tab and appends it to mTabs, so each
 * tab's index matches its page index. The pager asks getItem for pages, which are built from the
 * stored class name and arguments. Tabs appear in the order addTab is called.
 */
package com.lorravik.common.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Keeps the action bar tabs and the ViewPager pages in step: selecting a tab shows its page,
 * swiping to a page selects its tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private final Context mContext;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	/**
	 * Links a tab to its page: onTabSelected finds a page by comparing this object, stored as the
	 * tab's tag, by identity.
	 */
	static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			clss = _class;
			args = _args;
		}
	}

	public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mActionBar = activity.getSupportActionBar();
		mViewPager = pager;
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * args may be null; the fragment then gets no arguments.
	 */
	public void addTab(String tag, String label, Class<?> clss, Bundle args) {
		TabInfo info = new TabInfo(tag, clss, args);
		ActionBar.Tab tab = mActionBar.newTab().setText(label);
		tab.setTag(info);
		tab.setTabListener(this);
		// The info goes into mTabs before the tab reaches the action bar. Adding the first tab
		// selects it and calls onTabSelected, which looks the info up in mTabs.
		mTabs.add(info);
		mActionBar.addTab(tab);
		// Makes the pager re-read getCount after the new tab is added.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Selecting the tab calls onTabSelected, which sets the pager to the page it is already
		// on.
		mActionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Object tag = tab.getTag();
		for (int i = 0; i < mTabs.size(); i++) {
			// Compares by identity with the TabInfo that addTab set as the tag.
			if (mTabs.get(i) == tag) {
				mViewPager.setCurrentItem(i);
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
