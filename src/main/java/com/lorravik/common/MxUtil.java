/*
 * Static helpers with no shared state: toasts that work from any thread, a one-button dialog, a
 * single notification that opens the app, an MD5 hex digest, and blocking HTTP GET and POST. Every
 * HTTP entry point passes through HTTPRequest; they differ only in referer, user agent and form
 * body, and each failure becomes an empty string. The HTTP calls block, so they belong off the
 * main thread.
 */
package com.lorravik.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

//
// Static helpers: toasts, dialogs, notifications, md5 and plain HTTP
//
public class MxUtil {
	/**
	 * Channel id, used only on Android O and later.
	 */
	static final String NOTIFICATION_CHANNEL = "mx_notification";
	/**
	 * Every notification uses this one id, so each new one replaces the one before.
	 */
	static final int NOTIFICATION_ID = 1;
	/**
	 * User agent sent only by HTTPGet2.
	 */
	static final String DESKTOP_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

	public static void showToast(final String message, final Context context) {
		// The script engine calls this from its own thread; toasts need the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Must run on act's UI thread. The OK button only closes the dialog.
	 */
	public static void showDlg(String message, Activity act, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	public static void showNotification(int icon, String title, String text, Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O a notification must name a channel, so the channel is created before the
		// builder uses its id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setAutoCancel(true);

		// Opens the app when touched
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (i != null) {
			// Android 12 and later require a mutability flag on a PendingIntent, so FLAG_IMMUTABLE
			// is passed there and no flags are passed before.
			int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0;
			builder.setContentIntent(PendingIntent.getActivity(context, 0, i, flags));
		}
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, giving 32 characters. Masking with
				// 0xff stops sign extension, so byte -1 gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception ex) {
			// If the digest or the UTF-8 encoding fails, an empty string is returned.
			return "";
		}
	}

	// ------------------------------------------------------
	// HTTP: each returns the body, or "" on failure
	// ------------------------------------------------------
	public static String HTTPGet(String url) {
		return HTTPRequest(url, null, null, null);
	}

	public static String HTTPGet(String url, String referer) {
		return HTTPRequest(url, referer, null, null);
	}

	// For pages that answer a desktop browser differently
	public static String HTTPGet2(String url) {
		return HTTPRequest(url, null, DESKTOP_AGENT, null);
	}

	// nameValuePairs: name, value, name, value...
	public static String HTTPPost(String url, String[] nameValuePairs) {
		StringBuilder post = new StringBuilder();
		try {
			// Stepping in pairs drops an odd trailing name: {"a","1","b"} gives "a=1". A null
			// array throws inside the try and returns "".
			for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
				if (post.length() > 0) post.append('&');
				post.append(URLEncoder.encode(nameValuePairs[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(nameValuePairs[i + 1], "UTF-8"));
			}
		} catch (Exception ex) {
			return "";
		}
		return HTTPRequest(url, null, null, post.toString());
	}

	static String HTTPRequest(String url, String referer, String agent, String post) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 20 seconds to connect and 30 seconds between reads.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			if (referer != null) conn.setRequestProperty("Referer", referer);
			if (agent != null) conn.setRequestProperty("User-Agent", agent);
			// A null post sends a GET. Any non-null post, even an empty one, sends a POST.
			if (post != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(post.getBytes("UTF-8"));
				os.close();
			}
			// The body is always decoded as UTF-8. An error status of 400 or above makes
			// getInputStream throw, so that response also returns "".
			Reader r = new InputStreamReader(conn.getInputStream(), "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = r.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
			r.close();
			return sb.toString();
		} catch (Exception ex) {
			Log.d("MxLog", "HTTP fail " + url + " " + ex);
			return "";
		} finally {
			// Disconnect runs on both success and failure.
			if (conn != null) conn.disconnect();
		}
	}
}
