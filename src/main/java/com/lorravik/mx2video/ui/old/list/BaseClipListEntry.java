package com.lorravik.mx2video.ui.old.list;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.lorravik.common.ui.fragment.list.ListEntry;
import com.lorravik.common.ui.fragment.list.ListLoader;
import com.lorravik.mx2video.ui.BaseListLoader;

import java.util.List;

/**
 * Clip lists of the older screens.
 */
public class BaseClipListEntry {

	/**
	 * Loads the clips the bundle's "jsRun" script answers, through the default list interface.
	 */
	public static class BaseClipListLoader extends ListLoader {
		protected BaseListLoader.BaseListInterfaceDefault mInterface = new BaseListLoader.BaseListInterfaceDefault();

		public BaseClipListLoader(Context context, Bundle args) {
			super(context);
			mBundle = args;
		}

		@Override
		public List<ListEntry> loadInBackground() {
			JsonElement data = mInterface.loadInBackgroundFetchData(mEntry, mBundle);
			return mInterface.loadInBackgroundInsertData(mEntry, mBundle, data);
		}
	}
}
