/*
 * Drives one AbsMediaPlayer at a time behind a SurfaceVideoView and makes a new one for each URL.
 * setDataSource picks the path: a live source has its sid resolved to a URL on the kit's executor,
 * with the answer posted back to the main thread, while a carousel source finds the program on air
 * in its PlayBill and plays it from the elapsed offset, with onCompletion moving on to the next
 * one. Player callbacks are ignored unless they come from the current mPlayer, and mRequestSerial
 * drops live-URL answers that a later setDataSource or stop has outdated. Playback begins once
 * start has been called and onPrepared has fired, in either order.
 */
package com.alvilin.plugincenter.player.impls.qqliveplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.player.AbstractTVPlayer;
import com.alvilin.plugincenter.player.impls.carousel.CarouselService;
import com.alvilin.plugincenter.player.impls.carousel.entity.PlayBill;
import com.tencent.qqlive.mediaplayer.http.RequestParams;
import com.tencent.qqlive.mediaplayer.http.TextResponseHandler;
import com.tencent.qqlive.mediaplayer.surface.SurfaceVideoView;
import com.tencent.qqlive.mediaplayer.util.NetUtils;
import com.tencent.qqlive.mediaplayer.utils.MainThreadUtil;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Plays QQ live programs ({sid, definition, isLive:true}: the stream the live-URL server gives for
 * the sid) and carousel channels ({playBill, definition, isLive:false}: the program on air from
 * where it is now, then the ones after it). Video shows in the kit's SurfaceVideoView, on its
 * hardware display view. Called on the main thread; the live-URL request runs off it.
 */
