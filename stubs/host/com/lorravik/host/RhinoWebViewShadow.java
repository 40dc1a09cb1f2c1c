/*
 * Host stand-in for the WebView's JavaScript engine (Chromium), which Robolectric lacks: a page from
 * file:///android_asset/ runs its <script src> and inline scripts in Rhino with the
 * addJavascriptInterface objects bound by name, and a "javascript:" url runs in that page's scope.
 * Scripts run synchronously on the calling thread, one at a time; errors are logged, not thrown.
 */
package com.lorravik.host;

import android.util.Log;
import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class RhinoWebViewShadow extends ShadowWebView {

	private static final String TAG = "RhinoWebView";
	private static final String ASSET = "file:///android_asset/";
	// Rhino scopes are not thread-safe and loaders call loadUrl from their own threads
	private static final Object LOCK = new Object();
	private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

	private final Map<String, Object> mInterfaces = new LinkedHashMap<String, Object>();
	private Scriptable mScope = null;
	private String mPage = null;

	@Override
	@Implementation
	protected void addJavascriptInterface(Object obj, String interfaceName) {
		synchronized (LOCK) {
			super.addJavascriptInterface(obj, interfaceName);
			mInterfaces.put(interfaceName, obj);
		}
	}

	// ShadowWebView.loadUrl(String) calls loadUrl(String, Map): both come here once
	@Override
	@Implementation
	protected void loadUrl(String url) {
		loadUrl(url, null);
	}

	@Override
	@Implementation
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		synchronized (LOCK) {
			super.loadUrl(url, additionalHttpHeaders);
			if (url == null) {
				return;
			}
			if (url.startsWith("javascript:")) {
				if (mScope == null) {
					logError("no page loaded for " + url, null);
					return;
				}
				eval(url.substring("javascript:".length()), "javascript:");
			} else if (url.startsWith(ASSET)) {
				loadPage(url.substring(ASSET.length()));
			}
		}
	}

	private void loadPage(String path) {
		String html;
		try {
			html = readAsset(path);
		} catch (IOException e) {
			logError("cannot read asset " + path, e);
			return;
		}
		Context cx = enter();
		try {
			mScope = cx.initStandardObjects();
			mPage = path;
			for (Map.Entry<String, Object> e : mInterfaces.entrySet()) {
				mScope.put(e.getKey(), mScope, Context.javaToJS(e.getValue(), mScope));
			}
		} finally {
			Context.exit();
		}
		String dir = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
		Matcher m = SCRIPT.matcher(html);
		while (m.find()) {
			Matcher src = SRC.matcher(m.group(1));
			if (src.find()) {
				String s = src.group(1);
				s = s.startsWith(ASSET) ? s.substring(ASSET.length()) : dir + s;
				try {
					eval(readAsset(s), s);
				} catch (IOException e) {
					logError("cannot read script " + s, e);
				}
			} else {
				eval(m.group(2), path);
			}
		}
	}

	private void eval(String script, String source) {
		Context cx = enter();
		try {
			cx.evaluateString(mScope, script, source, 1, null);
		} catch (Exception e) {
			logError("error in " + source + " (" + mPage + "): " + e, e);
		} finally {
			Context.exit();
		}
	}

	private static Context enter() {
		Context cx = Context.enter();
		// interpreted mode; Java Strings returned by the interfaces are JS strings
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		return cx;
	}

	private String readAsset(String path) throws IOException {
		InputStream is = realView.getContext().getAssets().open(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			is.close();
		}
	}

	private static void logError(String message, Throwable e) {
		Log.e(TAG, message, e);
		System.err.println(TAG + ": " + message);
	}
}
