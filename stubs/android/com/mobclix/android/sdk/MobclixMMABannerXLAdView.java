package com.mobclix.android.sdk;

import android.content.Context;

/**
 * Stand-in for the Mobclix SDK's 320x50 banner view; see MobclixAdView.
 */
public class MobclixMMABannerXLAdView extends MobclixAdView {
	public MobclixMMABannerXLAdView(Context context) {
		super(context);
	}
}
