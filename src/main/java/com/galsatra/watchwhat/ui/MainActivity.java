/*
 * The app's main screen. It starts the fetch alert and the ads offer, then builds the tab bar.
 * setupTab adds tabs for favourites, two featured-series views, the latest chapters, category
 * browsing and history. Each tab gets its own argument Bundle of script call, entry array field,
 * id and paging flags for its fragment. The favourites tab is placed first only when the database
 * already holds at least one favourite.
 */
package com.galsatra.watchwhat.ui;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.adwhirl.R;
import com.lorravik.common.BaseMenuManager;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseMainActivity;
import com.galsatra.watchwhat.DbFavorite;
import com.galsatra.watchwhat.WWApp;

public class MainActivity extends BaseMainActivity {
    /**
     * This keeps a reference to this activity for the calls in onCreate.
     */
    private BaseMainActivity me;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        me = this;
        WWApp.f.alertFetch(me);
        WWApp.f.adsOffer(getApplication());
    }
    

    
    @Override
    protected void setupTab(){
        Log.d("MxLog", "setupTab start");
        
        // The condition "1" counts every favourite row. The count is read once, when the tabs are
        // built.
        int favCount = DbEntry.DbFunc.count(DbFavorite.class, "1", null);
        Bundle args;
        
        /* favourite tab goes first when there are favourites, otherwise after browse */
        if (favCount!= 0){
            // With favourites, the tab order is favourite, feature, feature-week, lastest, browse,
            // history. Without any, it is feature, feature-week, lastest, browse, favourite,
            // history.
            args = new Bundle();
            args.putInt("id",3);
            mTabsAdapter.addTab("favourite", VDOApp._l(R.string.favourite), FavoriteFragment.class, args);
        }
        
        // With null arguments, FeatureClipFragment uses its default type "all".
        mTabsAdapter.addTab("feature", VDOApp._l(R.string.feature), FeatureClipFragment.class, null);
        
        args = new Bundle();
        // FeatureClipFragment reads "paramType" in init and puts it into the #type# placeholder.
        args.putString("paramType", "week");
        mTabsAdapter.addTab("feature-week", "This week", FeatureClipFragment.class, args);
        
        args = new Bundle();
        args.putInt("id",2);
        args.putString("type", "chapter");
        // With "enablePage" true, the loader replaces '#page#' with the requested page number.
        args.putString("jsRun", "api_chapter_lastest('#page#',return_id)");
        args.putString("jsRunArrayField", "chapters");
        args.putBoolean("jsRunWaitCallback", true);
        args.putBoolean("enablePage", true);
        mTabsAdapter.addTab("lastest", VDOApp._l(R.string.lastest), WWApp.f.bClipListFragment, args);
        
        args = new Bundle();
        args.putInt("id",2);
        args.putString("type", "category");
        // This call has no placeholders and sets no jsRunWaitCallback flag, so it does not ask to
        // wait for a callback.
        args.putString("jsRun", "api_category_all()");
        mTabsAdapter.addTab("browse", VDOApp._l(R.string.browse), WWApp.f.bClipListFragment, args);
        // This is the same favourite tab as above, added after browse when there are no
        // favourites, so it appears exactly once.
        if (favCount== 0){
            args = new Bundle();
            args.putInt("id",3);
            mTabsAdapter.addTab("favourite", VDOApp._l(R.string.favourite), FavoriteFragment.class, args); 
        }

        args = new Bundle();
        args.putInt("id",4);
        mTabsAdapter.addTab("history", VDOApp._l(R.string.history), WWApp.f.bClipHistoryFragment, args);

        

        
        Log.d("MxLog", "setupTab end");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built before super adds its own items.
        VDOApp.f.menu.menuCreate(this, menu,BaseMenuManager.OPTION_DOWNLOADER);
        super.onCreateOptionsMenu(menu);
        // Returning true keeps the options menu shown.
        return true;
    }


    
}
