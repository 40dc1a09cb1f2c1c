package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the MoPub SDK's banner view: a plain empty view with no network traffic. loadAd
 * has no ad to give, so it reports a failed load (no fill) to the failure listener.
 */
public class MoPubView extends FrameLayout {
	public interface OnAdLoadedListener {
		public void OnAdLoaded(MoPubView view);
	}

	public interface OnAdFailedListener {
		public void OnAdFailed(MoPubView view);
	}

	private OnAdFailedListener mOnAdFailedListener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
		mOnAdFailedListener = listener;
	}

	public void loadAd() {
		if (mOnAdFailedListener != null) mOnAdFailedListener.OnAdFailed(this);
	}

	public void destroy() {
		mOnAdFailedListener = null;
	}
}
