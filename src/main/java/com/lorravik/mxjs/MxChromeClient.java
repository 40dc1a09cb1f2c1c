/*
 * Extends WebChromeClient and keeps the context it is built with in a protected field.
 */
package com.lorravik.mxjs;

import android.content.Context;
import android.webkit.WebChromeClient;

//
// Default WebChromeClient of MxWebView
//
public class MxChromeClient extends WebChromeClient {

	protected Context ctx;

	public MxChromeClient(Context context) {
		ctx = context;
	}
}
