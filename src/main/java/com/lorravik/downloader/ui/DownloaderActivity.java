/*
 * Shows every download row in a two-line list: the title on top, and below it a state text built
 * from the row's status and progress. The rows are read again from the database whenever the
 * screen comes back, so the list follows the queue's changes. The action bar's home button closes
 * the screen.
 */
package com.lorravik.downloader.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorravik.downloader.DownloadEntry;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;

import java.util.List;

/**
 * Lists the download rows, newest first, with their state; the list is read again on every resume.
 */
public class DownloaderActivity extends SherlockListActivity {

	private DownloaderActivity me;
	protected ArrayAdapter<DownloadEntry> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		me = this;
		super.onCreate(savedInstanceState);
		setTitle(VDOApp._l(R.string.download));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The base adapter fills text1 with the item's toString, so getView overwrites it with the
		// title and fills text2 itself.
		mAdapter = new ArrayAdapter<DownloadEntry>(me, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				DownloadEntry e = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(e.getS("title"));
				((TextView) v.findViewById(android.R.id.text2)).setText(stateText(e));
				return v;
			}
		};
		setListAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	protected void refresh() {
		// Rows with equal times are ordered by id, also descending.
		List<DbEntry> arr = DbEntry.DbFunc.get(DownloadEntry.class, " 1 ORDER BY time DESC, id DESC", null);
		// Clearing first keeps repeated resumes from adding the same rows twice.
		mAdapter.clear();
		for (int i = 0; i < arr.size(); i++) {
			mAdapter.add((DownloadEntry) arr.get(i));
		}
		mAdapter.notifyDataSetChanged();
	}

	protected String stateText(DownloadEntry e) {
		if (DownloadEntry.STATUS_RUNNING.equals(e._status)) {
			// A running row without progress reads 0%: null gives "Downloading 0%", while 42 gives
			// "Downloading 42%".
			Integer p = e.getI("progress");
			return "Downloading " + ((p == null) ? 0 : p) + "%";
		} else if (DownloadEntry.STATUS_DONE.equals(e._status)) {
			return "Done";
		} else if (DownloadEntry.STATUS_FAILED.equals(e._status)) {
			return "Failed";
		}
		// Any other status, null included, reads as queued.
		return "Queued";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
