package com.millennialmedia.android;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Hashtable;

/**
 * Stand-in for the Millennial Media SDK's ad view (used for interstitials). It sends no request
 * and shows nothing: callForAd only counts the requests, for tests to read.
 */
public class MMAdView extends FrameLayout {
	public static int callForAdCount = 0;

	public MMAdView(Activity context, String apid, String adType, boolean testMode, Hashtable<String, String> metaMap) {
		super(context);
	}

	public void callForAd() {
		callForAdCount++;
	}
}
