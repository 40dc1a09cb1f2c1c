/*
 * Base Application that owns the script engine. onCreate stores itself in app and builds one
 * MxWebView with its MxJsInterface, loading the engine page from assets. Other code reaches the
 * engine through app's js methods, which forward to that view. A subclass that needs values ready
 * before the engine starts sets them before calling super.onCreate, as MyApplication does.
 */
package com.lorravik.common.ui;

import android.app.Activity;
import android.app.Application;

import com.google.gson.JsonObject;
import com.lorravik.mxjs.MxJsInterface;
import com.lorravik.mxjs.MxWebView;

//
// Application holding the script engine (one MxWebView running the engine page)
//
public class BaseApplication extends Application {

	/**
	 * Set in onCreate and null before it.
	 */
	public static BaseApplication	app				= null;
	// last resumed activity (set by the activities themselves)
	public Activity					activityNow		= null;
	public MxWebView				wv				= null;
	public MxJsInterface			jsInterface		= null;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		jsInit();
	}

	public boolean isInstanceOf(Class<?> cls) {
		// Returns false when no activity has been recorded or cls is null.
		return activityNow != null && cls != null && cls.isInstance(activityNow);
	}

	//
	// Script engine
	//
	public void jsInit() {
		wv			= new MxWebView(this);
		jsInterface	= new MxJsInterface(this, wv);
		wv.init(jsInterface);
		wv.loadUrl("file:///android_asset/mxjs.html");
	}

	public void waitJsReady() {
		wv.waitJsReady();
	}

	public void jsRun(String jscript) {
		wv.jsRun(jscript);
	}

	public JsonObject jsRun(String jscript, boolean is_return) {
		return wv.jsRun(jscript, is_return);
	}

	public JsonObject jsRunWaitCallback(String jscript) {
		return wv.jsRunWaitCallback(jscript);
	}

	public void jsRunCallbackId(String jscript, MxWebView.MxJsInCallBack callback) {
		wv.jsRunCallbackId(jscript, callback);
	}
}
