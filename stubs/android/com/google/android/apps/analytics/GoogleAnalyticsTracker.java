package com.google.android.apps.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Google Analytics for Android SDK tracker. It sends nothing: page views are
 * kept in pageViews (for tests to read), events and dispatches are dropped.
 */
public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker sInstance;

	public final List<String> pageViews = new CopyOnWriteArrayList<String>();
	public String accountId = null;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) sInstance = new GoogleAnalyticsTracker();
		return sInstance;
	}

	public void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
		pageViews.add(page);
	}

	public void dispatch() {
	}

	public void stopSession() {
		accountId = null;
	}
}
