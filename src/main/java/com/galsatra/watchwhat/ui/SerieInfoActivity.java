/*
 * Shows one series: image, title and overview on an Info tab, its chapters on an Episode tab with
 * a filter box, and favourite, comment, share and settings menu items. onCreate reads the "stub"
 * extra, stores a script call built from it in the bundle and starts loader 0. BaseListLoader
 * hands the returned JSON to ListInteface, which fills mBaseData and mSerieData and turns
 * "chapters" into list rows. onLoadFinished then fills the header and list and, for a favourite,
 * records its last chapter. Until then mSerieData is null, so menu actions do nothing.
 */
package com.galsatra.watchwhat.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.adwhirl.R;
import com.androidquery.AQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lorravik.common.BaseMenuManager;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.ui.BaseListLoader;
import com.lorravik.mx2video.ui.SimpleTabActivity;
import com.galsatra.watchwhat.DbFavorite;
import com.galsatra.watchwhat.WWApp;

import java.util.ArrayList;
import java.util.List;

public class SerieInfoActivity extends SimpleTabActivity implements LoaderManager.LoaderCallbacks<List<ListEntry>>, AdapterView.OnItemClickListener {
    /**
     * Chapter list adapter; it draws rows through inf and is filtered by the search box.
     */
    protected BaseListLoader.BaseListAdapter mAdapter;
    protected List<ListEntry> mEntry;

    /**
     * Intent extras plus the script keys added in onCreate; never null after onCreate.
     */
    protected Bundle mBundle;
    /**
     * Kept so the same loader is returned again after a configuration change.
     */
    protected ListLoader mLoader;

    /**
     * The "serie" object of the response; stays null until a load succeeds.
     */
    protected JsonObject mSerieData;
    protected JsonObject mBaseData;

    /**
     * Lets the anonymous listeners pass this activity as a context.
     */
    private SerieInfoActivity me;

    /**
     * Id matched in onOptionsItemSelected to open the settings screen.
     */
    final int MENU_SETTING = 5;
    final int MENU_FAV = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first so the listeners built later already have it.
        me = this;

        // Configured before super.onCreate so splash and layout choice are in place when the base
        // creation runs.
        super.splashShow = false;
        super.layout_id = R.layout.seriesinfo;
        super.onCreate(savedInstanceState);

        AQuery aq = new AQuery(this);
        // inf is set at its field declaration, which runs before onCreate, so the adapter never
        // gets null here.
        mAdapter = new BaseListLoader.BaseListAdapter(this, inf);
        ListView l = aq.id(R.id.chapter_list).getListView();
        l.setAdapter(mAdapter);
        l.setOnItemClickListener(this);
        l.setFastScrollEnabled(true);

        // read the serie stub from the intent extras
        mBundle = getIntent().getExtras();
        // Without extras an empty bundle is used, so the stub lookup yields null and the activity
        // finishes.
        if (mBundle == null)
            mBundle = new Bundle();

        String serieStub = mBundle.getString("stub");

        if (serieStub == null || serieStub.length() == 0) {
            Log.d("MxLog", "no stub send to serie info activity");
            finish();
        } else {
            // JsonPrimitive quotes and escapes the stub, e.g. stub my-show gives
            // api_serie_info("my-show",return_id), and a quote inside a stub cannot end the string
            // early.
            mBundle.putString("jsRun", "api_serie_info(" + new JsonPrimitive(serieStub).toString() + ",return_id)");
            mBundle.putBoolean("jsRunWaitCallback", true);
            // Loader id 0; initLoader reuses a loader that already exists, otherwise it calls
            // onCreateLoader with mBundle.
            getSupportLoaderManager().initLoader(0, mBundle, this);

            // show back button
            ActionBar bar = super.getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(true);

            setSupportProgressBarVisibility(true);
            // The progress bar stays on and the tabs stay hidden until onLoadFinished turns both
            // around.
            aq.id(R.id.tab_root).invisible();

            EditText filterText = (EditText) findViewById(R.id.search_box);
            filterText.addTextChangedListener(filterTextWatcher);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The theme is applied again on every resume, as well as in setupTab.
        WWApp.f.setTheme(this, getSupportActionBar(), R.id.root);
    }

