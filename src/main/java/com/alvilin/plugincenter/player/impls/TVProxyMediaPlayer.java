package com.alvilin.plugincenter.player.impls;

import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.alvilin.mediacenter.player.AbsMediaPlayer;

/**
 * 
 * The TVProxyMediaPlayer extends AbsMediaPlayer and wraps an instance of AbsMediaPlayer.
 * 
 * Client use the AbsMediaPlayer interface to control media playing.
 */
public class TVProxyMediaPlayer extends AbsMediaPlayer {
    private static final String TAG = "TVProxyPlayer";

    /**
     * The wrapped player; every delegating call uses it without a null check.
     */
    private final AbsMediaPlayer mMediaPlayer;
    /**
     * Last requested path, kept for isPlayingAd.
     */
    private String mPath;
    private boolean mIsLiveProgram;

    public TVProxyMediaPlayer(AbsMediaPlayer mediaPlayer, boolean isLive) {
        Log.d(TAG, "Creating a new mediaplayer :::::::: " + mediaPlayer);
        mMediaPlayer = mediaPlayer;
        mIsLiveProgram = isLive;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void start() {
        Log.d(TAG, "start");
        mMediaPlayer.start();
    }

    public void stop() {
        Log.d(TAG, "stop");
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        mMediaPlayer.pause();
    }

    @Override
    public void prepare() {
        Log.d(TAG, "prepare");
        mMediaPlayer.prepare();
    }

    @Override
    public void prepareAsync() {
        Log.d(TAG, "prepareAsync");
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void release() {
        Log.d(TAG, "release start");
        mMediaPlayer.release();
        Log.d(TAG, "release finish");
    }

    @Override
    public void reset() {
        mMediaPlayer.reset();
    }

    @Override
    public void seekTo(int msec) {
        mMediaPlayer.seekTo(msec);
    }

    /**
     * The overloads chain with offset 0 and videoDelay 0 into the three-argument form, so the path
     * check applies to all of them.
     */
    public void setDataSource(String path) {
        setDataSource(path, 0);
    }

    @Override
    public void setDataSource(String path, int offset) {
        setDataSource(path, offset, 0);
    }

    @Override
    public void setDataSource(String path, int offset, int videoDelay) {
        Log.d(TAG, "setDataSource, path=" + path + ", offset=" + offset + ", videoDelay"
                + videoDelay);
        // Stored before isPlayingAd runs, because that check reads mPath.
        mPath = path;
        if (isPlayingAd()) {
            if (mMediaPlayer.isVlcMediaPlayer()) {
                // The replacement value depends on the wrapped player's type: the string "error"
                // for VLC, null otherwise.
                mMediaPlayer.setDataSource("error", offset, videoDelay);
            } else {
                mMediaPlayer.setDataSource(null, offset, videoDelay);
            }
        } else {
            mMediaPlayer.setDataSource(path, offset, videoDelay);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void setDisplay(SurfaceHolder holder, int pixelFormat) {
        mMediaPlayer.setDisplay(holder, pixelFormat);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int invoke(Parcel request, Parcel reply) {
        return mMediaPlayer.invoke(request, reply);
    }

    @Override
    public float getFrameRate() {
        return mMediaPlayer.getFrameRate();
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        // Listeners register directly on the wrapped player; the proxy adds no handling of its
        // own.
        mMediaPlayer.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mMediaPlayer.setOnCompletionListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mMediaPlayer.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mMediaPlayer.setOnInfoListener(listener);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mMediaPlayer.setOnPreparedListener(listener);
    }

    /**
     * it's ad play , if not live program and the path not from local 127.0.0.1.
     */
    private boolean isPlayingAd() {
        // An empty or null path is never treated as an ad, and a live program always returns false
        // whatever the path is.
        return !mIsLiveProgram && !TextUtils.isEmpty(mPath) && !mPath.contains("127.0.0.1");
    }

    @Override
    public void setOnProgressUpdateListener(OnProgressUpdateListener l) {
        mMediaPlayer.setOnProgressUpdateListener(l);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mMediaPlayer.setOnVideoSizeChangedListener(l);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        mMediaPlayer.setOnSeekCompleteListener(l);
    }
}
