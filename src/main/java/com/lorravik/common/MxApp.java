/*
 * Holds app-wide state in static fields: a singleton instance, the context, default preferences, a
 * Gson instance and a database handler. Configuration values are read and written by reflection on
 * the public static fields of a constants class, MxConst unless another is given. Lookups of
 * missing or wrongly typed fields quietly yield null or do nothing. init must run first, because
 * the reflection helpers, string lookups, analytics and ad code all depend on the context,
 * preferences and constants class it sets. The instance also manages an analytics session, intent
 * helpers, device details, and one shared banner layout and interstitial, which are skipped when
 * adFreeEnable is set unless TEST_MODE is also set.
 */
package com.lorravik.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.adwhirl.AdWhirlLayout;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;
import com.millennialmedia.android.MMAdView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//
//Lorravik Application Class
//
public class MxApp {
	
	
	/**
	 * Replaced on every call to init, fastinit or setSingleton.
	 */
	public static MxApp 		f 			= null;
	public static Gson			gson		= null;
	
	public static Context 		context 	= null;
	/**
	 * Assigned before the session starts, so after a failure partway through trackStart it stays
	 * non-null and trackStart will not try again.
	 */
	static GoogleAnalyticsTracker tracker 	= null;
	
	public static MxDbHandler 	db;
	public static SharedPreferences prefs	= null;
	
	
	
	
	public Context 		act = null;
	/**
	 * Created lazily by getTag or setTag.
	 */
	Map <String, Object> mTag	= null;
	/**
	 * Target of every get, set and typed getter; before init it is null, so those lookups give
	 * null.
	 */
	static Class<?>		ConstClass = null; 
	/**
	 * Page views since the last periodic dispatch.
	 */
	public int trackPageViewCount		= 0;
	
	AdWhirlLayout adWhirlLayout		= null;
	protected MMAdView interAdView	= null;
	/**
	 * Time in milliseconds of the last interstitial request; starting at 0 means the first call
	 * always requests.
	 */
	protected long  lastAdsShow	= 0;		


	public static void init(Context cxt) {
		MxApp.f = new MxApp();
		MxApp.f.init(cxt, MxConst.class);
	}
		

	/**
	 * Sets only the context and singleton, with a null database. The preferences, Gson and
	 * constants class are left as they were, so reflection lookups give null unless init ran
	 * earlier.
	 */
	public static void fastinit(Context ctx) {
		MxApp f = new MxApp(); 
		MxApp.context = ctx;
		MxApp.setSingleton(f, null);
	}

	public static void setSingleton(MxApp f, MxDbHandler db) {
		MxApp.f  = f;
		// Both fields are replaced together, so passing a null handler clears any earlier one.
		MxApp.db = db;
	}
	
	//
	// Init phase one
	//
	public void init(Context cxt, Class<?> constclass) {
		MxApp.context	= cxt;
		
		// A null class falls back to MxConst.
		if (constclass !=null) {
			MxApp.ConstClass = constclass;
		} else {
			MxApp.ConstClass = MxConst.class;
		}
		
		// Preferences and Gson are created once per process and kept across later init calls.
		if (MxApp.prefs==null) {
			MxApp.prefs	= PreferenceManager.getDefaultSharedPreferences(MxApp.context);
		}

		if (MxApp.gson==null) {
			MxApp.gson	= new Gson();			
		}

		// Writes only work when the constants class has public, non-final static fields with these
		// names; otherwise they are silently ignored.
		MxApp.set("PACKAGE_NAME", cxt.getPackageName());
		MxApp.set("adFreeEnable", MxApp.prefs.getBoolean("adFreeEnable", false));

		try {
			PackageInfo pi = MxApp.context.getPackageManager().getPackageInfo(MxApp.getS("PACKAGE_NAME"),PackageManager.GET_META_DATA );
			set("versionCode", pi.versionCode);
			set("versionName", pi.versionName);			
		} catch (Exception ex) {
			;
		}
		
		// Clears every saved preference before the open counter below is bumped, so after a reset
		// the count restarts at 1.
		if (MxApp.getB("TEST_MODE_RESET")) {
			SharedPreferences.Editor edit = prefs.edit();			
			edit.clear();
			edit.commit();			
		}
		SharedPreferences.Editor edit = prefs.edit();
		// Incremented on each init: a stored 4 becomes 5, and a missing value becomes 1.
		edit.putInt("app_open_count", prefs.getInt("app_open_count",0) + 1);		
		edit.commit();
	}
	
