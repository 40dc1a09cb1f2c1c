/*
 * Hosts a list fragment that shows either a chapter search or a category's series. Arguments come
 * from the intent extras or from forceSearch, and generateArgument turns them into the fragment's
 * loader configuration. The resulting Bundle names a script call with #keyword#, #page# and #sort#
 * placeholders, plus the JSON array field that holds the entries. That Bundle is given to the
 * fragment.
 */
package com.galsatra.watchwhat.ui;

import android.os.Bundle;

import com.lorravik.mx2video.ui.BaseListActivity;

public class AllListActivity extends BaseListActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields must be set before super.onCreate, because the base activity reads them
        // while it builds the fragment.
        mFragmentClass = com.galsatra.watchwhat.ui.AllListFragment.class;
        enableSort = false;
        enablePage = false;
        super.onCreate(savedInstanceState);
    }
    

    /* 
     * Builds the fragment arguments for a chapter search or a category list,
     * returns null (and finishes) for an unknown function
     */
    @Override
    protected Bundle generateArgument(Bundle extra){
        // These defaults are replaced in both accepted branches, so they only stand when the
        // method finishes and returns null.
        String jsRunArrayField = "chapters";
        int id = 4;  
        String type = "chapter";
        String subtype = "list";
        // This local only sets the "enablePage" argument for the fragment; it does not change the
        // activity's enablePage field set in onCreate.
        boolean enablePage = false;
        Bundle args = new Bundle();
        String param = null;
        
        /* grab param from Bundle : keyword, function */
        if (extra != null){
            mTitle = extra.getString("header");
            mFunction = extra.getString("function");
            // Single quotes are stripped because the keyword is placed between quotes in the
            // script call, so "it's" becomes "its".
            mKeyword = extra.getString("keyword").replace("'", "");
            mSort = extra.getString("sort");
        }
        /* Setup default value */
        if (mSort == null || mSort.length() == 0){
            mSort = "date";
        }else{
            mSort = mSort.replace("'", "");
        }
        
        /* Function switch  */
        if (mFunction.equals("search") ){ mFunction = "chapter_search"; }
        if (mFunction.equals("chapter_search")){
            /* Create search params */   
            param = "api_search_chapter('#keyword#',#page#,'#sort#',return_id)";
            type = "chapter";
            subtype = "search";
            jsRunArrayField = "chapters";
            enablePage = true;
        }else if (mFunction.equals("category_list")){
            param = "api_category_list('#keyword#',return_id)";
            type = "serie";
            subtype = "list";
            jsRunArrayField = "series";
            enablePage = false;
        }else{
            // An unknown function closes the activity, and the caller receives null instead of
            // arguments.
            finish();
            return null;
        }
        
        /* Create "Fragment Argument" */
        args.putBoolean("enableParam", true);
        Bundle bundleParams = new Bundle();
        bundleParams.putString("keyword", mKeyword);
        bundleParams.putString("sort", mSort);
        args.putBundle("params", bundleParams);
        args.putString("jsRun", param);
        args.putBoolean("jsRunWaitCallback", true);
        // The id is always 4, whichever branch is taken.
        args.putInt("id", id);
        args.putString("type", type);
        // "page" holds the function name, not a page number.
        args.putString("page", mFunction);
        args.putString("keyword", mKeyword);
        
        /* set jsRunArrayField = the jsrun's array that contain the entries */
        
        args.putString("subtype", subtype);
        args.putString("jsRunArrayField", jsRunArrayField);
        args.putBoolean("enablePage", enablePage);

        
        return args;
        
    }

    @Override
    public void forceSearch(String query) {
        // forceSearch always runs a chapter search, whatever function the activity was opened
        // with.
        mFunction = "chapter_search";
        mKeyword = query.replace("'", "");
        mTitle = "Search : " + query;
        getSupportActionBar().setTitle(mTitle);
        // With a null extra, generateArgument keeps the fields set just above and the stored sort,
        // then reloads the existing fragment in place.
        mBundle = generateArgument(null);
        mFragment.forceLoad(mBundle);
    }


    
    
}
