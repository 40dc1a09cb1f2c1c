package com.galsatra.watchwhat.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.lorravik.mx2video.ui.BaseWebViewActivity;

public class WebViewActivity extends BaseWebViewActivity{
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		// for fast open
		baseVideoUrl = "file://";
		
		// enable hardware acceleration
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		// Hardware acceleration is requested on Honeycomb and up, before super.onCreate builds the
		// window's views.
		super.onCreate(savedInstanceState);
		
		// add plugin support
		WebSettings webSettings = wv.getSettings();

		// These settings are applied after super.onCreate, and wv is only used after that call.
		webSettings.setPluginsEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
	}

}
