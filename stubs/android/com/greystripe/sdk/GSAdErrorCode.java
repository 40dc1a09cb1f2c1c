package com.greystripe.sdk;

/**
 * Stand-in for the Greystripe SDK's fetch error codes.
 */
public enum GSAdErrorCode {
	NO_AD
}
