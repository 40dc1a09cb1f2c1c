package com.lorravik.host;

import com.androidquery.service.MarketService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the Play market's version check that AQuery's MarketService asks a public
 * server for: there is no market and no outside network here, so the check finds no update and
 * sends nothing.
 */
@Implements(MarketService.class)
public class MarketServiceShadow {

	@Implementation
	protected void checkVersion() {
	}
}
