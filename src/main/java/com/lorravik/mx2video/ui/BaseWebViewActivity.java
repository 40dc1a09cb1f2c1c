package com.lorravik.mx2video.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the raw html it is started with (extra "content"), loaded against baseVideoUrl.
 */
public class BaseWebViewActivity extends Activity {
	/**
	 * The base url the content's relative links resolve against; set before super.onCreate.
	 */
	protected String baseVideoUrl = null;
	protected WebView wv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		setContentView(wv);

		String content = getIntent().getStringExtra("content");
		wv.loadDataWithBaseURL(baseVideoUrl, (content == null) ? "" : content, "text/html", "utf-8", null);
	}
}
