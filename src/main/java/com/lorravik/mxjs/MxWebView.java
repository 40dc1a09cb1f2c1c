/*
 * Configures a WebView for script-driven pages and binds an MxJsInterface, then runs JS in three
 * ways: fire-and-forget through loadJs, blocking calls that poll the interface's returnMap, and
 * asynchronous callbacks stored in its callbackMap. An init overload must run before any run
 * method, since they dereference jsInterface. Every script goes through loadJs, which first waits
 * for the page to signal readiness. Waiting methods sleep the calling thread, up to 20 s for
 * readiness and 30 s for a return, and jsRunBreak can cut a return or callback wait short.
 */
package com.lorravik.mxjs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CacheManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Date;

public class MxWebView extends WebView {
    
    //local variables
	private Context ctx;
	private MxJsInterface jsInterface;
	/**
	 * volatile so that jsRunBreak called from another thread is seen by a waiting loop.
	 */
	protected volatile boolean mJsRunBreak=false;
	
	//constructor
	public MxWebView(Context context) {
		super(context);
		ctx = context;
	}

	//initialize with default clients
	public void init(MxJsInterface JsInterface) {
		
		init(JsInterface,null,null);
	}
	
	//initialize webview settings, clients and JS interface
	@SuppressLint("SetJavaScriptEnabled")
	public void init(MxJsInterface JsInterface,WebViewClient client,WebChromeClient chrome) {
	    
        //enable better acceleration feature
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The cast fails when the context is not an Activity; that failure is ignored.
            try{
                ((Activity) ctx).getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
            catch (Exception e){};
        }
        //disable cache
        try {
            // CacheManager.setCacheDisabled is reached by reflection; any failure, including its
            // absence, is only logged.
            Method m = CacheManager.class.getDeclaredMethod("setCacheDisabled", boolean.class);
            m.setAccessible(true);
            m.invoke(null, true);
        } catch (Throwable e) {
            Log.i("myapp", "Reflection failed", e);
        }
        //configure webview settings
        final WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        String ua = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_4) AppleWebKit/536.11 (KHTML, like Gecko) Chrome/20.0.1132.47 Safari/536.11";
        // Every request carries this fixed user-agent string instead of the WebView default.
        settings.setUserAgentString(ua);
        settings.setDatabaseEnabled(true);
        // Page databases are kept in the app-private directory named database.
        String databasePath = ctx.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(databasePath);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        this.setVerticalScrollBarEnabled(false);
        this.requestFocusFromTouch();
        settings.setPluginsEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setNavDump(true);
        // Null clients are replaced with the package's own MxWebViewClient and MxChromeClient.
        WebViewClient c = (client==null)?new MxWebViewClient(ctx):client;
        this.setWebChromeClient((chrome==null)?new MxChromeClient(ctx):chrome);
        this.setWebViewClient(c);
        jsInterface = JsInterface;
        // Below API 17 a page could reach any Java method through the bridge, so it is bound only
        // where just the @JavascriptInterface methods are exposed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.addJavascriptInterface(JsInterface, "android");
    }
	
	public void loadJs(String jscript)
    {
        // Scripts are held back until readiness, but waitJsReady gives up after 20 s, so a script
        // may still run before the page is ready.
        if(!jsInterface.engineReady )
            waitJsReady();
        Log.d("MxLog",jscript);
        try {
            loadUrl("javascript:" + jscript);
        }
        catch (Exception e){
            // A failed load is retried once; a second exception propagates.
            loadUrl("javascript:" + jscript);
        }
    }
    public void jsRun(String jscript)
    {
        loadJs(jscript);
    }
	public JsonObject jsRun(String jscript,Boolean is_return)
	{
		JsonObject res=null;
		if(is_return)
		{
			int return_id = jsInterface.getReturnId();
			// The script is queued in the interface and only its id is passed with the return id
			// to mxjs.ret, so it can be fetched through jsScript instead of being put in the URL.
			loadJs("mxjs.ret("+return_id+","+jsInterface.jsScriptAdd(jscript)+")");
			// On timeout or break the result stays null and any late reply remains in returnMap.
			if(waitJsReturn(return_id))
		    {
				res		= jsInterface.returnMap.get(return_id);
		        jsInterface.returnMap.remove(return_id);
		    }
			
		}
		else
		    {
			    loadJs(jscript);
		    }
		return res;
		
	}
	
	public void jsRun(String jscript,MxWebView.MxJsInCallBack callback  )
	{
		
		int callbackId;
		callbackId = jsInterface.getCallbackId();
	    // The trigger is cleared before registering so that it reflects only replies arriving
	    // after this call.
	    jsInterface.callbackTrigger = false;
		jsInterface.callbackMap.put(callbackId,callback);	
	    // Returns at once; the callback runs later from jsCallback on the bridge thread.
	    loadJs("mxjs.callback("+callbackId+","+jsInterface.jsScriptAdd(jscript)+")");	
		
	}
	
	
 	public void jsRunCallbackId(String jscript,MxWebView.MxJsInCallBack callback)
 	{
 		
 		int callbackId;
        callbackId = jsInterface.getCallbackId();
        jsInterface.callbackTrigger = false;
        jsInterface.callbackMap.put(callbackId,callback);   
        // The script is injected directly after defining callback_id, for example id 42 gives
        // "callback_id = 42;api_x(callback_id);", and it must pass that id to jsCallback.
        loadJs("callback_id = "+callbackId+";"+jscript+";");
 			
 	}
 	
 	
   public int jsCallBackAdd(MxWebView.MxJsInCallBack callback  )
    {
        int callbackId;
        callbackId = jsInterface.getCallbackId();
        jsInterface.callbackTrigger = false;
        jsInterface.callbackMap.put(callbackId,callback);   
        // Only registers; the caller embeds the returned id in its own script.
        return callbackId;
    }


 	public JsonObject jsRunWaitCallback(String jscript)
	{
		JsonObject res=null;
		int return_id = jsInterface.getReturnId();
		// The script must report through jsReturn using the return_id global defined in front of
		// it.
		loadJs("return_id = "+return_id+";"+jscript+";");
		if(!waitJsReturn(return_id)) 
		{
			res=null;
	    }
		else
		{
			res		= jsInterface.returnMap.get(return_id);
	        jsInterface.returnMap.remove(return_id);
		}
		 
        return res;
		
	}
	
	public void jqmChangePage(String s)
	{
		// The page name is placed inside single quotes in the call.
		loadJs("$.mobile.changePage('"+s+"');");
	}
	public void waitJsReady()
	{
		Date d= new Date();
		Long t=d.getTime();
		// Polls every 10 ms; after 20 s it forces engineReady true so later calls no longer wait,
		// and an interrupt ends the wait early.
		while((jsInterface==null) ||(!jsInterface.engineReady))
		{
          try{
        	  Thread.sleep(10);
        	  if((new Date().getTime()-t)>20*1000)
              {
            	  Log.e("MxLog" , "JsReady wait timeout");
            	  jsInterface.engineReady = true;
            	  break;
              }
          }
          catch (Exception e){ break; }
		}
	}
	public void jsRunBreak()
	{
		mJsRunBreak=true;
	}
	public Boolean waitJsReturn(int id)
	{
		Date d= new Date();
		Long t=d.getTime();
		// The flag is cleared on entry, so a jsRunBreak issued before a wait starts has no effect
		// on it.
		mJsRunBreak=false;
		// Polls every 20 ms for up to 30 s; an interrupt leaves the loop and the method then
		// returns true even when no value arrived.
		while(jsInterface.returnMap.get(id)==null)
		{
          try{
        	  Thread.sleep(20);
        	  if(mJsRunBreak||(new Date().getTime()-t)>30*1000)
              {
            	  Log.e("MxLog" , "JsReturn wait timeout");
            	  return false;
              }
          }
          catch (Exception e){ break; }
		}
		return true;
	}
   public Boolean waitJsCallback(int id)
    {
        Date d= new Date();
        Long t=d.getTime();
        mJsRunBreak=false;
        // Done once jsCallback has run and removed the callback.
        while(jsInterface.callbackMap.get(id)!=null)
        {
          try{
              Thread.sleep(20);
              if( mJsRunBreak||((new Date().getTime()-t)>30*1000))
              {
                  Log.e("MxLog" , "JsCallback wait timeout");
                  return false;
              }
          }
          catch (Exception e){ break; }
        }
        return true;
    }
	
	public interface MxJsInCallBack
	{
		/**
		 * in is null when the reply did not parse as a JSON object.
		 */
		public void callBack(JsonObject in);
	}
	
	public void resetReady()
	{
		// After this, every loadJs waits again until the page calls jsReady or the wait times out.
		jsInterface.engineReady=false;
	}
	
	
}
