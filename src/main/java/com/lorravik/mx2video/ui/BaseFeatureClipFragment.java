/*
 * Shows featured clips as stacked pages of five image slots inside a ScrollView, with a spinner
 * row on top until data arrives. onCreateView builds the loading row plus featureClipCount hidden
 * pages. The BaseClipListLoader delivers a list to onLoadFinished, which fills the pages five
 * entries at a time, starting at child featureClipStart, and reveals them. Each filled slot
 * carries its ListEntry as the view tag, which the click handler and the context menu read back to
 * open, share, copy or save the clip. The options menu adds a reload action that reruns the
 * loader, plus a collapsible search field.
 */
package com.lorravik.mx2video.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.mx2video.BaseDbHandler;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.old.list.BaseClipListEntry;

import java.util.List;

public class BaseFeatureClipFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<ListEntry>>
, View.OnClickListener {
    protected ListLoader mLoader;
    protected List<ListEntry> mEntry;
    /**
     * Number of page layouts created in onCreateView; entries beyond featureClipCount × 5 are not
     * shown.
     */
    protected int featureClipCount = 4;
    /**
     * Child index in lmain of the first page. Index 0 is the loading row, so the pages start at 1.
     */
    protected int featureClipStart = 1;
    protected LinearLayout lmain;
    protected LinearLayout lloading;

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.init();
    }

    public void init() {
        this.setHasOptionsMenu(true);
        // Loader id 0 with the fragment's arguments; the loader manager reconnects to an existing
        // loader with this id instead of creating a new one.
        this.getLoaderManager().initLoader(0, this.getArguments(), this);
    }

    @Override
    public Loader<List<ListEntry>> onCreateLoader(int id, Bundle args) {
        // Keeps a single loader per fragment instance; a repeated call flags configChanged on the
        // existing loader rather than building a new one.
        if (mLoader != null) {
            mLoader.configChanged = true;
        } else {
            mLoader = new BaseClipListEntry.BaseClipListLoader(this.getActivity(), args);
        }
        return mLoader;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The tag is the ListEntry set by processFeature, so this menu relies on the view having
        // been filled with an entry.
        final ListEntry entry = (ListEntry)v.getTag();
        final Activity act = this.getActivity();
        MenuItem m;
        m = menu.add(Menu.FIRST, 1, 1, VDOApp._l(R.string.clip_view));
        m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            @Override public boolean onMenuItemClick(MenuItem item) {
                VDOApp.f.startVideoView(entry,act);
                return true;
            }
        });
        m = menu.add(Menu.FIRST, 2, 2, VDOApp._l(R.string.clip_share));
        m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            @Override public boolean onMenuItemClick(MenuItem item) {
                VDOApp.f.shareClip(entry.getS("title"),entry.getS("code"),act);
                return true;
            }
        });
        m = menu.add(Menu.FIRST, 3, 3, VDOApp._l(R.string.clip_copyurl));
        m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            @Override public boolean onMenuItemClick(MenuItem item) {
                VDOApp.f.copyClipUrl(entry.getS("code"));
                return true;
            }
        });
        m = menu.add(Menu.FIRST, 4, 4, VDOApp._l(R.string.clip_addtohistory));
        m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            @Override public boolean onMenuItemClick(MenuItem item) {
                VDOApp.db.addHistory(new BaseDbHandler.History(entry.getS("code"),entry.getS("title"),entry.getS("thumbnail"),0L));
                MxUtil.showToast(VDOApp._l(R.string.save_completed),act);
                return true;
            }
        });

        // Order 1 places this item alongside the view item, ahead of share, copy and history.
        m = menu.add(Menu.FIRST, 6, 1, VDOApp._l(R.string.clip_view_background));
        m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            @Override public boolean onMenuItemClick(MenuItem item) {
                Bundle b = new Bundle();
                // The "playInBackground" flag reaches startVideoView in an extra Bundle; the plain
                // view item omits it.
                b.putBoolean("playInBackground", true);
                VDOApp.f.startVideoView(entry,b,act);
                return true;
            }
        });
    }

    public void onItemClick(ListView l, View v, int position, long id) {
        Log.i("LoaderCustom", "Item clicked: " + id);
        // Resolves the entry from the list's adapter position rather than from a view tag.
        ListEntry entry = (ListEntry)l.getItemAtPosition(position);
        VDOApp.f.startVideoView(entry,this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = container.getContext();

        ScrollView s = new ScrollView(context);
        lmain = new LinearLayout(context);
        lmain.setOrientation(LinearLayout.VERTICAL);
        lloading = new LinearLayout(context);
        lmain.addView(lloading);
        lloading.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        lloading.addView(mSpinner);

        s.addView(lmain);
        // Pages start GONE and become visible only when onLoadFinished has entries for them, so
        // empty pages never show.
        int i = 1;
        while(i<=this.featureClipCount) {
            RelativeLayout v = ((RelativeLayout) inflater.inflate(R.layout.feature_page, null));
            v.setVisibility(View.GONE);
            lmain.addView(v);
            i++;
        }
        return s;
    }

    @Override
    public void onLoadFinished(Loader<List<ListEntry>> loader, List<ListEntry> data) {
        mEntry = data;
        // Slot resource ids indexed by position within a page; index j of the inner loop picks the
        // j-th image and text view.
        Integer[] imgid = {R.id.feature_1_img,
            R.id.feature_2_img,
            R.id.feature_3_img,
            R.id.feature_4_img,
            R.id.feature_5_img,
        };
        Integer[] txtid = {R.id.feature_1_txt,
            R.id.feature_2_txt,
            R.id.feature_3_txt,
            R.id.feature_4_txt,
            R.id.feature_5_txt,
        };

        // Each feature page holds five clips.
        try {
            int i=0;
            while(i<mEntry.size()) {
                // Example: with 12 entries, i=0, 5 and 10 map to children 1, 2 and 3. The third
                // page gets entries 10 and 11, and its last three slots are cleared. With more
                // than featureClipCount × 5 entries, getChildAt returns null past the last page
                // and the loop stops.
                RelativeLayout r = ((RelativeLayout)lmain.getChildAt(i/5+this.featureClipStart));
                if(r==null) break;
                r.setVisibility(View.VISIBLE);
                int j=0;
                while (j<5) {
                    // If the data size is not a multiple of five, the slots past its end get a
                    // null entry, which empties them.
                    ListEntry l = (i+j < mEntry.size()) ? mEntry.get(i+j) : null;
                    this.processFeature(r,l,imgid[j],txtid[j],j);
                    j++;
                }
                i+=5;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // The spinner row and the activity progress indicator (turned on by reload) are hidden
        // whatever the outcome.
        lloading.setVisibility(View.GONE);
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    }

    public void processFeature(RelativeLayout r, ListEntry l, int imgid, int txtid, int id) {
        ImageView i = ((ImageView)r.findViewById(imgid));
        TextView t = ((TextView)r.findViewById(txtid));
        // A null entry clears the slot: the image, click listener and context menu are removed,
        // and the title is hidden but still takes up space.
        if(l==null) {
            i.setImageDrawable(null);
            i.setOnClickListener(null);
            this.unregisterForContextMenu(i);
            t.setVisibility(View.INVISIBLE);
        }
        else {
            t.setVisibility(View.VISIBLE);
            t.setText(l.getS("title"));
            // The first slot of each page loads the "thumbnail_hd" image; the others load
            // "thumbnail".
            if(id==0) {
                VDOApp.f.loadImageUrl(i, l.getS("thumbnail_hd"));
            }
            else {
                VDOApp.f.loadImageUrl(i, l.getS("thumbnail"));
            }
            // The tag links the slot to its entry for onClick and onCreateContextMenu.
            i.setTag(l);
            i.setOnClickListener(this);
            i.setOnCreateContextMenuListener(this);
            this.registerForContextMenu(i);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ListEntry>> loader) {
        // Drops the list reference only; the page views keep showing what they last displayed.
        mEntry = null;
    }

    @Override
    public void onClick(View v) {
        VDOApp.f.startVideoView((ListEntry)v.getTag(),this.getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final BaseFeatureClipFragment fragment = this;
        com.actionbarsherlock.view.MenuItem m;
        m = menu.add(Menu.NONE,10,0,VDOApp._l(R.string.reload)).setIcon(R.drawable.ic_refresh_inverse)
            .setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener(){
                @Override public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                    // Reload does nothing until onCreateLoader has created the loader.
                    // onLoadFinished turns the progress indicator back off.
                    if (mLoader != null) {
                        MxUtil.showToast(VDOApp._l(R.string.reloading), fragment.getActivity());
                        fragment.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
                        mLoader.forceLoad();
                    }
                    return false;
                }
            });
        m.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);

        m = menu.add(VDOApp._l(R.string.search));
        m.setIcon(R.drawable.ic_search_inverse);

        EditText search = (EditText) m.setActionView(R.layout.collapsible_edittext).getActionView();

        search.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts only on the key-down of an enter key (IME_NULL); returning true consumes
                // every editor action, search or not.
                if (actionId == android.view.inputmethod.EditorInfo.IME_NULL && event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    VDOApp.f.startSearch(v.getText().toString(), new Bundle(), fragment.getActivity());
                }
                return true;
            }
        });

        m.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }
}
