package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's balance callback.
 */
public interface TapjoyNotifier {
	public void getUpdatePoints(String currencyName, int pointTotal);
	public void getUpdatePointsFailed(String error);
}
