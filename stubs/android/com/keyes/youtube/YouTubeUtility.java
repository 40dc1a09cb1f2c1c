package com.keyes.youtube;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the keyes YouTube player library's URL helper: reads the video id from a YouTube
 * URL (also from a scheme-less "//host/path?query").
 */
public class YouTubeUtility {
	private static final Pattern[] ID_PATTERNS = {
		Pattern.compile("[?&]v=([\\w-]+)"),
		Pattern.compile("youtu\\.be/([\\w-]+)"),
		Pattern.compile("/(?:embed|v)/([\\w-]+)"),
	};

	/**
	 * Returns "" when the URL names no video.
	 */
	public static String getYouTubeIdFromUrl(String url) {
		if (url == null) return "";
		for (Pattern p : ID_PATTERNS) {
			Matcher m = p.matcher(url);
			if (m.find()) return m.group(1);
		}
		return "";
	}
}
