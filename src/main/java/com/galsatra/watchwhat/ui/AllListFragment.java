/*
 * Shows the entries loaded for AllListActivity and routes a tapped row to the matching detail or
 * list screen. The route depends on the fragment's mType. getView draws three kinds of rows: a
 * search hint, a next-page spinner, and a normal entry with title, category and thumbnail.
 */
package com.galsatra.watchwhat.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.adwhirl.R;
import com.androidquery.AQuery;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseListFragment;
import com.galsatra.watchwhat.WWApp;

public class AllListFragment extends BaseListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This must be set before super.onActivityCreated so the base fragment sees reload as
        // enabled during its setup.
        enableReload = true;
        super.onActivityCreated(savedInstanceState);
        
    }

    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
        super.onCreateContextMenu(menu, v, menuInfo);
    } 
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("LoaderCustom", "Item clicked: " + id);
        ListEntry entry = (ListEntry)l.getItemAtPosition(position);
        if (entry.getS("custom") != "nextpage"){
            // The value of mType picks the screen. "chapter" passes the whole entry, while "serie"
            // and "category" pass only the entry's "stub" or "cat_id".
            if (mType.equals("chapter")){
                WWApp.f.startChapterInfo(entry, getActivity());
            }else if (mType.equals("serie")){
                WWApp.f.startSerieInfo(entry.getS("stub"), getActivity());
            }else if (mType.equals("category")){
                WWApp.f.startCategoryList(entry.getS("cat_id"), getActivity());
            }else if (mType.equals("clip")){
                VDOApp.f.startVideoView(entry, getActivity());
            }else{
                /* default action: show this week's clips of the entry's category */
                Bundle b = new Bundle();
                b.putString("time", "this_week");
                VDOApp.f.startClipList(entry.getS("title"), "category", entry.getS("cat_id"),b, getActivity());
            }
        }

        
    }

    @Override
    public void getView(ListEntry item, View view, int position) {
        // The AQuery wraps the row view, so each aq.id(...) call below targets a child of this
        // row.
        AQuery aq = new AQuery(view);
        if (item.getS("custom") == "googlesearch"){
            aq.id(R.id.thumbnail).width(20).invisible();
            aq.id(R.id.title).text(VDOApp._l(R.string.googlesearch_title));
            aq.id(R.id.description).text(VDOApp._l(R.string.googlesearch));
        }else if (item.getS("custom") == "nextpage"){
            // The next-page row throws away its usual children and shows only a centred
            // indeterminate spinner. This assumes the row's root view is a LinearLayout.
            LinearLayout l = (LinearLayout) view;
            l.removeAllViews();
            l.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            ProgressBar mSpinner = new ProgressBar(view.getContext());
            mSpinner.setIndeterminate(true);
            l.addView(mSpinner);
            
        }else{
            aq.id(R.id.title).text(item.getS("title"));     
            aq.id(R.id.description).text(item.getS("category"));
            // When the category text is empty, the title gets a top margin of 15 and size 18 so it
            // fills the row on its own.
            if (aq.id(R.id.description).getText() != null && aq.id(R.id.description).getText().equals("")){
                aq.id(R.id.title).margin(0, 15, 0, 0).getTextView().setTextSize(18);
            }
            String s = item.getS("image");
            // Without an image URL, the thumbnail is shrunk to width 20 and hidden rather than
            // left showing a blank image.
            if (s != null && s.length() > 0){
                VDOApp.f.loadImageUrl(aq.id(R.id.thumbnail).getImageView(), s);
            }else{
                aq.id(R.id.thumbnail).width(20).invisible();
            }
            
        }
    }

}
