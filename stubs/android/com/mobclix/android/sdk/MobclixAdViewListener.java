/*
 * Load-result and click callbacks, plus keywords and query strings.
 */
package com.mobclix.android.sdk;

/**
 * Stand-in for the Mobclix SDK's banner listener interface.
 */
public interface MobclixAdViewListener {
	public void onSuccessfulLoad(MobclixAdView adView);
	public void onFailedLoad(MobclixAdView adView, int errorCode);
	public boolean onOpenAllocationLoad(MobclixAdView adView, int openId);
	public void onAdClick(MobclixAdView adView);
	public void onCustomAdTouchThrough(MobclixAdView adView, String string);
	public String keywords();
	public String query();
}
