/*
 * Loads one page at a time of list rows produced by scripts run in the application's script
 * engine, and draws those rows. The loader calls a BaseListInterface twice in the background: the
 * fetch step runs the bundle's "jsRun" script with "#page#" and "#key#" placeholders filled in,
 * and the insert step turns the returned JSON array into ListEntry rows. The insert step also
 * joins later pages onto the rows already held and ends a full batch with a "nextpage" row. The
 * bundle's "page" value is the shared state: resetPage and nextPage change it before the next load
 * reads it. The adapter inflates or reuses row views and hands each one to the same interface for
 * drawing.
 */
package com.lorravik.mx2video.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseListLoader extends ListLoader {
	/**
	 * Supplies the fetch, insert and drawing steps; only the three-argument constructor sets it
	 * and mBundle, so loadInBackground needs that constructor.
	 */
	protected BaseListInterface mParent;

	public BaseListLoader(Context context) {
		super(context);
	}

	public BaseListLoader(Context context, BaseListInterface parent,Bundle bundle) {
		super(context);
		mBundle = bundle;
		mParent = parent;
	}

	@Override
	public List<ListEntry> loadInBackground() {
		// mEntry is handed on as the rows already held, which the insert step extends when "page"
		// is above 1.
		JsonElement data = mParent.loadInBackgroundFetchData(mEntry, mBundle);
		return mParent.loadInBackgroundInsertData(mEntry, mBundle, data);
	}

	public void resetPage(){
		// Page 1 makes the next insert start a fresh list instead of extending mEntry.
		mBundle.putInt("page", 1);
	}
	
	public void nextPage(){
		// A bundle without "page" counts as page 1, so the first call stores 2.
		mBundle.putInt("page", mBundle.getInt("page", 1) + 1);
	}
	
	/*
	 * Generic List Adapter
	 */
	public static class BaseListAdapter extends ListEntry.ListAdapter {
		protected final LayoutInflater mInflater;
		protected BaseListInterface mParent;
		protected int mListLayout = android.R.layout.simple_list_item_2;
		/**
		 * Inflated for every new row; it needs an R.id.title view, or getView inflates a fresh row
		 * each time.
		 */
		protected int mListItemLayout = R.layout.list_item_clip;

		public BaseListAdapter(Context context,BaseListInterface parent) {
			super(context);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mParent = parent;
		}
		
		public BaseListAdapter(Context context,BaseListInterface parent,int listLayout,int listItemLayout) {
			super(context);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mParent = parent;
			mListLayout = listLayout;
			mListItemLayout = listItemLayout;
		}
		
		@Override
		public void setData(List<ListEntry> data) {
			// The list is emptied first, so a null list leaves the adapter empty and any other
			// list replaces the old rows in order.
			clear();
			if (data != null) {
				for (ListEntry appEntry : data) {
					add(appEntry);
				}
			}
		}

		/**
		 * Populate new items in the list.
		 */
		@Override
		public View getView(final int position,final View convertView,
				final ViewGroup parent) {
			View view;
			// A "nextpage" row had its children replaced by the spinner, so it is not reused.
			if (convertView == null || convertView.findViewById(R.id.title) == null) {
				view = mInflater.inflate(mListItemLayout, parent,false);
			} else {
				view = convertView;
			}
			final ListEntry item = getItem(position);
			// The interface fills the reused or new view; this adapter only picks the view.
			mParent.getView(item, view, position);
			return view;
		}
	}
	
	/*
	 * Interface for build list
	 */
	public interface BaseListInterface {
		/**
		 * Runs on the loader's background thread and returns the raw JSON, or null when nothing
		 * came back.
		 */
		public JsonElement loadInBackgroundFetchData(final List<ListEntry> mEntry,final Bundle mBundle);
		/**
		 * Builds the full row list from the fetched JSON and the rows already held.
		 */
		public List<ListEntry> loadInBackgroundInsertData(final List<ListEntry> mEntry,
				final Bundle mBundle, final JsonElement data);
		/**
		 * Fills one row view; views are reused, so every call must set every field it uses.
		 */
		public void getView(ListEntry item,View view, int position);
	}

	/*
	 * Default interface for build list
	 */
	public static class BaseListInterfaceDefault implements BaseListInterface {
		/**
		 * The "data" member of the last script result that came back, kept between loads.
		 */
		public JsonElement mData = null;
		/**
		 * Smallest batch that gets a "nextpage" row: with 5, a batch of 5 keeps paging and a batch
		 * of 4 ends it.
		 */
		public int mNextPageCondition = 5;

		public BaseListInterfaceDefault() {}

		/**
		 * A null bundle (the exception) or a missing "jsRun" key both give null, which the insert
		 * step turns into an empty batch.
		 */
		@Override
		public JsonElement loadInBackgroundFetchData(final List<ListEntry> mEntry, final Bundle mBundle) {
			String s;
			JsonElement data = null;
			try {
				s = mBundle.getString("jsRun");
			} catch (Exception e) {
				Log.e("MxLog", "loadInBackground - Can't find 'jsRun' in bundle");
				return data;
			}
			if (s == null) {
				Log.e("MxLog", "loadInBackground - Can't find 'jsRun' in bundle");
				return data;
			}
			// replace include page number
			if (mBundle.getBoolean("enablePage")) {
				// With page 3, a script "list(#page#)" becomes "list(3)".
				s = s.replace("#page#",
						"" + mBundle.getInt("page", 1));
			}
			// replace include parameter
			if (mBundle.getBoolean("enableParam")) {
				// "enableParam" needs a "params" bundle whose values are strings, because
				// String.replace throws on a null replacement; with params {q: "cats"}, every
				// "#q#" becomes "cats".
				final Bundle b = mBundle.getBundle("params");
				final Iterator<String> it = b.keySet().iterator();
				String key;
				while (it.hasNext()) {
					key = it.next();
					s = s.replace("#" + key + "#", b.getString(key));
				}
			}

			JsonObject result;

			// Blocks this background thread until the engine is ready; both run calls below need
			// it.
			BaseApplication.app.waitJsReady();
			if (mBundle.getBoolean("jsRunWaitCallback")) {
				result = BaseApplication.app.jsRunWaitCallback(s);
			} else {
				result = BaseApplication.app.jsRun(s, true);
			}
			Log.d("MxLog", "loadInBackground - run " + s);
			try {
				// A null result throws here and returns null; a result without "data" gives null
				// without an exception, and mData is then cleared.
				data = result.get("data");
			} catch (Exception e) {
				Log.d("MxLog", "loadInBackground - no return data ");
				return data;
			}
			mData = data;
			return data;
		}
		
		@Override
		public List<ListEntry> loadInBackgroundInsertData(final List<ListEntry> mEntry, final Bundle mBundle, final JsonElement data){
			List<ListEntry> entries;
			if(data == null){
				// Null data gives an empty batch; the fallback at the end may then restore the
				// earlier rows.
				entries = new ArrayList<ListEntry>();
			}else{
			    JsonArray arr = null;
			    try{
			    	// With "jsRunArrayField" set, rows come from that field of a JSON object;
			    	// otherwise the data itself must be an array. Any mismatch leaves arr null, and
			    	// this batch brings no rows.
			    	if(mBundle.getString("jsRunArrayField") == null){
			    		arr = data.getAsJsonArray();
			    	}else{
			    		arr = data.getAsJsonObject().get(mBundle.getString("jsRunArrayField")).getAsJsonArray();
			    	}
			    }catch(Exception e){}
			    if(arr != null){
			    	if((mBundle.getInt("page", 1) != 1) && (mEntry != null)){
			    		// The earlier rows are copied and the last one is dropped, which on a
			    		// paged list is the "nextpage" row. With 10 items plus that row held and
			    		// 10 new items, the list ends with 20 items and a new "nextpage" row.
			    		entries = new ArrayList<ListEntry>(mEntry.size() + arr.size());
			    		entries.addAll(mEntry);
			    		entries.remove(entries.size() -1);
			    	}else{
			    		// Page 1 ignores mEntry, so a reload replaces the list.
			    		entries = new ArrayList<ListEntry>(arr.size());
			    	}
			    	// The search row is added ahead of the first batch's items.
			    	if(entries.isEmpty() && mBundle.getString("subtype") != null && mBundle.getString("subtype").equals("googlesearch")){
			    		entries.add(new ListEntry("googlesearch", null));
			    	}
			    	for (int i = 0; i < arr.size(); i++) {
						// Each array element must be a JSON object; any other kind throws
						// IllegalStateException out of this method.
						ListEntry entry = new ListEntry(arr.get(i)
								.getAsJsonObject());
						entries.add(entry);
					}
			    	// Paging also needs "enablePage"; without it no "nextpage" row is ever added.
			    	if(arr.size() >= mNextPageCondition && mBundle.getBoolean("enablePage")){
			    		entries.add(new ListEntry("nextpage", null));
			    	}
			    }else{
			    	entries = new ArrayList<ListEntry>();
			    }
			}
			// A later page that failed or came in another shape keeps the rows already loaded,
			// less the "nextpage" row, so paging stops there.
			if(entries.isEmpty() && (mBundle.getInt("page", 1) != 1) && (mEntry != null)){
				entries.addAll(mEntry);
				entries.remove(entries.size() -1);
			}
			return entries;
		}

		@Override
		public void getView(ListEntry item,View view, int position) {
			final AQuery aq = new AQuery(view);

			// remove previous spinner first
			try{
				((LinearLayout) view).removeView(view.findViewById(991));
			}catch (Exception e) {}
			
			// The "custom" value picks the row kind: the search row, the loading spinner, or a
			// normal clip row.
			if (item.getS("custom") == "googlesearch"){
				aq.id(R.id.thumbnail).width(20).invisible();
				aq.id(R.id.title).text(VDOApp._l(R.string.googlesearch_title));
				aq.id(R.id.description).text(VDOApp._l(R.string.googlesearch));
				
			}else if(item.getS("custom") == "nextpage"){
				// replace the row content with a loading spinner
				final LinearLayout l = (LinearLayout) view;
				// Removing the children also removes R.id.title, which is why the adapter never
				// reuses this view.
				l.removeAllViews();
				l.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
				final ProgressBar mSpinner = new ProgressBar(view.getContext());
				// The id the spinner removal at the top of this method looks for.
				mSpinner.setId(991);
				mSpinner.setIndeterminate(true);
				l.addView(mSpinner);
			}else{
				aq.id(R.id.thumbnail).image(item.getIcon());
				aq.id(R.id.title).text(item.getLabel());
				// Only an empty "view" string falls back to the category alone; joining with ""
				// turns a null value into non-empty text. For category "Music" and view "120" the
				// text is "Music : 120 views".
				if((""+item.getS("view")).length() > 0){
					aq.id(R.id.description).text(item.getS("category")+" : "+item.getS("view")+" views");
				}else{
					aq.id(R.id.description).text(item.getS("category"));
				}
				
				// The "image" URL is loaded into the thumbnail that was just given the entry's
				// icon.
				VDOApp.f.loadImageUrl(aq.id(R.id.thumbnail).getImageView(), item.getS("image"));
			}
		}
	}
}
