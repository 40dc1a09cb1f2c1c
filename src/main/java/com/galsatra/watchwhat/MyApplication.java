package com.galsatra.watchwhat;

import com.lorravik.common.ui.BaseApplication;

public class MyApplication extends BaseApplication {

	@Override
	public void onCreate() {
		// The constants must be set before the script engine starts: jsConstant reads them.
		WWApp.init(this);
		super.onCreate();

		// Checks the favourites for new chapters; it waits for the engine, so off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DbFavorite.updateLastChapterAll();
			}
		}).start();
	}

}
