/*
 * Builds action-bar menu items from the integer option ids below and returns them, reusing an item
 * when the menu already holds that id. Search-filter, refresh, downloader and settings items carry
 * their own behaviour: filtering a list adapter as keys are pressed, forcing a list loader to
 * reload, or starting an activity. The adapter and loader are looked up at event time, first in
 * the tag map under "adapter" and "loader", then through the activity's list fragment. So callers
 * may call setTag before or after creating the items.
 */
package com.lorravik.common;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.downloader.ui.DownloaderActivity;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseListActivity;

import java.util.HashMap;

public class BaseMenuManager {
	// options 
	public static final int   OPTION_SEARCH = 10;
	public static final int   OPTION_DOWNLOADER = 12;
	public static final int   OPTION_SETTING = 11;
	public static final int   OPTION_REFRESH = 13;
	public static final int   OPTION_SEARCH_FILTER = 14;
	public static final int   OPTION_FONT = 15;
	public static final int   OPTION_FULLSCREEN = 16;
	public static final int   OPTION_FAV_ADD = 101;
	public static final int   OPTION_FAV_REMOVE = 102;
	public static final int   OPTION_COMMENT = 103;
	public static final int   OPTION_SHARE = 104;
	
	/**
	 * Shared by the anonymous listeners and read only when they fire, so an entry set after the
	 * menu is built is still picked up.
	 */
	protected HashMap <String, Object> mTag	= new HashMap<String, Object>();
	
	public MenuItem menuCreate(final Activity act, Menu menu, int menu_id) {
		// Same as the four-argument form with no caller listener, so built-in actions stay in
		// place.
		return this.menuCreate(act, menu, menu_id, null);
	}

	
	/**
	 * Returns the existing item, a newly built one, or null when the id is unknown or the
	 * downloader is turned off.
	 */
	public MenuItem menuCreate(final Activity act, Menu menu, int menu_id, MenuItem.OnMenuItemClickListener click) {
		MenuItem item = null;
		final boolean isLight = true;
		
		// An item that already exists is returned untouched, so a second call with the same id
		// does not attach the new click listener.
		if (menu.findItem(menu_id)!=null) {
			item = menu.findItem(menu_id);
		} else {
			switch(menu_id) {
				
				case OPTION_SEARCH_FILTER:
					item = menu.add(Menu.NONE, OPTION_SEARCH_FILTER, Menu.NONE, VDOApp._l(R.string.search));
					item.setIcon(R.drawable.ic_search_inverse).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					// Inflates the collapsible layout as the item's action view; the cast needs
					// that layout's root to be an EditText.
					final EditText text		= (EditText) item.setActionView(R.layout.collapsible_edittext).getActionView();				
					// Replaces the IF_ROOM flag set just above, so the item is always shown and
					// its action view collapses to the icon until it is expanded.
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
					text.setOnKeyListener(new View.OnKeyListener() {
						public boolean onKey(View v, int keyCode, KeyEvent event) {							
							// onKey runs for both key down and key up, before the EditText applies
							// the key. So the down pass filters on the old text and the up pass
							// filters on the new text.
							String newText = text.getText().toString();
							// Empty text is passed on as a null constraint rather than an empty
							// string.
							String mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
							ListEntry.ListAdapter mAdapter = null;
							try {
								// A missing tag gives null, and a tag of the wrong type throws a
								// cast error that is swallowed. Either way the fragment fallback
								// below is tried.
								mAdapter = (ListEntry.ListAdapter)getTag("adapter");
							} catch (Exception ex) {
							}
							if (mAdapter==null) try {
								// Works only when the activity is a BaseListActivity whose
								// fragment is set; otherwise the error is swallowed and no
								// filtering happens.
								mAdapter = ((BaseListActivity)act).getFragment().getAdapter();
							} catch (Exception ex) {
							}
							if (mAdapter!=null) {
								try {
									mAdapter.getFilter().filter(mCurFilter);
								} catch (Exception ex) {
								}
							}
							// Returning false lets the EditText still handle the key, so the typed
							// character is inserted.
							return false;
						}

					});
					break;
					
				case OPTION_SEARCH:
					item = menu.add(Menu.NONE, OPTION_SEARCH, Menu.NONE, VDOApp._l(R.string.search));
					item.setIcon((isLight) ? R.drawable.ic_search_inverse : R.drawable.ic_search_inverse)
					 	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					 		public boolean onMenuItemClick(MenuItem item) {
					 			// Returns false so the click still reaches the activity's own menu
					 			// handling.
					 			return false;
					 		}
					 	}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					break;

				case OPTION_REFRESH:
					item = menu.add(Menu.NONE, OPTION_REFRESH, Menu.NONE, VDOApp._l(R.string.reload))
					 	.setIcon((isLight) ? R.drawable.ic_refresh_inverse : R.drawable.ic_refresh_inverse)
					 	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					 		public boolean onMenuItemClick(MenuItem item) {
					 			// The toast appears even when no loader is found below.
					 			MxUtil.showToast(VDOApp._l(R.string.reloading), act);
					 			ListLoader mLoader = null;
					 			try {
					 				mLoader = (ListLoader)getTag("loader");
					 			} catch (Exception ex) {
					 			}

					 			if (mLoader==null) {
					 				try {
					 					mLoader = ((BaseListActivity)act).getFragment().getLoader();
					 				} catch (Exception ex) {
					 				}
					 			}
					 			if (mLoader!=null) {
					 				mLoader.forceLoad();
					 			}
					 			// Turns the action-bar spinner on; nothing in this class turns it
					 			// off again.
					 			setSupportProgressBarIndeterminateVisibility(act, true);
					 			return false;
					 		}
					 	});
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					break;
				
