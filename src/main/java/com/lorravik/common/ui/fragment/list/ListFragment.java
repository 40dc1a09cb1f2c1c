/*
 * init runs once the activity exists: it makes an empty adapter, hides the list behind a progress
 * indicator and starts loader 0 with the fragment's arguments, which the subclass's onCreateLoader
 * turns into a loader. A finished load replaces the adapter's rows and shows the list; a reset
 * empties it. forceLoad uses mLoader, which this class never assigns.
 */
package com.lorravik.common.ui.fragment.list;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.List;

/**
 * A list fragment fed by a ListLoader; subclasses make the loader in onCreateLoader.
 */
public abstract class ListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<ListEntry>> {
	public ListEntry.ListAdapter mAdapter;
	public ListLoader mLoader;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	public void init() {
		mAdapter = new ListEntry.ListAdapter(getActivity());
		setListAdapter(mAdapter);

		// Start out with a progress indicator.
		setListShown(false);
		// After a configuration change, initLoader with the same id reuses the existing loader and
		// redelivers its data instead of creating a new one.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	public ListEntry.ListAdapter getAdapter() {
		return mAdapter;
	}

	public ListLoader getLoader() {
		return mLoader;
	}

	public void forceLoad() {
		mLoader.forceLoad();
	}

	@Override
	public void onLoadFinished(Loader<List<ListEntry>> loader, List<ListEntry> data) {
		// Null data leaves the list empty but still replaces the progress indicator.
		mAdapter.setData(data);
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<List<ListEntry>> loader) {
		mAdapter.setData(null);
	}
}
