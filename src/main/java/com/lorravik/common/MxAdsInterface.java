/*
 * Serves as the custom-event handler that an AdWhirl layout calls to fetch banners from Mobclix,
 * MoPub or Greystripe. Each ads method builds the network's view with the stored activity and
 * attaches a listener before loading. On success the listener resets the layout's rollover state,
 * posts the view into the layout through the layout's handler, and schedules the next rotation. On
 * failure it calls rollover so the layout moves to its next network. The layout and activity come
 * from the constructor and are shared by every method.
 */
package com.lorravik.common;

import android.app.Activity;

import com.adwhirl.AdWhirlLayout;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSMobileBannerAdView;
import com.mobclix.android.sdk.Mobclix;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.mopub.mobileads.MoPubView;

/**
 * The layout given here is the one each callback pushes views into, so it must be the layout this
 * interface is registered on.
 */
public class MxAdsInterface implements AdWhirlLayout.AdWhirlInterface {
	protected AdWhirlLayout adWhirlLayout = null;
	protected Activity activity	= null;
	
	public MxAdsInterface (AdWhirlLayout layout, Activity act) {
		this.activity 	 = act;
		this.adWhirlLayout = layout;				
	}
	
	/**
	 * Required by the AdWhirl interface; generic custom events do nothing here.
	 */
	public void adWhirlGeneric()
	{
	}
	
	public void test() {
		// Skips straight to the layout's next network without requesting any ad.
		this.adWhirlLayout.rollover();
	}
	
	public void test(String key) {
		// Same as the no-argument form; the key is not used.
		this.adWhirlLayout.rollover();
	}
	
	public void adsMobclix(String key) {
		Mobclix.onCreateWithApplicationId(activity, key);
		// The view is not added to any layout here; it only reaches the screen when the success
		// callback posts it.
		MobclixAdView mcAds = new MobclixMMABannerXLAdView(activity);		
		Mobclix.onCreateWithApplicationId(activity,key);
		mcAds.setRefreshTime(0);
        mcAds.addMobclixAdViewListener(new MobclixAdViewListener () {
        	@Override
            public void onSuccessfulLoad (MobclixAdView adView) {
        		adWhirlLayout.adWhirlManager.resetRollover();
	        	// Adding the view is posted to the layout's handler rather than done inline from
	        	// this callback.
	        	adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(
	                adWhirlLayout, adView));    
				adWhirlLayout.rotateThreadedDelayed();

				adView.pause();				
			}
			
			@Override
			public void onFailedLoad (MobclixAdView adView, int errorCode){
	            // Failed load, free up all references
	            adWhirlLayout.rollover();
	            adView.destroy(); 
	        }
			
			@Override
			public boolean onOpenAllocationLoad (MobclixAdView adview, int openId){
			    return false;
			}

			@Override
			public void onAdClick (MobclixAdView adview){
			    return;
			}
			
			@Override
			public void onCustomAdTouchThrough (MobclixAdView adview, String string){
			    return;
			}

			@Override
			public String keywords (){
			    return null;
			}

			@Override
			public String query (){
			    return null;
			}									
        });
	}
	
	public void adsMopub(final String key) {		
		MoPubView mAdView = new MoPubView(activity);
		mAdView.setAdUnitId(key);
		// Both listeners are set before loadAd below, so the first result is not missed.
		mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
                public void OnAdLoaded(MoPubView view) {
                	adWhirlLayout.adWhirlManager.resetRollover();
                	adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(
                		adWhirlLayout, view));    
					adWhirlLayout.rotateThreadedDelayed();                    
				}				
		});
		
		mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener () {
            public void OnAdFailed(MoPubView view) {
                adWhirlLayout.rollover();
                // The failed view is destroyed; only a loaded view is posted to the layout.
                view.destroy();               
            }		
		});
		
		mAdView.loadAd();
	}
	
	public void adsGreystripe(String key) {
		GSMobileBannerAdView mAdView = new GSMobileBannerAdView(activity,key); 
        mAdView.addListener(new GSAdListener() {

                @Override
                public void onFailedToFetchAd(GSAd adView, GSAdErrorCode errorCode) {
                	// Unlike the other two networks, the failed view is not destroyed here.
                	adWhirlLayout.rollover();
                }

                @Override
                public void onFetchedAd(GSAd adView) {  
                	adWhirlLayout.adWhirlManager.resetRollover();
                	adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(
                		adWhirlLayout, (GSMobileBannerAdView) adView));    
					adWhirlLayout.rotateThreadedDelayed();                    
                }

                @Override
                public void onAdDismissal(GSAd ad) {
                	return;
                }

                @Override
                public void onAdClickthrough(GSAd ad) {
                	return;
                }
        });
        // Starts the fetch only after the listener is attached.
        mAdView.refresh();	
	}
}
