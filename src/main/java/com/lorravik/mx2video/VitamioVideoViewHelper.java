/*
 * Wraps video playback so callers can use either the Vitamio VideoView or the platform VideoView
 * through one API. init decides whether Vitamio is used, from Vitamio's setup result and the
 * "vitamio_enable" preference. setupView then builds the matching view, and every later method
 * branches on enable to reach vVideo or oVideo, or goes through base by reflection. Both view
 * subclasses report start and pause to an optional PlayPauseListener, and the listener setters
 * adapt each library's callbacks to the single vtmCallback form. init must come before setupView,
 * and setupView before the playback methods, which dereference whichever view enable selects.
 */
package com.lorravik.mx2video;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

import com.lorravik.common.MxUtil;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.lang.reflect.Method;

public class VitamioVideoViewHelper {
    /**
     * Receives the arguments of a player event. The first argument is a Vitamio or an
     * android.media MediaPlayer, depending on which view is active, so handlers must not assume
     * one type.
     */
    public interface vtmCallback {
        public void callback(Object... params);
    }
    public interface PlayPauseListener {
        void onPlay();
        void onPause();
    }
    /**
     * Both are set by init. isVitamioInstalled records whether Vitamio set up; enable copies that
     * result unless the user preference turns Vitamio off.
     */
    public Boolean isVitamioInstalled = false;
    public Boolean enable = false;
    public Context context;
    /**
     * The view created by setupView; call() dispatches to it by reflection.
     */
    public View base;
    public MxVideoView oVideo;
    public MxVVideoView vVideo;
    public MediaController.MediaPlayerControl mediaPlayerControl;
    public static class MxVVideoView extends VideoView {
        private PlayPauseListener mListener;

        public MxVVideoView(Context context) {
            super(context);
        }

        public MxVVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MxVVideoView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public void setPlayPauseListener(PlayPauseListener listener) {
            mListener = listener;
        }

        /**
         * The listener is told only after the base pause has returned; with no listener set, this
         * behaves like the base class.
         */
        @Override
        public void pause() {
            super.pause();
            if (mListener != null)
                mListener.onPause();
        }

        @Override
        public void start() {
            super.start();
            if (mListener != null)
                mListener.onPlay();
        }
    }
    public static class MxVideoView extends android.widget.VideoView {
        private PlayPauseListener mListener;

        public MxVideoView(Context context) {
            super(context);
        }

        public MxVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MxVideoView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public void setPlayPauseListener(PlayPauseListener listener) {
            mListener = listener;
        }

        @Override
        public void pause() {
            super.pause();
            if (mListener != null)
                mListener.onPause();
        }

        @Override
        public void start() {
            super.start();
            if (mListener != null)
                mListener.onPlay();
        }
    }

    /**
     * Stores the context for setupView and setupMediaController; the cast means the context must
     * be an Activity. Returns true only when Vitamio initialized and the "vitamio_enable"
     * preference (default true) is not false.
     */
    public Boolean init(Context context) {
        this.context = context;
        enable = isVitamioInstalled = VDOApp.f.vitamioInit((Activity)context);
        if(isVitamioInstalled && !VDOApp.getPref().getBoolean("vitamio_enable", true)) {
            enable = false;
        }
        return enable;
    }

    /**
     * When Vitamio is installed, this shows a dialog suggesting an external player and returns
     * false. Otherwise it returns whatever vitamioDialog returns.
     */
    public Boolean alert(Context context) {
        Boolean r = false;
        if(isVitamioInstalled) {
            MxUtil.showDlg(VDOApp._l(R.string.go_use_external_player),(Activity)context,"Video error");
        }
        else {
            r = VDOApp.f.vitamioDialog((Activity)context);
        }
        return r;
    }

    /**
     * Creates only one of the two views, chosen by enable, and clears the other field so the
     * unused one stays null. Call this after init, since enable is false before it runs.
     */
    public View setupView() {
        View v = null;
        this.vVideo = null;
        this.oVideo = null;
        if(this.enable) {
            this.vVideo = new MxVVideoView(this.context);
            this.base = v = this.vVideo;
        }
        else {
            this.oVideo = new MxVideoView(context);
            this.base = v = this.oVideo;
        }
        return v;
    }

    // Invokes a no-argument method by name on whichever video view is active.
    public Object call(String funcName, Object... params) {
        Object r = null;
        try {
            // Looks the method up on base's runtime class, so the same name reaches whichever
            // subclass setupView created. Any lookup or invocation exception is printed and null
            // is returned.
            Method m = this.base.getClass().getMethod(funcName);
            r = m.invoke(this.base,params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Each library needs its own MediaController type; the controller is hidden right after being
     * attached, so it starts hidden.
     */
    public void setupMediaController() {
        if(this.enable) {
            io.vov.vitamio.widget.MediaController v = new io.vov.vitamio.widget.MediaController(this.context);
            this.vVideo.setMediaController(v);
            v.hide();
        }
        else {
            MediaController v = new MediaController(this.context);
            this.oVideo.setMediaController(v);
            v.hide();
        }
    }

    public void stopPlayback() {
        if(this.enable) this.vVideo.stopPlayback();
        else this.oVideo.stopPlayback();
    }

    public void setVideoURI(Uri uri) {
        if(this.enable) this.vVideo.setVideoURI(uri);
        else this.oVideo.setVideoURI(uri);
    }

    public boolean canSeekForward() {
        return this.enable?this.vVideo.canSeekForward():this.oVideo.canSeekForward();
    }

    /**
     * The platform VideoView takes int milliseconds, so the long is narrowed for it; Vitamio takes
     * the long as is.
     */
    public void seekTo(long point) {
        if(this.enable) this.vVideo.seekTo(point);
        else this.oVideo.seekTo((int)point);
    }

    /**
     * Goes through call(), so the Boolean comes from the active view's isPlaying by reflection and
     * is unboxed here.
     */
    public boolean isPlaying() {
        return (Boolean)this.call("isPlaying");
    }

    /**
     * start and pause also go through call() and reach the overridden methods above, so the
     * PlayPauseListener fires.
     */
    public void start() {
        this.call("start");
    }

    public void pause() {
        this.call("pause");
    }

    public long getCurrentPosition() {
        return this.enable?this.vVideo.getCurrentPosition():this.oVideo.getCurrentPosition();
    }

    public long getDuration() {
        return this.enable?this.vVideo.getDuration():this.oVideo.getDuration();
    }

    /**
     * Wraps the callback in the active library's listener type; the callback receives that
     * library's MediaPlayer.
     */
    public void setOnPreparedListener(final vtmCallback c) {
        if(this.enable) this.vVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                c.callback(mp);
            }
        });
        else this.oVideo.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(android.media.MediaPlayer mp) {
                c.callback(mp);
            }
        });
    }

    public void setOnCompletionListener(final vtmCallback c) {
        if(this.enable) this.vVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                c.callback(mp);
            }
        });
        else this.oVideo.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(android.media.MediaPlayer mp) {
                c.callback(mp);
            }
        });
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        if(this.enable) this.vVideo.setPlayPauseListener(listener);
        else this.oVideo.setPlayPauseListener(listener);
    }

    /**
     * Passes player, what and extra to the callback in that order. Returning false reports the
     * error as unhandled, which for the platform player means the completion listener is then
     * called.
     */
    public void setOnErrorListener(final vtmCallback c) {
        if(this.enable) this.vVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                c.callback(mp, what, extra);
                return false;
            }
        });
        else this.oVideo.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                c.callback(mp, what, extra);
                return false;
            }
        });
    }
}
