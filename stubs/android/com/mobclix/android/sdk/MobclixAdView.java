package com.mobclix.android.sdk;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Mobclix SDK's banner view: a plain empty view that requests no ad, so its
 * listener is never called.
 */
public class MobclixAdView extends FrameLayout {
	protected MobclixAdViewListener mListener;

	public MobclixAdView(Context context) {
		super(context);
	}

	public void setRefreshTime(long time) {
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		mListener = listener;
	}

	public void pause() {
	}

	public void destroy() {
		mListener = null;
	}
}
