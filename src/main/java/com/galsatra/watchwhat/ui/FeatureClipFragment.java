/*
 * Shows the front-page featured series in image slots, driven by its own BaseListLoader. init
 * fixes the arguments: a frontpage script call whose #type# placeholder is filled from "params".
 * The type defaults to "all" unless the caller passes "paramType". The loader runs
 * loadInBackgroundFetchData, which builds the script string and runs it through the application's
 * script runtime. loadInBackgroundInsertData then turns the "series" array into ListEntry items.
 * processFeature binds each entry to a slot, and a tap opens that series' info screen.
 */
package com.galsatra.watchwhat.ui;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseFeatureClipFragment;
import com.lorravik.mx2video.ui.BaseListLoader;
import com.galsatra.watchwhat.WWApp;

import java.util.ArrayList;
import java.util.List;

public class FeatureClipFragment extends BaseFeatureClipFragment implements BaseListLoader.BaseListInterface {

    /**
     * This holds the configured arguments. loadInBackgroundFetchData reads the script and
     * placeholders from here rather than from the bundle the loader passes in.
     */
    Bundle mBundle;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs after super so the activity exists before the loader is started.
        init();
    }

    @Override
    public void init() {
        setHasOptionsMenu(true);
        // Caller arguments are reused and extended in place. Without any, a fresh Bundle is used.
        mBundle = getArguments();
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        mBundle.putString("jsRun", "api_frontpage('#type#',return_id)");
        mBundle.putBoolean("jsRunWaitCallback", true);
        mBundle.putBoolean("enableParam", true);
        Bundle params = new Bundle();
        // For example, MainActivity's "This week" tab passes "week", which gives
        // "api_frontpage('week',return_id)". With no paramType, the call becomes
        // "api_frontpage('all',return_id)".
        if (mBundle.getString("paramType") == null){
            params.putString("type", "all");
        }else{
            params.putString("type", mBundle.getString("paramType"));
        }
        mBundle.putBundle("params", params);
        // The fragment itself is the loader callback, so onCreateLoader below supplies the loader.
        getLoaderManager().initLoader(0, mBundle, this);
    }

    
    @Override
    public Loader<List<ListEntry>> onCreateLoader(int id, Bundle args) {
        // An existing loader is reused and only marked configChanged, so a recreate does not build
        // a second loader.
        if (mLoader != null){
            mLoader.configChanged = true;
        }else{
            mLoader = new BaseListLoader(getActivity(), this, args);
        }
        return mLoader;
    }
    
    
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
    } 
    
    @Override
    public void processFeature(RelativeLayout r,final ListEntry l, int imgid , int txtid, int id) {
        ImageView i = (ImageView) r.findViewById(imgid);
        TextView t = (TextView) r.findViewById(txtid);
        // A null entry empties the slot: the image is reset, the title is hidden and the click
        // handler is removed.
        if (l == null){
            // Clearing the listener also stops a stale entry from being opened by a tap on an
            // empty slot.
            i.setImageDrawable(null);
            i.setOnClickListener(null);
            t.setVisibility(View.INVISIBLE);
        }else{
            t.setVisibility(View.VISIBLE);
            t.setText(l.getS("title"));
            VDOApp.f.loadImageUrl(i,l.getS("image"));
            // The entry is stored as the view's tag so onClick can read it back.
            i.setTag(l);
            i.setOnClickListener(this);
            i.setOnCreateContextMenuListener(this);
            registerForContextMenu(i);
        }
        
    }
    
    @Override
    public void onClick(View v) {
        ListEntry entry = (ListEntry)v.getTag();
        // The tapped entry's "stub" identifies the series to open.
        WWApp.f.startSerieInfo(entry.getS("stub"), getActivity());
    }

    @Override
    public JsonElement loadInBackgroundFetchData(List<ListEntry> mEntry, Bundle bundle) {
        JsonElement data = null;
        String param;
        JsonObject result;
        try{
            param = mBundle.getString("jsRun");
        }catch (Exception e){
            Log.e("MxLog", "loadInBackground - Can't find 'jsRun' in bundle");
            return data;
        }

        // Only when "enablePage" is true is #page# replaced, using the bundle's "page" value,
        // which defaults to 1.
        if (mBundle.getBoolean("enablePage")){
            param = param.replace("#page#", bundle.getInt("page",1)+"");
        };
        
        /* substitute each #name# placeholder with its value from "params" */
        if (mBundle.getBoolean("enableParam")){
            Bundle b = mBundle.getBundle("params");
            // Each key in "params" replaces its "#key#" placeholder, so {type: "week"} turns
            // '#type#' into 'week'.
            for (String s : b.keySet()){
               param = param.replace("#" + s + "#", b.getString(s));
            }
        }
        // The call blocks until the script runtime is ready, so the script is not run too early.
        BaseApplication.app.waitJsReady();
        // init always sets jsRunWaitCallback to true, so this branch waits for the script's
        // callback result.
        if (mBundle.getBoolean("jsRunWaitCallback")){
            result = BaseApplication.app.jsRunWaitCallback(param);
        }else{
           result = BaseApplication.app.jsRun(param,true); 
        }
        
        Log.d("MxLog", "loadInBackground - run " + param);
        try{
            // If the result is null the exception is caught, and data stays null with no failure
            // passed on.
            data = result.get("data");
        }catch(Exception e){
            Log.d("MxLog", "loadInBackground - no return data ");
        }
        return data;
    }

    @Override
    public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry,            Bundle bundle, JsonElement data) {
        List<ListEntry> list;
        
        // A null result gives an empty list rather than null, so the slots are simply left empty.
        if (data == null){
            list = new ArrayList<ListEntry>();
        }else{
            try{
                // The payload must be an object with a "series" array. Any other shape, or a
                // failure while parsing an element, yields an empty list.
                JsonArray arr = data.getAsJsonObject().get("series").getAsJsonArray();
                list = new ArrayList<ListEntry>(arr.size());
                
                for(int i=0; i< arr.size(); i++ ){
                    ListEntry e = new ListEntry(arr.get(i).getAsJsonObject());
                    list.add(e);
                }
            }catch(Exception e){
                /* parse json error or return null */
                list = new ArrayList<ListEntry>();
            }
        }
     
        return list;
    }

    /**
     * Nothing is drawn here; the featured slots are filled through processFeature.
     */
    @Override
    public void getView(ListEntry item, View view, int position) {
        
    }


    
    
    
}
