package com.adwhirl;

/**
 * Stand-in for the AdWhirl SDK's AdWhirlManager (the rotation state of one AdWhirlLayout). The
 * stand-in has no ad networks configured, so there is no rollover order to reset.
 */
public class AdWhirlManager {
	public void resetRollover() {
	}
}
