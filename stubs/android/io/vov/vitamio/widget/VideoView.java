package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

/**
 * Stand-in for the Vitamio SDK's VideoView. It plays through the platform android.media.MediaPlayer
 * and hands the Vitamio listeners an io.vov.vitamio.MediaPlayer wrapping it. The player is
 * prepared as soon as a URI is set; the surface is attached whenever it exists.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	private android.media.MediaPlayer mPlayer = null;
	private SurfaceHolder mHolder = null;
	private Uri mUri = null;
	private boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	private long mSeekWhenPrepared = 0;
	private MediaController mMediaController = null;
	private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
	private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
	private MediaPlayer.OnErrorListener mOnErrorListener = null;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	public void setVideoURI(Uri uri) {
		mUri = uri;
		mSeekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	private void openVideo() {
		release();
		if (mUri == null) return;
		final android.media.MediaPlayer player = mPlayer = new android.media.MediaPlayer();
		final MediaPlayer wrapper = new MediaPlayer(player);
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				mPrepared = true;
				if (mSeekWhenPrepared != 0) player.seekTo((int)mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
				if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(wrapper);
				if (mStartWhenPrepared && mPlayer == player) start();
			}
		});
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				mStartWhenPrepared = false;
				if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(wrapper);
			}
		});
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				return error(wrapper, what, extra);
			}
		});
		try {
			player.setDataSource(getContext(), mUri);
			if (mHolder != null) player.setDisplay(mHolder);
			player.prepareAsync();
		} catch (Exception e) {
			error(wrapper, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	// Playback stops on any error; the listener is told, and nothing else is shown.
	private boolean error(MediaPlayer wrapper, int what, int extra) {
		mPrepared = false;
		mStartWhenPrepared = false;
		// The listener's return value is ignored here, and true is always returned. In Vitamio's
		// VideoView, a listener that returns false, or no listener, leads to an error dialog.
		if (mOnErrorListener != null) mOnErrorListener.onError(wrapper, what, extra);
		return true;
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
	}

	public void start() {
		if (mPrepared) mPlayer.start();
		mStartWhenPrepared = true;
	}

	public void pause() {
		if (mPrepared && mPlayer.isPlaying()) mPlayer.pause();
		mStartWhenPrepared = false;
	}

	public void stopPlayback() {
		if (mPlayer != null) mPlayer.stop();
		release();
		mStartWhenPrepared = false;
	}

	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	public boolean canSeekForward() {
		return mPrepared;
	}

	public void seekTo(long msec) {
		if (mPrepared) mPlayer.seekTo((int)msec);
		else mSeekWhenPrepared = msec;
	}

	public long getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	public long getDuration() {
		return mPrepared ? mPlayer.getDuration() : -1;
	}

	// The stand-in controller has no controls; it is only kept.
	public void setMediaController(MediaController controller) {
		mMediaController = controller;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mPlayer != null) mPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		if (mPlayer != null) mPlayer.setDisplay(null);
	}
}
