package com.adwhirl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for the AdWhirl SDK's banner layout. It fetches no configuration and runs no ad
 * network: it stays a plain empty view, sends nothing and shows nothing paid. A custom event
 * (MxAdsInterface) can still place a view in it through ViewAdRunnable.
 */
public class AdWhirlLayout extends RelativeLayout {
	public interface AdWhirlInterface {
		public void adWhirlGeneric();
	}

	/**
	 * Shows nextView as the layout's only child; posted to the layout's handler.
	 */
	public static class ViewAdRunnable implements Runnable {
		private AdWhirlLayout mLayout;
		private ViewGroup mView;

		public ViewAdRunnable(AdWhirlLayout layout, ViewGroup nextView) {
			mLayout = layout;
			mView = nextView;
		}

		@Override
		public void run() {
			mLayout.removeAllViews();
			mLayout.addView(mView);
		}
	}

	public final Handler handler = new Handler(Looper.getMainLooper());
	public final AdWhirlManager adWhirlManager = new AdWhirlManager();
	private AdWhirlInterface mInterface;
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
	}

	public void setMaxWidth(int width) {
		mMaxWidth = width;
	}

	public void setMaxHeight(int height) {
		mMaxHeight = height;
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		mInterface = i;
	}

	// No network is configured, so there is nothing to roll over or rotate to.
	public void rollover() {
	}

	public void rotateThreadedDelayed() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMaxWidth > 0 && MeasureSpec.getSize(widthMeasureSpec) > mMaxWidth) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.AT_MOST);
		}
		if (mMaxHeight > 0 && MeasureSpec.getSize(heightMeasureSpec) > mMaxHeight) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
