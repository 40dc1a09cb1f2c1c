package com.greystripe.sdk;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Greystripe SDK's banner view: a plain empty view with no network traffic.
 * refresh has no ad to give, so it tells the listeners NO_AD.
 */
public class GSMobileBannerAdView extends FrameLayout implements GSAd {
	private List<GSAdListener> mListeners = new ArrayList<GSAdListener>();

	public GSMobileBannerAdView(Context context, String appId) {
		super(context);
	}

	public void addListener(GSAdListener listener) {
		mListeners.add(listener);
	}

	public void refresh() {
		for (GSAdListener l : mListeners) {
			l.onFailedToFetchAd(this, GSAdErrorCode.NO_AD);
		}
	}
}
