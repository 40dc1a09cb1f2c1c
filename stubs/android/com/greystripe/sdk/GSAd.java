package com.greystripe.sdk;

/**
 * Stand-in for the Greystripe SDK's ad interface (what its listener is told about).
 */
public interface GSAd {
}