	//
	// Set Activity 
	//
	public void setActivity(Activity a) {
		this.act = a;
	}
	
	//
	// Get default Shared Preferences
	//
	public static SharedPreferences getPref() {
		return MxApp.prefs;
	}
	
	public static Object get(String name) {
		Object o = null;
		try {
			// A field that is missing, not public or not static makes the lookup throw; the error
			// is swallowed and null is returned.
			o = ConstClass.getField(name).get(null);
		} catch (Exception ex) {
		}
		return o;
	}
	
	public static String getS(String name) {
		String s = null;
		try {
			// A field of another type fails the cast and also yields null.
			s = (String)ConstClass.getField(name).get(null);
		} catch (Exception ex) {
			;
		}
		return s;
	}

	public static Integer getI(String name) {
		Integer i = null;
		try {
			i = (Integer)ConstClass.getField(name).get(null);
		} catch (Exception ex) {
			;
		}
		return i;
	}	

	public static Boolean getB(String name) {
		Boolean b = null;
		try {
			b = (Boolean)ConstClass.getField(name).get(null);
		} catch (Exception ex) {
			;
		}
		return b;
	}	
	
	public static void set(String name, Object value) {
		try {
			// A missing or final field, or a value of the wrong type, throws, and the error is
			// swallowed, so the write is simply lost.
			ConstClass.getField(name).set(null, value);
		} catch (Exception ex) {
			;
		}		
	}

	public static String _l(int id) {
		// Needs the context set by init or fastinit.
		return MxApp.context.getString(id);
	}	
	
	public static String _l(int id, Object... args) {
		// The arguments fill the format placeholders of the string resource.
		return MxApp.context.getString(id, args);
	}	

	//
	// Tags
	//
	public Object getTag(String key) {
		if (this.mTag==null) {
			this.mTag = new HashMap <String, Object>();
		}
		Object o = null;
		try {
			o = this.mTag.get(key);
		} catch (Exception ex) {
		}
		return o;
	}
	
	public void setTag(String key, Object obj) {
		if (this.mTag==null) {
			this.mTag = new HashMap <String, Object>();
		}
		try {
			this.mTag.put(key, obj);
		} catch (Exception ex) {
		}
	}
	
	public String deviceInfo() {
		String s = "";
		try {
			// If the package-name constant is missing, this looks up the text "null", fails, and
			// falls back to the cached version fields.
			PackageInfo pi = MxApp.context.getPackageManager().getPackageInfo(""+ MxApp.get("PACKAGE_NAME"), 0);
			s += "App Ver: " + pi.versionCode + " / " + pi.versionName +"<br>";		
		} catch (Exception ex) {
			s += "App Ver: " + MxApp.getS("versionName") +" "+ MxApp.getI("versionCode") +"<br>";					
		}
		// Lines are separated by HTML line breaks because startEmail renders this text as HTML.
		s += "Device : " + Build.BRAND.toLowerCase() + " " + Build.MODEL.toLowerCase() +" "+ Build.FINGERPRINT  + "<br>"
				+"Android : "+ Build.VERSION.RELEASE.toLowerCase();
		return s;
	}
	
