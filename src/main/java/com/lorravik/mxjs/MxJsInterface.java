/*
 * Serves as the Java side of a bridge that MxWebView binds under the name android. Scripts queued
 * in scriptMap under random ids are handed out once through jsScript; results come back either
 * through jsReturn into returnMap, which MxWebView polls, or through jsCallback, which calls and
 * removes a callback registered in callbackMap. jsReady flips engineReady, which MxWebView's waits
 * check. The remaining bridge methods give the page asset reading, sleeping, HTTP get and post,
 * toasts and app constants, and a static registry maps names to classes whose static methods
 * pluginRun calls by reflection.
 */
package com.lorravik.mxjs;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class MxJsInterface {
	// plugin array
	protected static HashMap<String, Class<?>> plugin 			= new HashMap<String, Class<?>>();
	
	/**
	 * Set by jsReady; MxWebView's waitJsReady also forces it true after its timeout, and
	 * resetReady clears it.
	 */
	public Boolean							engineReady 		= false;
	// link to webview
	public MxWebView						webView				= null;
	// link to current context
	public Context							ctx					= null;
	// store script
	public SparseArray<String> 				scriptMap			= new SparseArray<String>();
	/**
	 * The two trigger flags are set true on every reply; MxWebView clears callbackTrigger before
	 * registering a callback.
	 */
	public Boolean						    returnTrigger 		= false;
	public SparseArray<JsonObject> 	      	returnMap			= new SparseArray<JsonObject>();
	public Boolean							callbackTrigger		= false;
	// store function
	public SparseArray<MxWebView.MxJsInCallBack>	callbackMap		= new SparseArray<MxWebView.MxJsInCallBack>();
	
	public MxJsInterface(Context ctx,MxWebView wv)
	{
		this.ctx				= ctx;
		this.webView			= wv;
	}
	// function called from JS
	@JavascriptInterface
	public void jsReady()
	{
		this.engineReady 	= true;
	}
	@JavascriptInterface
	public void jsLog(String message)
	{
		Log.d("MxLog",message);
	}
 	@JavascriptInterface
 	public String jsConstant()
 	{
 		JsonObject o =new JsonObject();
 		// Returned as a JSON string, since bridge methods hand text to the page.
 		o.addProperty("PACKAGE_NAME", MxApp.getS("PACKAGE_NAME"));
 		o.addProperty("VERSION_CODE", MxApp.getI("versionCode"));
 		o.addProperty("VERSION_NAME", MxApp.getS("versionName"));
 		o.addProperty("API_URL", MxApp.getS("API_URL"));
 		return o.toString();
 	}
	@JavascriptInterface
	public String jsScript(int id)
	{  
		String s ="";
		try		
		{
			// Scripts are one-shot: the entry is removed once read, and an unknown id yields null
			// from SparseArray.get.
			s = scriptMap.get(id);
			scriptMap.remove(id);
		}
		catch (Exception e){s="";};
		return s;
	}
	public int jsScriptAdd(String script)
	{
		int id;
		do
		{
		    // Ids fall in 0 to 999 and are redrawn until one is free in scriptMap.
		    id = (int) (Math.random() * 1000);
		}while(scriptMap.get(id)!=null);
		try
		{
			scriptMap.put(id, script);
		}
		catch ( Exception e )
		{
			// -1 reports that the script could not be stored.
			id=-1;
		};		
		return id;
	}
	@JavascriptInterface
	public void jsReturn(int id ,String obj)
	{
		Gson gs			= new Gson();
		try
		{
			// The reply must parse as a JSON object; anything else is stored as null under the id.
			JsonObject o = gs.fromJson(obj, JsonElement.class).getAsJsonObject();
			returnMap.put(id, o);
		}
		catch(Exception e)
		{
			returnMap.put(id, null);
		}	
		returnTrigger 	= true;
	}
	public int getReturnId()
	{
		 
		int return_id;
		do
		{
		     return_id = (int) (Math.random() * 1000);
		}while(returnMap.get(return_id)!=null);
		return return_id;
	}
	
	@JavascriptInterface
	public void jsCallback(int id ,String obj)
	{
		
		Gson gs			= new Gson();
		// A reply for an unregistered id only sets the trigger flag.
		MxWebView.MxJsInCallBack callback = callbackMap.get(id);
		if(callback!=null)
		 {
		    try			
		    {
		    	JsonObject o = gs.fromJson(obj, JsonElement.class).getAsJsonObject();	
		    	callback.callBack(o);
		    }
		    catch(Exception e)
		    {
		    	// A reply that is not a JSON object still reaches the callback, as null, so it is
		    	// always notified once.
		    	callback.callBack(null);
		    }
		    // Removal after the call is what lets MxWebView.waitJsCallback see the callback as
		    // done.
		    callbackMap.remove(id);
		}
		callbackTrigger = true;
	}
	public int getCallbackId()
	{
       int callBackId;
	   do
	   {
	      // Ids fall in 0 to 999, redrawn until free in callbackMap.
	      callBackId = (int) (Math.random()*1000);
	   }while(callbackMap.get(callBackId)!=null);
	   return callBackId;
	}

	// Calling Function
	@JavascriptInterface
	public String jsAssetOpen(String path)
	{
	   String ret ="";
	   try 
	   {
	       InputStream is = ctx.getAssets().open(path);

	       // available() is taken as the whole size and read once; the bytes are decoded with the
	       // platform default charset, and an IOException leaves "".
	       int size = is.available();

	       byte[] buffer = new byte[size];

	       is.read(buffer);

	       is.close();

	       ret = new String(buffer);
	      }
		  catch (IOException e) 
		  {
            e.printStackTrace();
	      }
	   return ret;

	}
	@JavascriptInterface
	public void jsSleep(long time)
	{
		try {
			// Blocks the thread that delivered the bridge call for the given milliseconds.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
    @JavascriptInterface
    public String jsHtmlGet(String url)
    {
    	return  MxUtil.HTTPGet(url);
    	
    }
    @JavascriptInterface
    public String jsHtmlGet2(String url)
    {
    	return  MxUtil.HTTPGet2(url);
    	
    }
    @JavascriptInterface
    public String jsHtmlGet(String url,String refer)
    {
    	return  MxUtil.HTTPGet(url,refer);
    	
    }
    @JavascriptInterface
    public String jsHtmlPost(String url,String post)
    {
    	// The body is parsed as a URL query under a placeholder base so Uri can decode each value.
    	Uri uri = Uri.parse("http://test.com/?"+post);
    	String key[]	= getQueryParameterNames(post);
    	// Keys and values alternate: "a=1&b=x%20y" gives ["a","1","b","x y"].
    	String arr[]	= new String[key.length*2];
    	for(int i=0;i<key.length;i++)
    	{
    		arr[2*i]	= key[i];
    		arr[2*i+1]	= uri.getQueryParameter(key[i]);
    	}
    	return  MxUtil.HTTPPost(url,arr);
    	
    }
	@JavascriptInterface
	public void jsToast(String message)
	{
		MxUtil.showToast(message,ctx);
	}
 	
 	// tool function
 	protected String[] getQueryParameterNames(String url)
 	{
 		try {
 		ArrayList<String> key=new ArrayList<String>();
 			 
 			// Only names are decoded here; "a=1&a=2" yields key a twice, and getQueryParameter
 			// returns the first value "1" for both.
 			String params[] = url.split("&");
 			for (String param : params) {
                 String name = URLDecoder.decode(param.split("=")[0], "UTF-8");
                 key.add(name);
             }
 			return key.toArray(new String[0]);
 		} catch (UnsupportedEncodingException ex) {
 		}
 		// Reached only if UTF-8 decoding is unsupported.
 		return null;
 		 
 	}
 	// plugin
 	static void pluginAdd(String mxclass,Class<?> cls)
 	{
 		// Registering a name again replaces the earlier class.
 		plugin.put(mxclass, cls);
 	}
 	JsonObject pluginRun(String mxclass,String mxfunc,JsonArray param)
 	{
 		JsonObject res = null;
 		try{ 
 	    	Class<?> cls = plugin.get(mxclass);
 	    	// The method must be static with one JsonArray parameter and return a JsonObject; an
 	    	// unknown name, a missing method or a failed call is logged and gives null.
 	    	Method mtd = cls.getMethod(mxfunc, JsonArray.class);		
 	    	res = (JsonObject) mtd.invoke(null, param);
 		 }
 		catch(Exception e)		 
 		{		
 			Log.d("MxJs" , "plugin "+ mxclass+" "+mxfunc +" "+ param.toString() +" "+ "ERROR : "+e.toString());
 		}
 		return res;
 	}
}
