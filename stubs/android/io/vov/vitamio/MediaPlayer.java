package io.vov.vitamio;

/**
 * Stand-in for the Vitamio SDK's MediaPlayer: here a wrapper around the platform
 * android.media.MediaPlayer that io.vov.vitamio.widget.VideoView plays through, handed to the
 * Vitamio listener types.
 */
public class MediaPlayer {
	public interface OnPreparedListener {
		public void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		public void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		public boolean onError(MediaPlayer mp, int what, int extra);
	}

	private final android.media.MediaPlayer mPlayer;

	public MediaPlayer(android.media.MediaPlayer player) {
		mPlayer = player;
	}
}
