/*
 * Plays one video, taking its id from the data URI of the starting intent, and adds player menu
 * items for download, episode info and next episode. processVideoId either stores the id in
 * mVideoId or logs and finishes the activity. The menu actions read mPlaylist, whose mStub holds a
 * "serie/chapter" pair, and hand it to the app's WWApp.f helpers.
 */
package com.galsatra.watchwhat.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.keyes.youtube.YouTubeUtility;
import com.lorravik.mx2video.ui.BaseVideoPlayerActivity;
import com.galsatra.watchwhat.WWApp;

public class PlayerActivity extends BaseVideoPlayerActivity{

	/* Lifecycle Activity function */
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		// Both flags are cleared before super.onCreate, so they already hold false while the base
		// creation runs.
		enableHD = false;
		enableShare = false;
		
		super.onCreate(pSavedInstanceState);
	}
	
	@Override
	protected void init(){
		super.init();
	}
	
	@Override
	protected void processVideoId(){
		
		Uri lVideoIdUri = getIntent().getData();
				
		if(lVideoIdUri == null){
			Log.i(this.getClass().getSimpleName(), "No video ID was specified in the intent.  Closing video activity.");
			finish();
			return;
		}

		String lVideoSchemeStr = lVideoIdUri.getScheme();
		// For a URI shaped like scheme:ID this is the bare ID; for an http URL it is the
		// "//host/path?query" remainder that is parsed below.
		String lVideoIdStr = lVideoIdUri.getEncodedSchemeSpecificPart();
		
		if(lVideoIdStr == null){
			Log.i(this.getClass().getSimpleName(), "No video ID was specified in the intent.  Closing video activity.");
			finish();
			return;
		}
		
		// Only the plain "http" scheme is parsed as a YouTube URL; any other scheme, https
		// included, uses the scheme-specific part itself as the id.
		if(lVideoSchemeStr.equals("http")){
			lVideoIdStr = YouTubeUtility.getYouTubeIdFromUrl(lVideoIdStr);
			// An empty result means no id could be found in the URL, so the player closes just as
			// it does for a missing URI.
			if(lVideoIdStr.length() < 1){
				Log.i(this.getClass().getSimpleName(), "No video ID was specified in the intent.  Closing video activity.");
				finish();
				return;
			}
		}
	
		mVideoId = lVideoIdStr;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The download item appears only while the app's "downloaderEnable" boolean is on.
		if (WWApp.getB("downloaderEnable"))
			menu.add(Menu.FIRST, 7, 0, "Download...")
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
	            public boolean onMenuItemClick(MenuItem item) {
					WWApp.f.startNewDownloadPlaylist(mPlaylist, mVideoUrlMode,me);
					return true;
				}
			});
		
		// info
		menu.add(Menu.FIRST, 8, 0, "Episode Info...")
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	        public boolean onMenuItemClick(MenuItem item) {
	        	
	        	// mStub must hold both parts, e.g. "show/ep-3" gives stub[1]="ep-3" as the second
	        	// argument and stub[0]="show" as the third.
	        	String[] stub = mPlaylist.mStub.split("/");
				WWApp.f.startChapterInfo(mPlaylist.mTitle,stub[1],stub[0],me);
	        	
	        	return true;
	        }
	    });
		
		// next
		menu.add(Menu.FIRST, 9, 0, "Next Episode...")
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	        public boolean onMenuItemClick(MenuItem item) {
	        	
	        	// Only the chapter half of mStub is passed on to look up the following episode.
	        	String chapter_stub=mPlaylist.mStub.split("/")[1];
	        	WWApp.f.startChapterInfoNext(chapter_stub,me);
	        	
				return true;
	        }
	    });

		return true;
	}


}
