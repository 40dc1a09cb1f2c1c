/*
 * Builds the settings screen from R.xml.preferences and attaches a click handler to each entry.
 * The handlers send feedback mail, open the market page, clear play, cache and download history,
 * check the player plugin, share the app and run the store actions. Entries for downloader or
 * store features that are off are removed from the screen. Both Handlers are created on the UI
 * thread, so delayed and callback work posted through them updates the screen there. The theme
 * lists are filled last from the application's theme catalogue.
 */
package com.lorravik.mx2video.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.text.Html;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.mx2video.BaseStoreUtil;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.tapjoy.TapjoyNotifier;

import io.vov.vitamio.VitamioInstaller;

import java.util.ArrayList;

public class BasePreferenceActivity extends SherlockPreferenceActivity {
	/**
	 * When false, the "vitamio_install" entry gets no click handler.
	 */
	protected boolean enablePlayback = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound to the UI thread; it runs the delayed share action.
		final Handler h = new Handler();
		addPreferencesFromResource(R.xml.preferences);

		VDOApp.f.trackPageView("/preference");

		// Each key looked up without a null check must exist in the XML, or the next call throws a
		// NullPointerException.
		Preference customPref = findPreference("feedback");
		customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				VDOApp.f.trackPageView("/preference/feedback");
				/* Create the Intent */
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// set mime type
				emailIntent.setType("text/html");
				// add subject and email address
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"[Feedback] "+ VDOApp._l(R.string.app_name));
				// EXTRA_EMAIL takes an array of addresses.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { "feedback@app.example" });
				emailIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								Html.fromHtml("Message : <br><br><br><br><br><br>----------------------<br><br> Info "
										+ VDOApp.f.deviceInfo()));
				startActivity(Intent.createChooser(emailIntent,
						"Email:"));
				return true;
			}
		});

		customPref = findPreference("rate");
		customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				VDOApp.f.trackPageView("/preference/rate");
				/* Open marketrate */
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=" + VDOApp.getS("PACKAGE_NAME")));
				startActivity(i);
				return true;
			}
		});

		customPref = findPreference("history_clear");
		customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				VDOApp.f.trackPageView("/preference/history_clear");
				// Removes every history row from the app database, then confirms with a toast.
				VDOApp.db.deleteAllHistory();
				MxUtil.showToast(VDOApp._l(R.string.history_deleted), BasePreferenceActivity.this);
				return true;
			}
		});

		if(enablePlayback){
			final BasePreferenceActivity activity = this;
			customPref = findPreference("vitamio_install");
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// Throws one of two exceptions: not compatible shows a dialog, not found
						// opens the market page for the compatible package, and no exception means
						// it is already installed.
						VitamioInstaller.checkVitamioInstallation(activity);
					} catch (VitamioInstaller.VitamioNotCompatibleException e) {
						MxUtil.showDlg(VDOApp._l(R.string.vitamio_not_support),
								activity, VDOApp._l(R.string.info));
						return true;
					} catch (VitamioInstaller.VitamioNotFoundException e) {
						VDOApp.f.trackPageView("/preference/vitamio_install");
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
										+ VitamioInstaller
												.getCompatiblePackage())));
						return true;
					}
					MxUtil.showDlg(VDOApp._l(R.string.vitamio_installed),
							activity, VDOApp._l(R.string.info));
					return true;
				}
			});
		}
		
		final BasePreferenceActivity activity = this;
		customPref = findPreference("share");
		customPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						VDOApp.f.startShare(activity);
						// One minute (60000 ms) later the share is reported to the store, whether
						// or not a share was actually sent.
						h.postDelayed(new Runnable() {
				            public void run() {
				            	VDOApp.f.store.userAction("share", "");
				            }
						},60000);
						return true;
					}
				});

		customPref = findPreference("cache_clear");
		// This entry is optional in the XML, so it is checked for null.
		if(customPref != null){
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					VDOApp.f.trackPageView("/preference/cache_clear");
					// The cache is cleared by a script call run in the application's engine.
					BaseApplication.app.jsRun("lawn.nuke()");
					MxUtil.showToast(VDOApp._l(R.string.delete_completed),
							activity);
					return true;
				}
			});
		}
		
		customPref = findPreference("download_history_clear");
		if(customPref != null){
			if(VDOApp.getB("downloaderEnable")){
				customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						VDOApp.f.trackPageView("/preference/downloadhistory_clear");
						// delete db
						DownloadEntry de = new DownloadEntry();
						// Rows whose status is 2 are deleted; the queue's in-memory history is
						// then replaced with an empty list, and any error there is ignored.
						de.dbDelete("status = ?",new String[]{"2"});
						// clear history
						try{
							VDOApp.f.queue.mHistory = new ArrayList<>();
						}catch(Exception e){}
						MxUtil.showToast(VDOApp._l(R.string.history_deleted), activity);
						return true;
					}
				});
			}else {
				// Above Eclair MR1 the entry is also removed from the "setting" category, and then
				// from the screen root below.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					PreferenceCategory settingCategory = (PreferenceCategory) findPreference("setting");
					if (customPref != null) {
						settingCategory.removePreference(customPref);
					}
				}
				if (customPref != null) {
					getPreferenceScreen().removePreference(customPref);
				}
			}
		}
		
		// Without the store, its whole "store_cat" group is removed in the else branch.
		if(VDOApp.getB("storeEnable")){
			final BaseStoreUtil s = VDOApp.f.store;
	
			customPref = findPreference("store_gold");
			// Shows the name and total the store object holds at this moment; the refresh handler
			// rewrites the title later.
			customPref.setTitle(s.currencyName+ " :" + s.pointTotal);
	
			customPref = findPreference("store_open");
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					s.startStore();
					return true;
				}
			});
			
			customPref = findPreference("store_get_gold");
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					s.startOfferWall();
					return true;
				}
			});
			
			customPref = findPreference("store_donate");
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens the configured donation URL with the store account appended.
					VDOApp.f.startView(VDOApp.getS("PAYPAL_URL") + VDOApp.f.store.getAccount(),activity);
					return true;
				}
			});
			
			customPref = findPreference("store_gold");
			// The same entry found again, now given a click handler that explains how gold is
			// earned.
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					MxUtil.showDlg("How to get gold\n"+
							"- Free gold by open app (30 gold for first time , 5 gold per day).\n" +
							"- Free gold from first share / 5 star rating (20 gold).\n" +
							"- Gold from offer.\n" +
							"- Donate and get gold."
							, activity,"Get more gold");
	
					return true;
				}
			});
	
			customPref = findPreference("store_refresh");
			// The points callback's UI work is posted through this UI-thread handler.
			final Handler handle = new Handler();
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Items are refreshed, then gold; a failed points update does nothing.
					s.updateItem(true);
					s.updateGold(new TapjoyNotifier() {
						@Override
						public void getUpdatePointsFailed(String error) {
						}
						@Override
						public void getUpdatePoints(final String currencyName,
								final int pointTotal) {
							handle.post(new Runnable() {
								@Override
								public void run() {
									MxUtil.showToast(
											"Data updated", activity);
									Preference customPref = activity
											.findPreference("store_gold");
									// The title is rebuilt from the store object's fields, not the
									// callback arguments, and now carries the "Your " prefix.
									customPref
											.setTitle("Your " + s.currencyName + " : "
													+ s.pointTotal);
								}
							});
						}
					});
					return true;
				}
			});
		}else{
			customPref = findPreference("store_cat");
			getPreferenceScreen().removePreference(customPref);
		}
		
		// theme
		final ListPreference themeActionBarPref = (ListPreference) findPreference("currentThemeActionBar");
		// Labels come from the call with false and values from the call with true; ListPreference
		// pairs them by index, so both lists must be the same length.
		themeActionBarPref.setEntries(VDOApp.f.getThemeList("actionbar", false));
		themeActionBarPref.setEntryValues(VDOApp.f.getThemeList("actionbar", true));
		final ListPreference themeBackgroundPref = (ListPreference) findPreference("currentThemeBackground");
		themeBackgroundPref.setEntries(VDOApp.f.getThemeList("background", false));
		themeBackgroundPref.setEntryValues(VDOApp.f.getThemeList("background", true));
	}
}
