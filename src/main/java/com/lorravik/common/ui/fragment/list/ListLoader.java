package com.lorravik.common.ui.fragment.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loader of list rows; subclasses write loadInBackground. mEntry keeps the last delivered list,
 * so a later page can extend it.
 */
public abstract class ListLoader extends AsyncTaskLoader<List<ListEntry>> {
	public List<ListEntry> mEntry;
	public Bundle mBundle;
	/**
	 * Set by the owner when it reuses this loader after a configuration change.
	 */
	public boolean configChanged = false;

	public ListLoader(Context context) {
		super(context);
	}

	public void setArgument(Bundle bundle) {
		mBundle = bundle;
	}

	@Override
	public void deliverResult(List<ListEntry> entry) {
		mEntry = entry;
		// Delivered only while started; a stopped loader keeps it for the next start.
		if (isStarted()) {
			super.deliverResult(entry);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mEntry != null) {
			// Deliver what we already have at once.
			deliverResult(mEntry);
		}
		if (takeContentChanged() || mEntry == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Ensure the loader is stopped
		onStopLoading();
		mEntry = null;
	}
}
