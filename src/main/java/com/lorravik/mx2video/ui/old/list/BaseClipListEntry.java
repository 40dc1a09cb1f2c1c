package com.lorravik.mx2video.ui.old.list;

import android.content.Context;
import android.os.Bundle;

import com.lorravik.mx2video.ui.BaseListLoader;

/**
 * Clip lists of the older screens.
 */
public class BaseClipListEntry {

	/**
	 * Loads the clips the bundle's "jsRun" script answers, through the default list interface.
	 */
	public static class BaseClipListLoader extends BaseListLoader {

		public BaseClipListLoader(Context context, Bundle args) {
			super(context, new BaseListLoader.BaseListInterfaceDefault(), args);
		}
	}
}
