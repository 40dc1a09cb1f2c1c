package com.lorravik.mxjs;

import android.content.Context;
import android.webkit.WebViewClient;

//
// Default WebViewClient of MxWebView: pages load inside the view
//
public class MxWebViewClient extends WebViewClient {

	protected Context ctx;

	public MxWebViewClient(Context context) {
		ctx = context;
	}
}
