/*
 * Lists the user's saved favourite series from the local database, with the most recently updated
 * first. Nothing is fetched remotely. loadInBackgroundFetchData returns null, and
 * loadInBackgroundInsertData reads DbFavorite rows. Each row is wrapped in a ListEntry whose tag
 * getView and the context menu cast back to DbFavorite. Tapping a row opens its context menu,
 * which offers the current or latest episode, series info, or removal. The list reloads on every
 * resume and after each removal.
 */
package com.galsatra.watchwhat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adwhirl.R;
import com.androidquery.AQuery;
import com.google.gson.JsonElement;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseListFragment;
import com.galsatra.watchwhat.DbFavorite;
import com.galsatra.watchwhat.WWApp;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseListFragment {

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("LoaderCustom", "Item clicked: " + id);
        try{
            // A tap opens the same context menu as a long press. Any exception from it is ignored,
            // and the tap then does nothing.
            l.showContextMenuForChild(v);
        }catch(Exception e){
            
        }
    }
    

    @Override
    public JsonElement loadInBackgroundFetchData(List<ListEntry> mEntry,
            Bundle bundle) {
        // There is no network step; returning null sends the loader straight to the database read
        // in loadInBackgroundInsertData.
        return null;
    }

    @Override
    public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry,
            Bundle bundle, JsonElement data) {
        // The condition "1" matches every row. Rows are sorted by time_last_update and then by
        // time, both newest first.
        final List<DbEntry> arr = DbEntry.DbFunc.get(DbFavorite.class , " 1 ORDER BY time_last_update DESC, time DESC" , null);
        List<ListEntry> entries = new ArrayList<ListEntry>(arr.size());
        for(int i=0; i< arr.size(); i++ ){
            // The DbEntry is passed to the ListEntry, and getView and onCreateContextMenu cast
            // getTag() back to DbFavorite. So every entry here must come from a DbFavorite row.
            ListEntry e = new ListEntry(arr.get(i));
            entries.add(e);
        }
        return entries;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up favourites added or changed on other screens.
        forceLoad();
    }

    @Override
    public void getView(ListEntry item, View view, int position) {
        final DbFavorite entry = (DbFavorite)item.getTag();
        AQuery aq = new AQuery(view);
        VDOApp.f.loadImageUrl(aq.id(R.id.thumbnail).getImageView(), entry._image);
        aq.id(R.id.thumbnail).height(120);
        aq.id(R.id.title).margin(0, 5, 0, 0).text(entry._title).getTextView().setTextSize(18);
        // A chapter_id of 0 means nothing has been watched. For example, chapter_id 0 with
        // chapter_last_id 7 gives "Current : Not watched" followed by "\n Last : " and the latest
        // title. If chapter_last_id is 0, the second line is left out.
        aq.id(R.id.description).text("Current : " + ((entry._chapter_id == 0)?("Not watched"):(entry._chapter_title + "")) + ((entry._chapter_last_id ==0)?(""):("\n Last : " + entry._chapter_last_title)));
    }
    
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The entry is taken from the list's adapter position, because the menu is built for
        // whichever row was pressed.
        ListEntry entryArg = (ListEntry)getListView().getItemAtPosition(acmi.position);
        final DbFavorite entry = (DbFavorite)entryArg.getTag();
        final Activity act = getActivity();
        
        // The episode items appear only when the matching id is non-zero, so a never-watched
        // favourite shows just "Series info" and "Remove".
        if (entry._chapter_id != 0){
            menu.add(1, 11, 1, "Your current episode..").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    WWApp.f.startChapterInfo(entry._chapter_title, entry._chapter_stub, entry._stub, act);
                    return true;
                }
            });    
        }
        
        if (entry._chapter_last_id != 0){
            menu.add(1, 11, 1, "Lastest episode..").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    WWApp.f.startChapterInfo(entry._chapter_last_title, entry._chapter_last_stub, entry._stub, act);
                    return true;
                }
            });
            
        }
        
        menu.add(1, 12, 1, "Series info").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                WWApp.f.startSerieInfo(entry._stub, act);
                return true;
            }
        });
        
        menu.add(1, 13, 1, "Remove").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // After the favourite is deleted by its stub, forceLoad re-reads the table so the
                // row disappears.
                DbFavorite.removeFavorite(entry._stub);
                MxUtil.showToast(VDOApp._l(R.string.remove_favourite), me.getActivity());
                forceLoad();
                return true;
            }
        });
        
    } 
    
}