	// ------------------------------------------------------
	// Google Statistic
	// ------------------------------------------------------
	public void trackStart(Context context) {
		// Only the first successful call starts a session; later calls do nothing.
		if (tracker==null) {
			try {
				tracker = GoogleAnalyticsTracker.getInstance();
		        tracker.startNewSession(getS("ANALYTIC_CODE"), context); 
		        // Usage reporting defaults to on when the preference has never been saved.
		        if (prefs.getBoolean("usage_enable", true)) {
		        	try {
		        		 PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		        		 tracker.trackEvent("Version", packageInfo.versionCode+"", packageInfo.versionName, 1);
		        	} catch (Exception ex) {
		        		;
		        	}
			        tracker.trackEvent("Device", Build.BRAND.toLowerCase(), Build.MODEL.toLowerCase(), 1);
			        tracker.trackEvent("Model", Build.MODEL.toLowerCase(), Build.FINGERPRINT, 1);
			        tracker.trackEvent("Android", Build.VERSION.RELEASE.toLowerCase(), Build.FINGERPRINT, 1);
			        tracker.dispatch();
		        }
		        // The install view is tracked once; the flag returns only if preferences are
		        // cleared.
		        if (prefs.getBoolean("first_open", true)) {
		        	tracker.trackPageView("/install");
		        	prefs.edit().putBoolean("first_open", false).commit();
		        }
		        tracker.trackPageView("/app_start");
		        tracker.dispatch();
			} catch (Exception ex) {				
			}
		}
	}
	
	
	public void trackPageView(String page) {
		// With no preferences loaded, tracking proceeds as if enabled.
		if (prefs==null || prefs.getBoolean("usage_enable", true)) {
			if (tracker==null) {
				trackStart(context);
			}
			try {
				tracker.trackPageView(page);
				this.trackPageViewCount++;
				// Dispatches every sixth view: the count runs 1 to 6, and at 6 it resets to 0 and
				// sends.
				if (this.trackPageViewCount>5) {
					this.trackPageViewCount=0;
					tracker.dispatch();
				}
			} catch (Exception ex) {
			}
		}
	}
	
	public void trackDispatch() {
		if (tracker!=null) {
			try {
				tracker.dispatch();
			} catch (Exception ex) {
			}
		}
	}

