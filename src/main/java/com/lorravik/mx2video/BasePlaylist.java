package com.lorravik.mx2video;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A video made of parts (one mirror of a chapter). Each part keeps the engine's part object in
 * mData; its urls are resolved by runJsAll. Stored as json:
 * {title, stub, image, playlist: [{label, data, url, url_hd}]}.
 */
public class BasePlaylist {
	public String mTitle;
	/**
	 * "serie/chapter"
	 */
	public String mStub;
	public String mImage;
	public List<BaseVideo> mPlaylist = new ArrayList<BaseVideo>();

	public static class BaseVideo {
		public String mLabel;
		public JsonObject mData;
		public String mVideoUrl;
		public String mVideoUrlHD;

		public BaseVideo(JsonObject data) {
			mData = data;
			mLabel = getS(data, "label");
		}
	}

	public BasePlaylist(String title, String stub, String image, JsonArray parts) {
		mTitle = title;
		mStub = stub;
		mImage = image;
		for (int i = 0; i < parts.size(); i++) {
			mPlaylist.add(new BaseVideo(parts.get(i).getAsJsonObject()));
		}
	}

	public BasePlaylist(JsonObject o) {
		mTitle = getS(o, "title");
		mStub = getS(o, "stub");
		mImage = getS(o, "image");
		JsonArray arr = o.get("playlist").getAsJsonArray();
		for (int i = 0; i < arr.size(); i++) {
			JsonObject v = arr.get(i).getAsJsonObject();
			BaseVideo video = new BaseVideo(v.get("data").getAsJsonObject());
			video.mLabel = getS(v, "label");
			video.mVideoUrl = getS(v, "url");
			video.mVideoUrlHD = getS(v, "url_hd");
			mPlaylist.add(video);
		}
	}

	public JsonObject getAsJson() {
		JsonObject o = new JsonObject();
		o.addProperty("title", mTitle);
		o.addProperty("stub", mStub);
		o.addProperty("image", mImage);
		JsonArray arr = new JsonArray();
		for (BaseVideo video : mPlaylist) {
			JsonObject v = new JsonObject();
			v.addProperty("label", video.mLabel);
			v.add("data", video.mData);
			v.addProperty("url", video.mVideoUrl);
			v.addProperty("url_hd", video.mVideoUrlHD);
			arr.add(v);
		}
		o.add("playlist", arr);
		return o;
	}

	/**
	 * Asks the engine for every part's urls: api_video_url(part, return_id) answers
	 * {data: {url, url_hd}}. Blocks until each answer, so call it off the main thread. A part
	 * without an answer keeps its urls as they were.
	 */
	public void runJsAll() {
		BaseApplication.app.waitJsReady();
		for (BaseVideo video : mPlaylist) {
			JsonObject res = BaseApplication.app.jsRunWaitCallback("api_video_url(" + video.mData.toString() + ",return_id)");
			try {
				JsonObject data = res.get("data").getAsJsonObject();
				video.mVideoUrl = getS(data, "url");
				video.mVideoUrlHD = getS(data, "url_hd");
			} catch (Exception e) {
			}
		}
	}

	// The string at key, or null when it is absent or json null.
	static String getS(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return (e == null || e.isJsonNull()) ? null : e.getAsString();
	}
}
