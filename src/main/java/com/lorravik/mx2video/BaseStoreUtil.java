package com.lorravik.mx2video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.util.Set;

/**
 * The gold store: gold is the offer wall's currency (Tapjoy), and the store's items are bought
 * with it. A bought item is unlocked by setting its constant and keeping it in the preferences.
 */
public class BaseStoreUtil {
	// Gold items: id, name shown, price in gold, the constant (and preference) it unlocks
	static final String[] ITEM_ID 		= {"downloader", "adfree"};
	static final String[] ITEM_NAME 	= {"Downloader", "Ad free"};
	static final int[] ITEM_PRICE 		= {100, 150};
	static final String[] ITEM_CONST 	= {"downloaderEnable", "adFreeEnable"};

	static final int GOLD_SHARE = 20;

	public String currencyName 	= "Gold";
	public int pointTotal 		= 0;

	protected Context mContext;
	// The resumed activity, for the store dialog (the preference screen does not set activityNow)
	protected Activity mActivity = null;

	public BaseStoreUtil(Context context) {
		mContext = context;
		TapjoyConnect.requestTapjoyConnect(context, MxApp.getS("TAPJOY_APP_ID"), MxApp.getS("TAPJOY_SECRET_KEY"));
		((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				mActivity = activity;
			}
			public void onActivityPaused(Activity activity) {
				if (mActivity == activity) mActivity = null;
			}
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		updateItem(false);
		updateGold(null);
	}

	protected TapjoyConnect tapjoy() {
		return TapjoyConnect.getTapjoyConnectInstance();
	}

	/**
	 * Lists the gold items with their prices; a click buys the item with gold.
	 */
	public void startStore() {
		final Activity act = (mActivity != null) ? mActivity : BaseApplication.app.activityNow;
		if (act == null) return;
		CharSequence[] items = new CharSequence[ITEM_ID.length];
		for (int i = 0; i < ITEM_ID.length; i++) {
			items[i] = ITEM_NAME[i] + " : " + ITEM_PRICE[i] + " " + currencyName
					+ (MxApp.getB(ITEM_CONST[i]) ? " (bought)" : "");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("Store - your " + currencyName + " : " + pointTotal);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				// an item is paid once
				if (MxApp.getB(ITEM_CONST[which])) {
					MxUtil.showToast(ITEM_NAME[which] + " : already bought", act);
					return;
				}
				tapjoy().purchaseVirtualGood(ITEM_ID[which], ITEM_PRICE[which], new TapjoySpendPointsNotifier() {
					@Override
					public void getSpendPointsResponse(String name, int total) {
						currencyName = name;
						pointTotal = total;
						updateItem(true);
						MxUtil.showToast(ITEM_NAME[which] + " bought. Your " + name + " : " + total, act);
					}
					@Override
					public void getSpendPointsResponseFailed(String error) {
						MxUtil.showToast(error, act);
					}
				});
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	public void startOfferWall() {
		tapjoy().showOffers();
	}

	public String getAccount() {
		try {
			return MxApp.f.deviceAccount();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Unlocks the items bought: from the store when fromStore, else from the preferences only.
	 * Only unlocks; an item already unlocked stays so.
	 */
	public void updateItem(boolean fromStore) {
		Set<String> bought = fromStore ? tapjoy().getPurchasedItems() : null;
		for (int i = 0; i < ITEM_ID.length; i++) {
			if ((bought != null && bought.contains(ITEM_ID[i])) || MxApp.prefs.getBoolean(ITEM_CONST[i], false)) {
				MxApp.set(ITEM_CONST[i], true);
				MxApp.prefs.edit().putBoolean(ITEM_CONST[i], true).commit();
			}
		}
	}

	/**
	 * Reads the gold balance into currencyName and pointTotal, then tells notifier (may be null).
	 */
	public void updateGold(final TapjoyNotifier notifier) {
		tapjoy().getTapPoints(new TapjoyNotifier() {
			@Override
			public void getUpdatePoints(String name, int total) {
				currencyName = name;
				pointTotal = total;
				if (notifier != null) notifier.getUpdatePoints(name, total);
			}
			@Override
			public void getUpdatePointsFailed(String error) {
				if (notifier != null) notifier.getUpdatePointsFailed(error);
			}
		});
	}

	/**
	 * Gold for the user's actions: "share" gives GOLD_SHARE gold, once.
	 */
	public void userAction(String action, String param) {
		if (action.equals("share")) {
			final String key = "store_gold_share";
			if (MxApp.prefs.getBoolean(key, false)) return;
			tapjoy().awardTapPoints(GOLD_SHARE, new TapjoyAwardPointsNotifier() {
				@Override
				public void getAwardPointsResponse(String name, int total) {
					currencyName = name;
					pointTotal = total;
					MxApp.prefs.edit().putBoolean(key, true).commit();
					MxUtil.showToast("You got " + GOLD_SHARE + " " + name + " for sharing.", mContext);
				}
				@Override
				public void getAwardPointsResponseFailed(String error) {
				}
			});
		}
	}
}