public class QQLivePlayer extends AbstractTVPlayer implements IVideoViewBase.IVideoViewCallBack,
        AbsMediaPlayer.OnPreparedListener, AbsMediaPlayer.OnErrorListener,
        AbsMediaPlayer.OnInfoListener, AbsMediaPlayer.OnBufferingUpdateListener,
        AbsMediaPlayer.OnCompletionListener, AbsMediaPlayer.OnVideoSizeChangedListener {
    private static final String TAG = "QQLivePlayer";
    private static final int HARDWARE_DISPLAY_VIEW = 2;

    /**
     * Volatile because fetchLiveUrl reads it on the executor thread.
     */
    private static volatile String sLiveUrlServer;

    private final Context mContext;
    private final SurfaceVideoView mVideoView;
    /**
     * Brings live-URL answers back to the main looper, where the player and the fields are used.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AbsMediaPlayer mPlayer;
    /**
     * True only from the current player's onPrepared until the next releasePlayer; start,
     * setDisplayMode and isPlaying check it before touching the player.
     */
    private boolean mPrepared;
    /**
     * Cleared only by stop, so a start survives setDataSource and carries over to the next source
     * and the next carousel program.
     */
    private boolean mStartRequested;
    // a newer source, or stop, makes the answers of older live-URL requests stale
    private int mRequestSerial;
    private MediaPlayer.OnInfoListener mInfoListener;
    private MediaPlayer.OnPreparedListener mPreparedListener;
    private MediaPlayer.OnBufferingUpdateListener mBufferingListener;
    private MediaPlayer.OnErrorListener mErrorListener;
    private OnStateChangeCallback mStateCallback;
    private OnEventListener mEventListener;
    private int mDecoderType;
    private int mDisplayMode;
    private PlayBill mPlayBill;
    private int mDefinition;
    /**
     * Index into mPlayBill.getPrograms() of the program now playing; onCompletion plays the one
     * after it.
     */
    private int mProgramIndex;

    public QQLivePlayer(Context context) {
        super(context);
        mContext = context;
        mVideoView = new SurfaceVideoView(context);
        mVideoView.addViewCallBack(this);
        // A failure is only printed; construction goes on.
        try {
            mVideoView.chooseDisplayView(HARDWARE_DISPLAY_VIEW);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setLiveUrlServer(String url) {
        sLiveUrlServer = url;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mInfoListener = l;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mPreparedListener = l;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mBufferingListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mErrorListener = l;
    }

    @Override
    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mStateCallback = callback;
    }

    @Override
    public void setOnEventListener(OnEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Starts at once when prepared, else as soon as it is.
     */
    @Override
    public void start() {
        mStartRequested = true;
        // When not yet prepared, onPrepared starts the player because mStartRequested is now set.
        if (mPlayer != null && mPrepared) {
            mPlayer.start();
        }
    }

    @Override
    public void stop() {
        // Bumping the serial makes a live-URL answer that is still in flight get dropped when it
        // arrives.
        mRequestSerial++;
        mStartRequested = false;
        releasePlayer();
    }

    @Override
    public void release() {
        stop();
        // Stop comes first so the player is released before the view's surface callbacks stop
        // reaching this object.
        mVideoView.removeViewCallBack(this);
    }

    @Override
    public void setDataSource(JSONObject source) {
        // The serial is captured by the posted runnable and compared on the main thread.
        final int serial = ++mRequestSerial;
        releasePlayer();
        // optInt gives 0 when the key is missing.
        mDefinition = source.optInt("definition");
        if (source.optBoolean("isLive")) {
            // With no play bill, getEpg returns null and onCompletion treats the end of the stream
            // as an error.
            mPlayBill = null;
            final String sid = source.optString("sid");
            if (TextUtils.isEmpty(sid)) {
                // In this class -2002 marks a source without its sid or play bill, and -2001 a
                // case where no stream can be played.
                notifyError(-2002);
                return;
            }
            // Copied to a final local because the background runnable captures it and a later call
            // may change mDefinition.
            final int definition = mDefinition;
            // fetchLiveUrl waits on the network, so it runs off the main thread and only the
            // result is posted back.
            MainThreadUtil.executor.execute(new Runnable() {
                @Override
                public void run() {
                    final String url = fetchLiveUrl(sid, definition);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For example, source A takes serial 5 and source B then takes 6; A's
                            // answer arriving later sees 5 != 6 and is discarded.
                            if (serial != mRequestSerial) {
                                return;
                            }
                            if (url == null) {
                                notifyError(-2001);
                            } else {
                                play(url, 0);
                            }
                        }
                    });
                }
            });
        } else {
            Object playBill = source.opt("playBill");
            // The play bill must be a PlayBill object stored in the JSONObject, not JSON; when the
            // key is absent opt returns null, which also fails this check.
            if (!(playBill instanceof PlayBill)) {
                notifyError(-2002);
                return;
            }
            mPlayBill = (PlayBill) playBill;
            long now = getCurrentTimeMillis();
            // Negative when no program in the bill covers the current time.
            int index = mPlayBill.indexAt(now);
            if (index < 0) {
                notifyError(-2001);
                return;
            }
            // The offset is the milliseconds since the program began: a program that started at
            // 10:00:00 with now at 10:02:30 plays from 150000. The int cast holds up to about 24.8
            // days.
            playProgram(index, (int) (now - mPlayBill.getPrograms().get(index).getStart()));
        }
    }

    @Override
    public void setDecoderType(int type) {
        mDecoderType = type;
    }

    /**
     * Modes 0 and 1 show the video's shape, 2 shows 4:3 and 3 fills the view.
     */
    @Override
    public void setDisplayMode(int mode) {
        // Stored before the check so that onPrepared, onSurfaceCreated and
        // onVideoSizeChangedListener can apply it later.
        mDisplayMode = mode;
        if (mPlayer == null || !mPrepared) {
            return;
        }
        int width = mPlayer.getVideoWidth();
        int height = mPlayer.getVideoHeight();
        // Any mode other than 2 or 3 keeps the video's own size.
        if (mode == 2) {
            width = 4;
            height = 3;
        } else if (mode == 3) {
            width = mVideoView.getWidth();
            height = mVideoView.getHeight();
        }
        mVideoView.setFixedSize(width, height);
    }

    @Override
    public boolean isPlaying() {
        // False before prepare, so an unprepared player is never asked.
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    @Override
    public void setVisibility(int visibility) {
        mVideoView.setVisibility(visibility);
    }

    @Override
    public float getFrameRate() {
        return mPlayer != null ? mPlayer.getFrameRate() : 0f;
    }

    @Override
    public int getVideoWidth() {
        return mPlayer != null ? mPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return mPlayer != null ? mPlayer.getVideoHeight() : 0;
    }

    @Override
    public View getVideoView() {
        return mVideoView;
    }

    /**
     * A size that is not positive lets the view fill its container.
     */
    @Override
    public void setSurfaceSize(int width, int height) {
        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        // For example, setSurfaceSize(1280, 0) gives width 1280 and height MATCH_PARENT.
        lp.width = width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoView.setLayoutParams(lp);
    }

    /**
     * The play bill's EPG; null for a live program.
     */
    @Override
    public JSONObject getEpg() {
        return mPlayBill != null ? mPlayBill.getEpg(getCurrentTimeMillis()) : null;
    }

    /**
     * The view takes sizes only once its surface is ready, so the display mode is applied again.
     */
    @Override
    public void onSurfaceCreated(Object holder) {
        if (mPlayer != null) {
            // Uses the view's render object rather than the holder argument.
            mPlayer.setDisplay((SurfaceHolder) mVideoView.getRenderObject());
            setDisplayMode(mDisplayMode);
        }
    }

    @Override
    public void onSurfaceChanged(Object holder) {
    }

    @Override
    public void onSurfaceDestory(Object holder) {
        if (mPlayer != null) {
            // Detaches the surface being destroyed; onSurfaceCreated attaches the new one.
            mPlayer.setDisplay(null);
        }
    }

    @Override
    public void onPrepared(AbsMediaPlayer mp) {
        // Late callbacks from a released player are ignored here and in the other listener
        // methods.
        if (mp != mPlayer) {
            return;
        }
        mPrepared = true;
        setDisplayMode(mDisplayMode);
        notifyEvent(2, null);
        if (mPreparedListener != null) {
            // Listeners get null for the player, as there is no android MediaPlayer behind this
            // class.
            mPreparedListener.onPrepared(null);
        }
        if (mStartRequested) {
            mPlayer.start();
        }
    }

    /**
     * A carousel goes on with the next program; a live stream that ends is an error.
     */
    @Override
    public void onCompletion(AbsMediaPlayer mp) {
        if (mp != mPlayer) {
            return;
        }
        if (mPlayBill == null) {
            notifyError(-2001);
        } else if (mProgramIndex + 1 < mPlayBill.getPrograms().size()) {
            playProgram(mProgramIndex + 1, 0);
            // playProgram has already advanced mProgramIndex, so the EPG is taken at the new
            // program's start.
            notifyEvent(CarouselService.EVENT_PROGRAM_CHANGED,
                    mPlayBill.getEpg(mPlayBill.getPrograms().get(mProgramIndex).getStart()));
        }
    }

    @Override
    public boolean onError(AbsMediaPlayer mp, int what, int extra) {
        if (mp == mPlayer) {
            Log.w(TAG, "player error " + what + ", " + extra);
            if (mErrorListener != null) {
                // Any error code becomes -2001 and only extra is passed on; true is returned even
                // for stale players.
                mErrorListener.onError(null, -2001, extra);
            }
        }
        return true;
    }

    @Override
    public boolean onInfo(AbsMediaPlayer mp, int what, int extra) {
        if (mp == mPlayer && mInfoListener != null) {
            mInfoListener.onInfo(null, what, extra);
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(AbsMediaPlayer mp, int percent) {
        if (mp == mPlayer && mBufferingListener != null) {
            mBufferingListener.onBufferingUpdate(null, percent);
        }
    }

    @Override
    public void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height) {
        if (mp == mPlayer) {
            setDisplayMode(mDisplayMode);
        }
    }

    /**
     * The index must lie within the bill's program list.
     */
    private void playProgram(int index, int offset) {
        mProgramIndex = index;
        String url = mPlayBill.getPrograms().get(index).getPlayUrl(mDefinition);
        if (url == null) {
            // A program with no URL for mDefinition is reported as -2001.
            notifyError(-2001);
        } else {
            play(url, offset);
        }
    }

    private void play(String url, int offset) {
        // Releasing first keeps a single player alive and resets mPrepared for the new one.
        releasePlayer();
        printLog(TAG, "play " + url + " from " + offset + " ms");
        mPlayer = AbsMediaPlayer.getMediaPlayer(mDecoderType, false);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setDataSource(url, offset);
        SurfaceHolder holder = (SurfaceHolder) mVideoView.getRenderObject();
        // The holder is null until the surface exists; onSurfaceCreated attaches it then.
        if (holder != null) {
            mPlayer.setDisplay(holder);
        }
        mPlayer.setScreenOnWhilePlaying(true);
        onStateChanged("url_set_to_player");
        // Preparation continues in onPrepared, which starts playback if start was requested.
        mPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.setDisplay(null);
            mPlayer.release();
            mPlayer = null;
        }
        // Reset even when there was no player.
        mPrepared = false;
    }

    /**
     * Asks the live-URL server for the sid's stream at definition; null when it has none.
     */
    private String fetchLiveUrl(String sid, int definition) {
        RequestParams params = new RequestParams(null);
        params.put("sid", sid);
        params.put("definition", definition);
        // Filled by the handler; it stays null unless a success with code 0 and a url arrived
        // before sendRequest returned.
        final String[] url = new String[1];
        NetUtils.sendRequest(mContext, sLiveUrlServer, null, params, null, new TextResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject answer = null;
                try {
                    answer = new JSONObject(responseString);
                } catch (Exception e) {
                    Log.w(TAG, "bad live URL answer: " + responseString);
                }
                // A missing code reads as -1 and counts as failure; a missing url reads as null.
                if (answer != null && answer.optInt("code", -1) == 0) {
                    url[0] = answer.optString("url", null);
                } else {
                    Log.w(TAG, "no live URL for " + sid + ": " + responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                Log.w(TAG, "live URL request failed: " + statusCode + " " + throwable);
            }
        });
        return url[0];
    }

    private void notifyError(int what) {
        if (mErrorListener != null) {
            // Reported with extra 0, unlike player errors, which pass their own extra.
            mErrorListener.onError(null, what, 0);
        }
    }

    private void notifyEvent(int event, JSONObject extra) {
        if (mEventListener != null) {
            mEventListener.onEvent(event, extra);
        }
    }

    private void onStateChanged(String eventType) {
        if (mStateCallback != null) {
            HashMap<String, Object> event = new HashMap<String, Object>();
            // Each state change goes out as a tv_play session event stamped with the player clock.
            event.put("session_type", "tv_play");
            event.put("event_type", eventType);
            event.put("time_stamp", getCurrentTimeMillis());
            mStateCallback.onStateChange(event);
        }
    }
}