				case OPTION_DOWNLOADER:
					// When the flag is false, item stays null, so null is returned and no listener
					// is attached.
					if (VDOApp.getB("downloaderEnable")) {	
						item = menu.add(Menu.NONE, OPTION_DOWNLOADER, Menu.NONE,VDOApp._l(R.string.download))
							 	.setIcon(R.drawable.ic_download)
							 	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							 		public boolean onMenuItemClick(MenuItem item) {
										VDOApp.f.startActivity(DownloaderActivity.class, null, act);
							 			return false;
							 		}
							 	});
						item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
					break;
					
				case OPTION_SETTING:
					// Order 2 sorts settings after the items added with Menu.NONE (0).
					item = menu.add(Menu.NONE, OPTION_SETTING, 2, VDOApp._l(R.string.setting))
						 	.setIcon((isLight) ? R.drawable.ic_settings : R.drawable.ic_settings)
						 	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						 		public boolean onMenuItemClick(MenuItem item) {
						 			// The target class is read from the app object when the item
						 			// is clicked, not when it is created.
						 			Intent i = new Intent(act, VDOApp.f.bPreferenceActivity);
						 			act.startActivity(i);
						 			return false;
						 		}
						 	});
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					break;
					
				case OPTION_FONT:
					// The font, fullscreen, favourite, comment and share items have no built-in
					// action. Their clicks need the caller's listener or the activity's own menu
					// handling.
					item = menu.add(Menu.NONE, OPTION_FONT, Menu.NONE,VDOApp._l(R.string.font_size));
					item.setIcon(R.drawable.ic_font);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					break;
					
				case OPTION_FULLSCREEN:
					item = menu.add(Menu.NONE, OPTION_FULLSCREEN, Menu.NONE,VDOApp._l(R.string.fullscreen));
					item.setIcon(R.drawable.ic_fullscreen);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					break;
					
				case OPTION_FAV_ADD:
					item = menu.add(Menu.NONE, OPTION_FAV_ADD, Menu.NONE,VDOApp._l(R.string.add_favourite));
					item.setIcon(R.drawable.ic_star);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					break;
					
				case OPTION_FAV_REMOVE:
					item = menu.add(Menu.NONE, OPTION_FAV_REMOVE, Menu.NONE,VDOApp._l(R.string.remove_favourite));
					item.setIcon(R.drawable.ic_star_blank);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					break;
					
				case OPTION_COMMENT:
					item = menu.add(Menu.NONE, OPTION_COMMENT, Menu.NONE,VDOApp._l(R.string.comment));
					item.setIcon(R.drawable.ic_comment);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					break;
					
				case OPTION_SHARE:
					item = menu.add(Menu.NONE, OPTION_SHARE, Menu.NONE,VDOApp._l(R.string.share));
					item.setIcon(R.drawable.ic_share);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					break;
					
				default:
					item = null;
					break;
			}
			// A caller listener replaces any built-in one set above, such as the refresh reload or
			// the settings launch. For the search filter it is added beside the key listener.
			if (item!=null && click!=null) {
				item.setOnMenuItemClickListener(click);
			}
		}
		return item;
	}
	
	/**
	 * Creates each id in array order without listeners and discards the returned items. Ids that
	 * are unknown or disabled are skipped because they return null.
	 */
	public void menuCreate(Activity act, Menu menu, int[] menu_id) {
		for (int i=0; i<menu_id.length; i++) {
			this.menuCreate(act, menu, menu_id[i], null);
		}
	}
	
	public Object getTag(String name) {
		return mTag.get(name); 
	}
	

	public Object setTag(String name, Object value) {
		// Returns the previous value stored under that name, or null if there was none.
		return mTag.put(name, value); 
	}
	
	/**
	 * Tries each action-bar activity type in turn; a failed cast moves on to the next one. If the
	 * activity is none of them, the call does nothing.
	 */
	protected void setSupportProgressBarIndeterminateVisibility(Activity act, Boolean set) {
		try {
			((SherlockFragmentActivity)act).setSupportProgressBarIndeterminateVisibility(set);
		} catch (Exception ex) {
			try {
				((SherlockActivity)act).setSupportProgressBarIndeterminateVisibility(set);
			} catch (Exception ex2) {
				try {
					((SherlockListActivity)act).setSupportProgressBarIndeterminateVisibility(set);
				} catch (Exception ex3) {					
				}
			}
		}					 			
	}

}
