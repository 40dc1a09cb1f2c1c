package com.mobclix.android.sdk;

import android.app.Activity;

/**
 * Stand-in for the Mobclix SDK's session entry point. Nothing is registered or sent.
 */
public class Mobclix {
	public static void onCreateWithApplicationId(Activity activity, String applicationId) {
	}
}
