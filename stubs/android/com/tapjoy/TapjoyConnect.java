package com.tapjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Tapjoy SDK (offer wall and its virtual currency, "Gold"). It talks to no
 * server and answers unpaid: the balance starts at 0, nothing is bought and the offer wall has
 * no offers. Points and items change only through the app's own award/spend/purchase calls or a
 * test's own call to the *ForTest hooks.
 */
public class TapjoyConnect {
	private static final String CURRENCY_NAME = "Gold";

	private static TapjoyConnect sInstance = null;
	private static int sPoints = 0;
	private static Set<String> sPurchased = new HashSet<String>();

	private Context mContext;

	private TapjoyConnect(Context context) {
		mContext = context;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		sInstance = new TapjoyConnect(context);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	/**
	 * Says that the offer wall is a stand-in with no offers: a dialog over the Activity given to
	 * requestTapjoyConnect, or a Toast for any other Context.
	 */
	public void showOffers() {
		final String msg = "The offer wall is a stand-in: there are no offers.";
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mContext instanceof Activity) {
					new AlertDialog.Builder(mContext).setTitle("Offers").setMessage(msg)
						.setPositiveButton(android.R.string.ok, null).show();
				} else {
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints(CURRENCY_NAME, getPoints());
	}

	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier notifier) {
		int total;
		synchronized (TapjoyConnect.class) {
			total = sPoints += amount;
		}
		notifier.getAwardPointsResponse(CURRENCY_NAME, total);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		spend(amount, null, notifier);
	}

	/**
	 * Spends price points, then records itemId as bought.
	 */
	public void purchaseVirtualGood(String itemId, int price, TapjoySpendPointsNotifier notifier) {
		spend(price, itemId, notifier);
	}

	public Set<String> getPurchasedItems() {
		synchronized (TapjoyConnect.class) {
			return new HashSet<String>(sPurchased);
		}
	}

	private void spend(int amount, String itemId, TapjoySpendPointsNotifier notifier) {
		int total;
		synchronized (TapjoyConnect.class) {
			if (amount > sPoints) {
				total = -1;
			} else {
				total = sPoints -= amount;
				if (itemId != null) sPurchased.add(itemId);
			}
		}
		if (total < 0) notifier.getSpendPointsResponseFailed("Balance too low: " + getPoints() + " " + CURRENCY_NAME);
		else notifier.getSpendPointsResponse(CURRENCY_NAME, total);
	}

	private static synchronized int getPoints() {
		return sPoints;
	}

	// Test hooks: called only by tests.
	public static synchronized void setTapPointsForTest(int points) {
		sPoints = points;
	}

	public static synchronized void setPurchasedForTest(String itemId) {
		sPurchased.add(itemId);
	}

	public static synchronized void resetForTest() {
		sPoints = 0;
		sPurchased.clear();
	}
}
