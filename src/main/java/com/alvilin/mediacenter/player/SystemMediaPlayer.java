/*
 * Adapts android.media.MediaPlayer to AbsMediaPlayer. The constructor registers this object as all
 * seven of the system player's listeners. Each system callback is then forwarded to the matching
 * AbsMediaPlayer listener, with this object as its source. Callers call setDataSource first and
 * then prepare or prepareAsync. mHasSource holds whether the last source was accepted, and a
 * rejected source skips preparing. The offset given with the source is applied by a seek when the
 * player becomes prepared.
 */
package com.alvilin.mediacenter.player;

import android.media.MediaPlayer;
import android.os.Parcel;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * AbsMediaPlayer over the system's android.media.MediaPlayer: calls are forwarded and the system
 * callbacks come back as AbsMediaPlayer callbacks from this player.
 */
class SystemMediaPlayer extends AbsMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener {
    private static final String TAG = "SystemMediaPlayer";

    private final MediaPlayer mPlayer = new MediaPlayer();
    private OnBufferingUpdateListener mBufferingListener;
    private OnCompletionListener mCompletionListener;
    private OnErrorListener mErrorListener;
    private OnInfoListener mInfoListener;
    private OnPreparedListener mPreparedListener;
    private OnVideoSizeChangedListener mVideoSizeListener;
    private OnSeekCompleteListener mSeekCompleteListener;
    /**
     * Stored by setDataSource, and read only in onPrepared, where values of 0 or less mean no
     * seek.
     */
    private int mOffset;
    // false while no data source took, so preparing is left to the error already reported
    private boolean mHasSource;

    /**
     * Without these registrations the system player's events would never reach this class, and no
     * AbsMediaPlayer listener would hear anything.
     */
    SystemMediaPlayer() {
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public void start() {
        mPlayer.start();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void prepare() {
        // Skipped when no source was accepted. A synchronous prepare that throws is reported
        // through onError with the same MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO codes as a rejected
        // source.
        if (mHasSource) {
            try {
                mPlayer.prepare();
            } catch (Exception e) {
                Log.w(TAG, "prepare failed", e);
                onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    @Override
    public void prepareAsync() {
        if (mHasSource) {
            // Nothing is caught here. The result arrives later through onPrepared or onError.
            mPlayer.prepareAsync();
        }
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public void reset() {
        // Cleared so that a prepare after reset does nothing until setDataSource accepts a new
        // path.
        mHasSource = false;
        mPlayer.reset();
    }

    @Override
    public void seekTo(int msec) {
        mPlayer.seekTo(msec);
    }

    @Override
    public void setDataSource(String path, int offset) {
        setDataSource(path, offset, 0);
    }

    /**
     * A null or failing path is reported through the error listener. The system player has no
     * picture delay, so videoDelay is not used.
     */
    @Override
    public void setDataSource(String path, int offset, int videoDelay) {
        mOffset = offset;
        // Cleared before trying the new path. A path that fails after an earlier good one
        // therefore still leaves preparing disabled.
        mHasSource = false;
        if (path != null) {
            try {
                mPlayer.setDataSource(path);
                mHasSource = true;
            } catch (Exception e) {
                Log.w(TAG, "setDataSource failed: " + path, e);
            }
        }
        // A null path and a path the system player rejects both end here, and each gives exactly
        // one error callback.
        if (!mHasSource) {
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    /**
     * The system decoder picks its own output format, so pixelFormat is not used.
     */
    @Override
    public void setDisplay(SurfaceHolder holder, int pixelFormat) {
        mPlayer.setDisplay(holder);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int invoke(Parcel request, Parcel reply) {
        mPlayer.invoke(request, reply);
        // Always returns 0, whatever the system player wrote into reply.
        return 0;
    }

    /**
     * The system player does not report its frame rate.
     */
    @Override
    public float getFrameRate() {
        return 0f;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mBufferingListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mInfoListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    /**
     * The listener is dropped, because this player never reports progress.
     */
    @Override
    public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mVideoSizeListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mSeekCompleteListener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek is requested before the listener hears of preparation. For example,
        // setDataSource(path, 30000) leads to seekTo(30000) here, while offset 0 seeks nothing.
        if (mOffset > 0) {
            mPlayer.seekTo(mOffset);
        }
        if (mPreparedListener != null) {
            mPreparedListener.onPrepared(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mCompletionListener != null) {
            mCompletionListener.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returns false when no error listener is set. When the system player made the call, the
        // result goes back to it.
        return mErrorListener != null && mErrorListener.onError(this, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returns false when no info listener is set, in the same way as onError.
        return mInfoListener != null && mInfoListener.onInfo(this, what, extra);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mBufferingListener != null) {
            mBufferingListener.onBufferingUpdate(this, percent);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mVideoSizeListener != null) {
            mVideoSizeListener.onVideoSizeChangedListener(this, width, height);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mSeekCompleteListener != null) {
            mSeekCompleteListener.onSeekComplete(this);
        }
    }
}
