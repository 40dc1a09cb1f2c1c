package com.greystripe.sdk;

/**
 * Stand-in for the Greystripe SDK's ad listener interface.
 */
public interface GSAdListener {
	public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode);
	public void onFetchedAd(GSAd ad);
	public void onAdDismissal(GSAd ad);
	public void onAdClickthrough(GSAd ad);
}
