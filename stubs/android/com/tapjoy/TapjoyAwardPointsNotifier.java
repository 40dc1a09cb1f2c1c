package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's award callback.
 */
public interface TapjoyAwardPointsNotifier {
	public void getAwardPointsResponse(String currencyName, int pointTotal);
	public void getAwardPointsResponseFailed(String error);
}
