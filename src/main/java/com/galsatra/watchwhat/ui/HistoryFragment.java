/*
 * Lists the 50 most recent entries of the local viewing history. Nothing is fetched remotely. Each
 * DbHistory row becomes a ListEntry whose tag is cast back for display, playback and deletion. A
 * tap plays the entry through the playlist video view, and the context menu can delete the row.
 * The list reloads on every resume and after a deletion.
 */
package com.galsatra.watchwhat.ui;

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
import com.galsatra.watchwhat.DbHistory;
import com.galsatra.watchwhat.WWApp;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseListFragment {

    @Override
    public void init() {
        super.init();
    }

    
    
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume lets a clip just watched appear at the top.
        forceLoad();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("LoaderCustom", "Item clicked: " + id);
        // The tag holds the DbHistory record, and that whole record is passed on for playback.
        DbHistory entry = (DbHistory)((ListEntry)l.getItemAtPosition(position)).getTag();
        WWApp.f.startVideoViewPlaylist(entry, getActivity());
    }
    

    @Override
    public JsonElement loadInBackgroundFetchData(List<ListEntry> mEntry,
            Bundle bundle) {
        // Returning null skips any network fetch; the rows come from the database in the next
        // step.
        return null;
    }

    @Override
    public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry,
            Bundle bundle, JsonElement data) {
        // The condition "1" matches every row. Ordering by time descending with LIMIT 50 keeps
        // only the 50 newest.
        final List<DbEntry> arr = DbEntry.DbFunc.get(DbHistory.class , " 1 ORDER BY time DESC LIMIT 50" , null);
        List<ListEntry> entries = new ArrayList<ListEntry>(arr.size());
        for(int i=0; i< arr.size(); i++ ){
            ListEntry e = new ListEntry(arr.get(i));
            entries.add(e);
        }
        return entries;
    }

    @Override
    public void getView(ListEntry item, View view, int position) {
        DbHistory entry = (DbHistory)item.getTag();
        AQuery aq = new AQuery(view);
        // The thumbnail is fixed at a height of 70, and the image URL comes from the record's
        // "thumbnail" value.
        VDOApp.f.loadImageUrl(aq.id(R.id.thumbnail).height(70).getImageView(), entry.getS("thumbnail"));
        aq.id(R.id.title).margin(0, 12, 0, 0).text(entry.getS("title")).getTextView().setTextSize(16);
        // The description is set to empty so the row shows only the thumbnail and title.
        aq.id(R.id.description).text("");

    }
   
    
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ListEntry entryArg = (ListEntry)getListView().getItemAtPosition(acmi.position);
        final DbHistory entry = (DbHistory)entryArg.getTag();
        
        menu.add(1, 13, 10, "Remove").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The row is deleted by its _id as the single "?" argument. The toast and
                // forceLoad then show the result.
                DbEntry.DbFunc.delete(DbHistory.class, "id = ?", new String[]{entry._id+""});
                MxUtil.showToast(VDOApp._l(R.string.history_deleted), me.getActivity());
                forceLoad();
                return true;
            }
        });
        
    } 
    
}
