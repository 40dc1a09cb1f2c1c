package com.lorravik.common.ui.fragment.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.mx2video.DbEntry;

import java.util.List;

/**
 * One list row: a JSON object from the script engine, a marker row ("nextpage", "googlesearch")
 * or a database row kept as the tag.
 */
public class ListEntry {
	protected JsonObject mData = null;
	protected Object mTag = null;

	public ListEntry(JsonObject data) {
		mData = data;
	}

	/**
	 * A marker row: getS("custom") gives back the very String passed in, so callers may compare
	 * it to a literal with ==.
	 */
	public ListEntry(String custom, JsonElement customData) {
		mData = new JsonObject();
		mData.addProperty("custom", custom);
		mData.add("custom_data", customData);
	}

	public ListEntry(Object tag) {
		mTag = tag;
	}

	/**
	 * The getters return null when the key is missing or the value cannot convert.
	 */
	public JsonElement get(String key) {
		JsonElement ret = null;
		try {
			ret = mData.get(key);
		} catch (Exception e) {
		}
		return ret;
	}

	public String getS(String key) {
		String ret = null;
		try {
			ret = mData.get(key).getAsString();
		} catch (Exception e) {
		}
		return ret;
	}

	public JsonObject getO(String key) {
		JsonObject ret = null;
		try {
			ret = mData.get(key).getAsJsonObject();
		} catch (Exception e) {
		}
		return ret;
	}

	public JsonArray getA(String key) {
		JsonArray ret = null;
		try {
			ret = mData.get(key).getAsJsonArray();
		} catch (Exception e) {
		}
		return ret;
	}

	public Object getTag() {
		return mTag;
	}

	/**
	 * The "title"; for a database row its title, from its data or its public _title field.
	 */
	public String getLabel() {
		if (mTag == null) {
			return getS("title");
		}
		String label = null;
		if (mTag instanceof DbEntry) {
			label = ((DbEntry) mTag).getS("title");
		}
		if (label == null) {
			try {
				label = (String) mTag.getClass().getField("_title").get(mTag);
			} catch (Exception e) {
			}
		}
		return label;
	}

	/**
	 * Rows carry no drawable; thumbnails are loaded from their "image" url.
	 */
	public Drawable getIcon() {
		return null;
	}

	/**
	 * The label, so that ArrayAdapter's filter matches on it.
	 */
	@Override
	public String toString() {
		String label = getLabel();
		return (label == null) ? "" : label;
	}

	/*
	 * Plain adapter of entries; subclasses bind their own rows.
	 */
	public static class ListAdapter extends ArrayAdapter<ListEntry> {
		public ListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
		}

		/**
		 * A null list leaves the adapter empty.
		 */
		public void setData(List<ListEntry> data) {
			clear();
			if (data != null) {
				for (ListEntry entry : data) {
					add(entry);
				}
			}
		}
	}
}