	public void trackStop() {
		if (tracker!=null) {
			try {
				// Queued hits are sent before the session is stopped.
				tracker.dispatch();
				tracker.stopSession();
			} catch (Exception ex) {
			}
		}
	}
	
	
	// ------------------------------------------------------
	// Helper Function
	// ------------------------------------------------------
	public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) MxApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null network info means there is no active network, which counts as offline.
        return netInfo != null && netInfo.isConnectedOrConnecting();        
	}
	
	public static boolean packedInstalled(String packageName) {
		boolean packedInstalled = false;
		try {
	        final PackageManager pm = MxApp.context.getPackageManager();
	        ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
	        if ( ai != null ) {
	        	packedInstalled =  true;
	        }
		} catch (PackageManager.NameNotFoundException e) {

		}
    	return packedInstalled;
	}
	public void startActivity(Class<?> actClass, Bundle extra, Activity act) {
		Intent i = new Intent(act, actClass);
		// Extras are optional; a null bundle starts the activity with none.
		if (extra!=null) i.putExtras(extra);
 		act.startActivity(i);		
	}	
	
	public void startMarket(String id, Activity act) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id="+id));
		act.startActivity(i);
	}	

	public void startView(String url, Activity act) {
		// Null or empty URLs are ignored instead of starting an empty view intent.
		if (url==null || url.length()==0) return;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		act.startActivity(i);
	}
	
	public void startEmail(String subject, String email, String message, Activity act) {
		// With no message, the body is a blank template followed by the device details. The HTML
		// is then converted by Html.fromHtml below.
		String s = (message==null)?"Message : <br><br><br><br><br><br>----------------------<br><br> Info "+ this.deviceInfo():message;
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(s));
		
		act.startActivity(Intent.createChooser(emailIntent, "Email:"));
	}
	

	public String deviceAccount() {
		String name = "";
		AccountManager manager = AccountManager.get(this.context); 
		Account[] accounts = manager.getAccountsByType("com.google"); 
		// Uses the first Google account listed, or "noemail" when there is none.
		if (accounts.length!=0) {
			Account account = accounts[0]; 
			name = account.name; 
		} else { 
		    name = "noemail";
		}
		return name;
	} 
	
	public String deviceID() {
        final TelephonyManager TelephonyMgr = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE); 
        String m_szImei = TelephonyMgr.getDeviceId(); 
        String m_szAndroidID = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID); 
        // If either ID is null, Java string concatenation inserts the text "null" before the hash.
        String m_szLongID = m_szImei + m_szAndroidID;
        return MxUtil.md5(m_szLongID);		
	}
	
	public void webViewCacheClear() {
		try {			
			this.context.deleteDatabase("webview.db");
			this.context.deleteDatabase("webviewCache.db");

			// A temporary WebView clears the shared cache and is then destroyed; any failure is
			// swallowed.
			WebView webView = new WebView(this.context);
			webView.clearCache(true);
			webView.destroy();
		} catch (Exception ex) {
		}
	}
	
	// ------------------------------------------------------
	// Addition AdsView
	// ------------------------------------------------------	
	public void adsProcess(Activity root, int viewId) {
		try {
			// Fails with a cast error when the view is not a LinearLayout; that error is caught
			// and logged.
			LinearLayout l 	= (LinearLayout)root.findViewById(viewId);
			adsProcess(root, l);
		} catch (Exception ex) {
			Log.d("MxLog", "adsProcess layout fail ");
		}
	}
	
	public AdWhirlLayout adsInit(Activity root) {
		// Returns null in ad-free mode unless test mode is also on.
		if (MxApp.getB("adFreeEnable") && !MxApp.getB("TEST_MODE")) return null;
		if (adWhirlLayout == null) {
			adWhirlLayout = new AdWhirlLayout(root, getS("ADS_ADWHRIL_ID"));
				
		    final float density = context.getResources().getDisplayMetrics().density;
		    
		    int diWidth=320;
		    int diHeight=52;
		    
		    // Caps the banner at 320 by 52 dp in pixels; at density 1.5 this gives 480 by 78.
		    final int scaledWidth = (int) (diWidth * density);
		    final int scaledHeight = (int) (diHeight * density);
		    
		    adWhirlLayout.setMaxHeight(scaledHeight);
		    adWhirlLayout.setMaxWidth(scaledWidth);
		    // Bound to the activity of the first call; later calls reuse this layout and keep that
		    // activity.
		    adWhirlLayout.setAdWhirlInterface(new MxAdsInterface(adWhirlLayout,root));			
			
		} else {
			try {
				((LinearLayout)adWhirlLayout.getParent()).removeView(adWhirlLayout);
			} catch (Exception ex) {
				try {
					((ViewGroup)adWhirlLayout.getParent()).removeView(adWhirlLayout);
				} catch (Exception ex2) {
				}
			}
		}
		adWhirlLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adWhirlLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		adWhirlLayout.setVerticalGravity(Gravity.BOTTOM);		
		// The layout is resumed on every call, whether it is new or reused.
		adWhirlLayout.onResume();
		return adWhirlLayout;
	}
	
	public void adsProcess(Activity root, LinearLayout l) {
		if (MxApp.getB("adFreeEnable") && !MxApp.getB("TEST_MODE")) {
			// Drops the layout reference so adsVisible does nothing in ad-free mode.
			adWhirlLayout = null;
			return;
		}
		
		adsInit(root);
		if (adWhirlLayout!=null) {
			adWhirlLayout.setVisibility(View.VISIBLE);
			l.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
			l.setVerticalGravity(Gravity.BOTTOM);
			l.addView(adWhirlLayout);
			adWhirlLayout.invalidate();
			l.invalidate();			
		}		
	}
	
	public void adsVisible(Boolean show) {
		if (adWhirlLayout!=null) {
			// Hiding uses GONE so the banner frees its space, and the layout is paused until it is
			// shown again.
			adWhirlLayout.setVisibility((show)?View.VISIBLE:View.GONE);
			if (show) {
				adWhirlLayout.onResume();
			} else {
				adWhirlLayout.onPause();
			}
		}
	}
	
	public void adsInter(Activity root) {
		if (MxApp.getB("adFreeEnable") && !MxApp.getB("TEST_MODE")) {
			interAdView = null;
			return;
		}		
		if (interAdView == null) {
			// Created once per instance and reused on later calls.
			interAdView = new MMAdView(root,getS("ADS_MM_INTER_ID"), "MMFullScreenAdTransition", true,null);
			interAdView.setId(1897808289);
		}
		long timeNow  = new Date().getTime();
		// Requests at most once every 120000 ms (2 minutes). A call at 60 s after the last request
		// is skipped, and a call at 130 s requests again.
		if (timeNow-lastAdsShow> 120000) {
			interAdView.callForAd();
			lastAdsShow = timeNow;
		}				
	}	
	
}
