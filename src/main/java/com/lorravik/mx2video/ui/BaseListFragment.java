/*
 * Backs a paged, searchable list of ListEntry items whose loading and row binding are delegated to
 * a BaseListLoader and a BaseListInterfaceDefault. init reads the type, subtype and enable* flags
 * from the fragment arguments, installs a BaseListAdapter and starts loader 1. When paging is on,
 * it also watches scrolling for a trailing "nextpage" entry. loadNextPage and forceLoad both
 * change the loader's page state and rerun it; onLoadFinished replaces the adapter data and
 * restores the scroll position saved in listPosition. The loader calls back into
 * loadInBackgroundFetchData and loadInBackgroundInsertData, which forward to mListInterface, as
 * does getView for each row.
 */
package com.lorravik.mx2video.ui;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.JsonElement;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListFragment;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.util.List;

public class BaseListFragment extends ListFragment implements BaseListLoader.BaseListInterface
{
    /**
     * Reference to the fragment for use inside the anonymous listeners.
     */
    public BaseListFragment me = this;
    protected String mType = "list";
    protected String mSubType = "list";
    protected int mListLayout = android.R.layout.simple_list_item_2;
    protected int mListItemLayout = R.layout.list_item_clip;
    protected boolean enableSearch = true;
    protected boolean enablePage = false;
    protected boolean enableReload = false;
    protected boolean enableGoogle = false;
    /**
     * First visible row, saved before each load and reapplied in onLoadFinished so the list does
     * not jump back to the top.
     */
    protected int listPosition = 0;
    /**
     * Guards loadNextPage so repeated onScroll calls at the bottom start only one page load;
     * onLoadFinished clears it.
     */
    protected boolean mLoadingNextPage = false;
    public Bundle mBundle;
    /**
     * Supplies the fetch, insert and row-binding steps. It is not final, so a subclass can replace
     * it to change those steps.
     */
    protected BaseListLoader.BaseListInterfaceDefault mListInterface = new BaseListLoader.BaseListInterfaceDefault();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * Needs non-null fragment arguments, since mBundle is read straight away; missing keys fall
     * back to "list" or to the field defaults.
     */
    public void init() {
        this.setEmptyText(VDOApp._l(R.string.no_data));
        this.setHasOptionsMenu(true);
        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new BaseListLoader.BaseListAdapter(this.getActivity(), this, mListLayout, mListItemLayout);

        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        mBundle = this.getArguments();
        getLoaderManager().initLoader(1, mBundle, this);

        mType = mBundle.getString("type");
        if(mType==null) mType = "list";
        mSubType = mBundle.getString("subtype");
        if(mSubType==null) mSubType = "list";

        enablePage = mBundle.getBoolean("enablePage",enablePage);
        enableSearch = mBundle.getBoolean("enableSearch", enableSearch);
        enableReload = mBundle.getBoolean("enableReload", enableReload);
        enableGoogle = mBundle.getBoolean("enableGoogle", enableGoogle);
        if(enablePage) {
            this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // When the "next page" entry at the bottom becomes visible, load the next page
                    // or drop the entry if there are no more pages.
                    if(firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount>0) {
                        // When the last row's "custom" value is "nextpage" and the list holds
                        // fewer rows than mNextPageCondition, the marker row is removed and no
                        // further page is requested. Otherwise the next page is loaded.
                        if("nextpage".equals(mAdapter.getItem(mAdapter.getCount()-1).getS("custom"))) {
                            if(totalItemCount<mListInterface.mNextPageCondition) {
                                mAdapter.remove(mAdapter.getItem(mAdapter.getCount()-1));
                            }
                            else {
                                loadNextPage();
                            }
                        }
                    }
                }
            });
        }
        // Records the initial scroll position for the first onLoadFinished.
        listPosition = this.getListView().getFirstVisiblePosition();
    }

    @Override
    public Loader<List<ListEntry>> onCreateLoader(int id, Bundle args) {
        if (mLoader != null) {
            // Reuse the loader kept from a previous configuration change.
            mLoader.configChanged = true;
        } else {
            // The Loader has not been created yet. so create a new one
            mLoader = new BaseListLoader(this.getActivity(), this, args);
        }
        return mLoader;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("LoaderCustom", "Item clicked: " + id);
    }

    public void loadNextPage() {
        // Runs only when the loader is started and no page load is in progress. nextPage advances
        // the loader's page before forceLoad reruns it.
        if(!mLoadingNextPage && mLoader != null && mLoader.isStarted()) {
            mLoadingNextPage = true;
            this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
            ((BaseListLoader) mLoader).nextPage();
            listPosition = this.getListView().getFirstVisiblePosition();
            mLoader.forceLoad();
        }
    }

    @Override
    public void forceLoad() {
        forceLoad(null);
    }

    /**
     * Resets the loader to its first page and, when args is non-null, replaces its arguments
     * before rerunning it. The list stays hidden until onLoadFinished shows it.
     */
    public void forceLoad(Bundle args) {
        if (mLoader != null) {
            setListShown(false);
            setListShownNoAnimation(false);
            ((BaseListLoader) mLoader).resetPage();
            if(args !=null) mLoader.setArgument(args);
            listPosition = this.getListView().getFirstVisiblePosition();
            mLoader.forceLoad();
        }
    }

    private void searchQuery(String query) {
        // Passes the fragment's own arguments along, so the search screen receives the same
        // bundle.
        VDOApp.f.startSearch(query, this.getArguments(), this.getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(enableReload) {
            menu.add(Menu.NONE,10,0,VDOApp._l(R.string.reload)).setIcon(R.drawable.ic_refresh_inverse)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    MxUtil.showToast(VDOApp._l(R.string.reloading),me.getActivity());
                    forceLoad();
                    return false;
                }
            }).setShowAsAction(
                // Show this item as a button in the Action Bar when there is room.
                com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if(enableSearch) {
            MenuItem m = menu.add(VDOApp._l(R.string.search));
            m.setIcon(R.drawable.ic_search_inverse);
            EditText search = (EditText) m.setActionView(R.layout.collapsible_edittext).getActionView();

            search.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Acts only on the key-down of an enter key; returning true consumes every
                    // editor action.
                    if (actionId == android.view.inputmethod.EditorInfo.IME_NULL && event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                        searchQuery(v.getText().toString());
                    }
                    return true;
                }
            });

            m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ListEntry>> loader, List<ListEntry> data) {
        // Clearing the flag here lets the scroll listener request the next page again.
        mLoadingNextPage = false;
        this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        // Set the new data in the adapter.
        mAdapter.setData(data);
        
        // Animates the list in only when the fragment is resumed; otherwise it is shown without
        // animation.
        if (this.isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        // Jumps back to the row saved before the load started.
        this.getListView().setSelection(listPosition);
    }

    /**
     * The loader's fetch step, forwarded to mListInterface along with the current entries and
     * arguments.
     */
    public JsonElement loadInBackgroundFetchData(List<ListEntry> mEntry, Bundle args) {
        return mListInterface.loadInBackgroundFetchData(mEntry, args);
    }

    public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry, Bundle args, JsonElement data) {
        // The loader's insert step, which merges the fetched JSON into the entry list through
        // mListInterface.
        return mListInterface.loadInBackgroundInsertData(mEntry, args, data);
    }

    public void getView(ListEntry item, View view, int pos) {
        mListInterface.getView(item, view, pos);
    }
}