    protected ListInteface inf = new ListInteface();

    @Override
    public Loader<List<ListEntry>> onCreateLoader(int id, Bundle args) {
        // An existing loader is only flagged and returned, so args are ignored on that path.
        if (mLoader != null) {
            mLoader.configChanged = true;
        }
        else
            mLoader = new BaseListLoader(this, inf, args);
        return mLoader;
    }

    @Override
    protected void setupTab() {
        // setup list tab
        this.addTab("Info");
        this.addTab("Episode");

        // init ads
        VDOApp.f.adsProcess(this, R.id.root);

        WWApp.f.setTheme(this, getSupportActionBar(), R.id.root);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The app-wide context is pointed at this activity each time the menu is built.
        VDOApp.context = this;

        MenuItem.OnMenuItemClickListener favListener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
                if (mSerieData != null) {
                    // Keyed on the intent's stub: removes the series when it is a favourite,
                    // otherwise adds it with the stub, title and image of the loaded series.
                    if (DbFavorite.isFavorite(mBundle.getString("stub"))) {
                        DbFavorite.removeFavorite(mBundle.getString("stub"));
                        MxUtil.showToast(VDOApp._l(R.string.remove_favourite), me);
                        // Icon and title switch to the action now on offer, so the next tap does
                        // the opposite.
                        item.setIcon(R.drawable.ic_star).setTitle(VDOApp._l(R.string.add_favourite));
                    }
                    else {
                        DbFavorite.addFavorite(mSerieData.get("stub").getAsString(),
                                                mSerieData.get("title").getAsString(),
                                                "","",0,mSerieData.get("image").getAsString());
                        
                        MxUtil.showToast(VDOApp._l(R.string.add_favourite), me);
                        item.setIcon(R.drawable.ic_star_blank).setTitle(VDOApp._l(R.string.remove_favourite));
                    }
                    return true;
                }
                return false;
            }
        };

        // The first item offered depends on the favourite state when the menu is built.
        if(!DbFavorite.isFavorite(mBundle.getString("stub")))
            VDOApp.f.menu.menuCreate(this, menu, BaseMenuManager.OPTION_FAV_ADD, favListener);
        else
            VDOApp.f.menu.menuCreate(this, menu, BaseMenuManager.OPTION_FAV_REMOVE, favListener);

        MenuItem.OnMenuItemClickListener commentClick = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (mSerieData != null) {
                    // The comment thread key is "series/" followed by the loaded stub.
                    WWApp.f.startComment("series/"+mSerieData.get("stub").getAsString(),me);
                }
                return false;
            }
        };
        VDOApp.f.menu.menuCreate(this, menu, BaseMenuManager.OPTION_COMMENT, commentClick);

        // Created on the thread that builds the menu, so the delayed action below runs on that
        // thread.
        final Handler h = new Handler();
        MenuItem.OnMenuItemClickListener shareClick = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (mSerieData != null) {
                    WWApp.f.startShare(mSerieData.get("title").getAsString(),me);
                    
                    // Fifteen seconds after the share screen opens, the store is created if needed
                    // and a "share" action is recorded, whatever the share's outcome.
                    h.postDelayed(new Runnable(){
                    	@Override
                        public void run() {
                    		if (WWApp.f.store == null) WWApp.f.storeInit();
                    		WWApp.f.store.userAction("share", "");
                    	}
                    }, 15000);
                    
                }
                return false;
            }
        };
        VDOApp.f.menu.menuCreate(this, menu, BaseMenuManager.OPTION_SHARE, shareClick);

        // Added without a listener; onOptionsItemSelected opens settings for id MENU_SETTING.
        VDOApp.f.menu.menuCreate(this, menu, BaseMenuManager.OPTION_SETTING);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // Only settings reports the item as handled; home closes the screen but still returns
        // false.
        switch (item.getItemId()) {
            case MENU_SETTING:
                res = true;
                Intent i = new Intent(this, VDOApp.f.bPreferenceActivity);
                startActivity(i);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return res;
    }

    @Override
    public void onLoadFinished(Loader<List<ListEntry>> loader, List<ListEntry> entry) {
        mEntry = entry;

        setSupportProgressBarIndeterminateVisibility(false);
        setSupportProgressBarVisibility(false);
        AQuery aq = new AQuery(this);

        aq.id(R.id.tab_root).visible();

        mAdapter.setData(entry);

        // Any failure here, such as a null mSerieData or a missing key, leaves the header unfilled
        // without an error.
        try {
            VDOApp.f.loadImageUrl(aq.id(R.id.img_title).getImageView(), mSerieData.get("image").getAsString());
            aq.id(R.id.txt_title).text(mSerieData.get("title").getAsString());
            aq.id(R.id.txt_description).text(mSerieData.get("overview").getAsString());
        }
        catch (Exception e) {
        }

        // last read chapter
        if (DbFavorite.isFavorite(mBundle.getString("stub")) && entry.size() > 0) {
            ListEntry lastEntry = entry.get(entry.size() - 1);
            DbFavorite.updateLastChapter(mBundle.getString("stub")
                                            , lastEntry.get("stub").getAsString()
                                            , lastEntry.get("title").getAsString()
                                            , lastEntry.get("id") == null ? 1 : lastEntry.get("id").getAsInt());
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ListEntry>> loader) {
        // Only the progress bar is hidden; the adapter keeps its rows.
        setSupportProgressBarVisibility(false);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Log.i("MxLog", "Item clicked: " + id);
        
        // Read from the adapter view, so the position refers to the filtered list shown.
        ListEntry entry = (ListEntry) l.getItemAtPosition(position);

        // open chapter info activity      
        WWApp.f.startChapterInfo(entry, this);        
    }

    /**
     * Only onTextChanged acts, passing the whole box text to the adapter's filter and dropping any
     * exception it throws.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                mAdapter.getFilter().filter(s);
            }
            catch (Exception e) {
            }
        }
};

/**
 * Row source for BaseListLoader; as an inner class it writes mBaseData and mSerieData of the
 * enclosing activity while building rows.
 */
public class ListInteface extends BaseListLoader.BaseListInterfaceDefault {
    @Override
    public List<ListEntry> loadInBackgroundInsertData(List<ListEntry> mEntry, Bundle bundle, JsonElement data) {
        List<ListEntry> entries;

        // A missing response yields an empty chapter list.
        if (data == null) {
            entries = new ArrayList<ListEntry>();
        }
        else {
            JsonArray arr = null;

            mBaseData = data.getAsJsonObject();

            // "chapters" is read first, so if it is missing the exception also skips setting
            // mSerieData.
            try {
                arr = mBaseData.get("chapters").getAsJsonArray();
                mSerieData = mBaseData.get("serie").getAsJsonObject();
            }
            catch (Exception e) {
            }

            if (arr == null)
                entries = new ArrayList<ListEntry>();
            else {
                // Each array element must be a JSON object to become a ListEntry.
                entries = new ArrayList<ListEntry>(arr.size());

                for (int i = 0; i < arr.size(); i++) {
                    ListEntry entry = new ListEntry(arr.get(i).getAsJsonObject());
                    entries.add(entry);
                }
            }
        }

        return entries;
    }

    @Override
    public void getView(ListEntry item, View view, int position) {
        AQuery aq = new AQuery(view);
        // Chapters marked in preferences as opened, under a key like "ch-opened-ep-3", are drawn
        // light grey, others black.
        if (VDOApp.prefs.getBoolean("ch-opened-" + item.getS("stub"), false)) {
            aq.id(R.id.title).textColor(Color.LTGRAY);
        }
        else {
            aq.id(R.id.title).textColor(Color.BLACK);
        }

        aq.id(R.id.thumbnail).width(20).visible();

        String title = item.getS("title");

        try {
            // Removes the series title from the chapter name; while mSerieData is null the raw
            // title is kept.
            title = WWApp.f.stripChapterName(item.getS("title"), mSerieData.get("title").getAsString());
        }
        catch (Exception e) {
        }

        aq.id(R.id.title).text(title).margin(5, 15, 0, 0).getTextView().setTextSize(18);

        // Rows show only the title, so the description view is hidden.
        aq.id(R.id.description).gone();

    }
}
}
