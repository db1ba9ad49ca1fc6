package com.alvilin.mediacenter.player;

import android.os.Parcel;
import android.view.SurfaceHolder;

/**
 * The media player surface that the plug-in plays through. Callbacks name the AbsMediaPlayer they
 * come from.
 */
public abstract class AbsMediaPlayer {

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(AbsMediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(AbsMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(AbsMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(AbsMediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(AbsMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(AbsMediaPlayer mp);
    }

    /**
     * Progress listeners are accepted and passed on; the system player reports no progress.
     */
    public interface OnProgressUpdateListener {
    }

    /**
     * Hands out the system player for every decoder type: no software (VLC) player is carried, so
     * callers treat the result as hardware decoding. The second argument chose among player
     * builds that this plug-in does not carry.
     */
    public static AbsMediaPlayer getMediaPlayer(int decoderType, boolean unused) {
        return new SystemMediaPlayer();
    }

    public boolean isVlcMediaPlayer() {
        return false;
    }

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract int getVideoHeight();

    public abstract int getVideoWidth();

    public abstract boolean isPlaying();

    public abstract void start();

    public abstract void pause();

    public abstract void prepare();

    public abstract void prepareAsync();

    public abstract void release();

    public abstract void reset();

    public abstract void seekTo(int msec);

    public abstract void setDataSource(String path, int offset);

    /**
     * Plays path from offset ms when offset is positive. videoDelay shifts the picture against the
     * sound on players that support it.
     */
    public abstract void setDataSource(String path, int offset, int videoDelay);

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract void setDisplay(SurfaceHolder holder, int pixelFormat);

    public abstract void setScreenOnWhilePlaying(boolean screenOn);

    public abstract int invoke(Parcel request, Parcel reply);

    public abstract float getFrameRate();

    public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public abstract void setOnCompletionListener(OnCompletionListener listener);

    public abstract void setOnErrorListener(OnErrorListener listener);

    public abstract void setOnInfoListener(OnInfoListener listener);

    public abstract void setOnPreparedListener(OnPreparedListener listener);

    public abstract void setOnProgressUpdateListener(OnProgressUpdateListener listener);

    public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);
}
