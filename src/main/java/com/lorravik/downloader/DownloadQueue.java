package com.lorravik.downloader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Downloads the queued entries one at a time on its own thread, to the app's storage, and keeps
 * each row's status and progress up to date.
 */
public class DownloadQueue {
	/**
	 * Entries the queue has finished with (done or failed), oldest first.
	 */
	public List<DownloadEntry> mHistory = new ArrayList<>();

	protected Context mContext;
	protected LinkedList<DownloadEntry> mQueue = new LinkedList<DownloadEntry>();
	protected Thread mThread = null;

	public DownloadQueue(Context context) {
		mContext = context;
	}

	/**
	 * Stores the entry as queued and starts the download thread when it is not running.
	 */
	public void add(DownloadEntry e) {
		e._status = DownloadEntry.STATUS_QUEUED;
		e.insert();
		synchronized (this) {
			mQueue.add(e);
			if (mThread == null) {
				mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						runQueue();
					}
				});
				mThread.start();
			}
		}
	}

	protected void runQueue() {
		while (true) {
			DownloadEntry e;
			synchronized (this) {
				e = mQueue.poll();
				if (e == null) {
					mThread = null;
					return;
				}
			}
			download(e);
			mHistory.add(e);
		}
	}

	protected File getDir() {
		File dir = mContext.getExternalFilesDir("download");
		if (dir == null) {
			dir = new File(mContext.getFilesDir(), "download");
		}
		dir.mkdirs();
		return dir;
	}

	protected void download(DownloadEntry e) {
		File file = null;
		HttpURLConnection c = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			file = new File(getDir(), e.getS("file"));
			e.data_parsed.addProperty("file", file.getAbsolutePath());
			e._status = DownloadEntry.STATUS_RUNNING;
			e.update();

			c = (HttpURLConnection) new URL(e.getS("url")).openConnection();
			long total = c.getContentLength();
			in = c.getInputStream();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			int n;
			int progress = 0;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				// The row is written once per percent, not once per buffer.
				if (total > 0 && (int)(done * 100 / total) != progress) {
					progress = (int)(done * 100 / total);
					e.data_parsed.addProperty("progress", progress);
					e.update();
				}
			}
			e.data_parsed.addProperty("progress", 100);
			e._status = DownloadEntry.STATUS_DONE;
		} catch (Exception ex) {
			Log.d("MxLog", "download failed " + e.getS("url") + " : " + ex);
			e._status = DownloadEntry.STATUS_FAILED;
		} finally {
			try { if (in != null) in.close(); } catch (Exception ex) {}
			try { if (out != null) out.close(); } catch (Exception ex) {}
			if (c != null) c.disconnect();
		}
		if (e._status.equals(DownloadEntry.STATUS_FAILED) && file != null) {
			// no half file is left behind
			file.delete();
		}
		e.update();
	}
}
