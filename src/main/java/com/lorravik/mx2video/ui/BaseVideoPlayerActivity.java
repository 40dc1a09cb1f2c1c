package com.lorravik.mx2video.ui;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.gson.JsonParser;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.mx2video.BaseDbHandler;
import com.lorravik.mx2video.BasePlaylist;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mx2video.VitamioVideoViewHelper;

/**
 * Plays a playlist part after part through VitamioVideoViewHelper. Intent extras: "playlist"
 * (BasePlaylist json), "position" (ms in the part), "part" (index) and "mode" ("sd"/"hd"). The
 * place reached is saved in the history on pause.
 */
public class BaseVideoPlayerActivity extends Activity {
	protected BaseVideoPlayerActivity me;
	protected boolean enableHD = true;
	protected boolean enableShare = true;

	protected String mVideoId;
	protected BasePlaylist mPlaylist;
	protected String mVideoUrlMode = "sd";
	protected int mPart = 0;
	/**
	 * Where to start the part once it is prepared (0: from its start).
	 */
	protected long mPosition = 0;
	// The last part has ended: the history then starts the playlist again
	protected boolean mEnded = false;
	protected VitamioVideoViewHelper helper;

	protected final int MENU_HD = 5;
	protected final int MENU_SHARE = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String s = extras.getString("playlist");
			if (s != null) mPlaylist = new BasePlaylist(JsonParser.parseString(s).getAsJsonObject());
			mPosition = extras.getLong("position", 0);
			mPart = extras.getInt("part", 0);
			mVideoUrlMode = extras.getString("mode", mVideoUrlMode);
		}

		// A subclass may finish here when the intent names no video.
		processVideoId();
		if (isFinishing()) return;
		if (mPlaylist == null || mPlaylist.mPlaylist.size() == 0) {
			finish();
			return;
		}
		init();
	}

	/**
	 * The video id: the data Uri's scheme specific part ("mx:serie/chapter" gives
	 * "serie/chapter"), else the playlist's stub.
	 */
	protected void processVideoId() {
		Uri uri = getIntent().getData();
		if (uri != null) {
			mVideoId = uri.getEncodedSchemeSpecificPart();
		} else if (mPlaylist != null) {
			mVideoId = mPlaylist.mStub;
		}
	}

	protected void init() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		helper = new VitamioVideoViewHelper();
		helper.init(this);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		root.addView(helper.setupView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(root);
		helper.setupMediaController();

		helper.setOnPreparedListener(new VitamioVideoViewHelper.vtmCallback() {
			@Override
			public void callback(Object... params) {
				if (mPosition > 0) {
					helper.seekTo(mPosition);
					mPosition = 0;
				}
				helper.start();
			}
		});
		helper.setOnCompletionListener(new VitamioVideoViewHelper.vtmCallback() {
			@Override
			public void callback(Object... params) {
				mPosition = 0;
				if (mPart + 1 < mPlaylist.mPlaylist.size()) {
					mPart++;
					playPart();
				} else {
					mPart = 0;
					mEnded = true;
					finish();
				}
			}
		});
		helper.setOnErrorListener(new VitamioVideoViewHelper.vtmCallback() {
			@Override
			public void callback(Object... params) {
				helper.alert(me);
			}
		});

		playPart();
	}

	/**
	 * Plays part mPart; a part without urls has them resolved by the engine first, off the main
	 * thread.
	 */
	protected void playPart() {
		BasePlaylist.BaseVideo video = mPlaylist.mPlaylist.get(mPart);
		if (video.mVideoUrl != null || video.mVideoUrlHD != null) {
			playUrl();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				mPlaylist.runJsAll();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) playUrl();
					}
				});
			}
		}).start();
	}

	// "hd" plays the HD url when there is one; each mode falls back on the other url.
	protected void playUrl() {
		BasePlaylist.BaseVideo video = mPlaylist.mPlaylist.get(mPart);
		String url = video.mVideoUrl;
		if (url == null || ("hd".equals(mVideoUrlMode) && video.mVideoUrlHD != null)) {
			url = video.mVideoUrlHD;
		}
		if (url == null) {
			helper.alert(me);
			return;
		}
		setTitle(mPlaylist.mTitle + ((mPlaylist.mPlaylist.size() > 1) ? " - " + video.mLabel : ""));
		helper.setVideoURI(Uri.parse(url));
		helper.start();
	}

	/**
	 * Saves the playlist with the part, position and mode reached in the history table.
	 */
	protected void saveHistory() {
		BaseDbHandler.History h = new BaseDbHandler.History(mVideoId, mPlaylist.mTitle, mPlaylist.mImage, mPosition);
		h.duration = Math.max(helper.getDuration(), 0);
		h.playlist = mPlaylist;
		h.part = mPart;
		h.mode = mVideoUrlMode;
		VDOApp.db.addHistory(h);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseApplication.app.activityNow = this;
		if (helper != null) helper.start();
	}

	@Override
	protected void onPause() {
		if (helper != null) {
			// Before the part is prepared the position is 0: the one to start at is kept.
			long p = helper.getCurrentPosition();
			if (!mEnded && p > 0) mPosition = p;
			helper.pause();
			saveHistory();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (helper != null) helper.stopPlayback();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (enableHD) {
			menu.add(Menu.FIRST, MENU_HD, 0, "HD / SD").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Plays the part again in the other mode, from where it is.
					mVideoUrlMode = "hd".equals(mVideoUrlMode) ? "sd" : "hd";
					long p = helper.getCurrentPosition();
					if (p > 0) mPosition = p;
					MxUtil.showToast(mVideoUrlMode.toUpperCase(), me);
					playPart();
					return true;
				}
			});
		}
		if (enableShare) {
			menu.add(Menu.FIRST, MENU_SHARE, 0, VDOApp._l(R.string.share)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					VDOApp.f.shareClip(mPlaylist.mTitle, mVideoId, me);
					return true;
				}
			});
		}
		return true;
	}
}
