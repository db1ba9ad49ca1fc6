/*
 * Routes a TV play request to one of two backends, an in-process VideoView ("alvilin" player) or a
 * reused QQLivePlayer, and attaches the chosen backend's view to a host container. setDataSource
 * sends plain URLs straight to the VideoView and carousel paths that carry a sid to QQLivePlayer.
 * Other carousel paths start a ParseTask on a thread pool, which looks up a PlayBill and then
 * either asks CarouselService for a play URL or hands the bill to QQLivePlayer. Each playback
 * start goes through InnerHandler on the main looper, so view work runs on the UI thread.
 * mUseDefPlayer records which backend is active, control and query calls forward to it, and stored
 * settings are replayed whenever a backend starts.
 */
package com.alvilin.plugincenter.player.impls;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.player.AbstractTVPlayer;
import com.alvilin.plugincenter.player.impls.carousel.CarouselService;
import com.alvilin.plugincenter.player.impls.carousel.entity.PlayBill;
import com.alvilin.plugincenter.player.impls.carousel.factory.PlayBillFactory;
import com.alvilin.plugincenter.player.impls.qqliveplayer.QQLivePlayer;
import com.alvilin.plugincenter.player.impls.widget.VideoView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 
 * 超级直播，支持togic播放器直播与QQ直播
 * 
 */
public class SuperTVPlayer extends AbstractTVPlayer {

    private static final String TAG = "SuperTVPlayer";

    /**
     * Index into the "/"-split carousel path: "carousel/turnId/cctv/1/3/qq_live_sid" splits to
     * [carousel, turnId, cctv, 1, 3, qq_live_sid], so the channel id is "1", the definition "3"
     * and the sid "qq_live_sid".
     */
    private static final int CHANNEL_ID_POSITION = 3;

    private static final int DEFINITION_POSITION = 4;

    private static final int LIVE_PROGRAM_SID_POSITION = 5;

    /**
     * A split path of exactly five segments carries a definition but no sid, e.g.
     * "carousel/turnId/shanxi/0/3" gives channel "0" and definition 3.
     */
    private static final int LENGTH_CONTAINS_DEFINITION = 5;

    /**
     * Six or more segments mark a live program that is played by sid through QQLivePlayer without
     * any carousel parse.
     */
    private static final int LENGTH_LIVE_PROGRAM = 6;

    /**
     * Used when the carousel path has only four segments, e.g. "carousel/turnId/cctv/1".
     */
    private static final int DEFAULT_DEFINITION = 3;

    /**
     * Message codes for InnerHandler; sendMessage drops a pending message with the same code, so
     * only the newest request of each kind is still queued.
     */
    private static final int MSG_PLAY_LIVE_TV_BY_ALVILIN = 1;

    private static final int MSG_PLAY_LIVE_TV_BY_QQ = 2;

    // 使用toggic播放器
    private boolean mUseDefPlayer = false;

    private ViewGroup mVideoViewContainer;

    private VideoView mVideoView;

    private FrameLayout.LayoutParams mLayoutParams;

    /**
     * Stays -1 until setSurfaceSize is called; the stored value is passed to whichever backend
     * starts next.
     */
    private int mSurfaceWidth = -1;

    private int mSurfaceHeight = -1;

    private int mDecoder;

    private int mDisplayMode;

    /**
     * QQLivePlayer backend, created lazily on the first QQ play and reused afterwards.
     */
    private AbstractTVPlayer mCurrPlayer;

    private ExecutorService mParsePool;

    private InnerHandler mHandler;

    private Context mContext;

    private MediaPlayer.OnInfoListener mInfoListener;

    private MediaPlayer.OnBufferingUpdateListener mOnBufferingListener;

    private MediaPlayer.OnErrorListener mOnErrorListener;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    private OnStateChangeCallback mStateCallback;

    private AbstractTVPlayer.OnEventListener mEventListener;

    private CarouselService mCarouselService;

    /**
     * The latest carousel parse; a ParseTask compares itself to this with Object.equals
     * (identity), and a null or different value means it has been superseded.
     */
    private ParseTask mCurrentTask;

    /**
     * True for direct URLs and sid paths, false for carousel parses; it decides getEpg's fallback
     * and the flag given to TVProxyMediaPlayer.
     */
    private boolean mIsLiveProgram;

    /**
     * Held around CarouselService.getPlayUrl so that the current-task check and the resulting
     * sendMessage happen together with the URL lookup.
     */
    private final Object mParseLock = new Object();

    /**
     * Reported when a carousel channel has no play bill, or when the current task's URL lookup
     * fails or throws.
     */
    private static final int ERROR_PARSE_CAROUSE_FAILED = -6001;

    /**
     * The cached pool gives each parse its own thread, and the handler is bound to the main looper
     * so playback starts on the UI thread whatever thread calls setDataSource.
     */
    public SuperTVPlayer(Context context) {
        super(context);
        mContext = context;
        mParsePool = Executors.newCachedThreadPool();
        mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mLayoutParams.gravity = Gravity.CENTER;
        mHandler = new InnerHandler(Looper.getMainLooper());
        mCarouselService = CarouselService.getInstance(context);
    }

    /**
     * Listeners are only stored here; they reach a backend when playTVByAlvilin or playTVByQQ next
     * starts playback.
     */
    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mInfoListener = l;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    @Override
    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mStateCallback = callback;
    }

    @Override
    public void setOnEventListener(OnEventListener listener) {
        mEventListener = listener;
    }

    @Override
    public void start() {
        // Does nothing before the first playback, because no backend exists yet.
        if (mUseDefPlayer) {
            if (mVideoView != null) {
                mVideoView.start();
            }
        } else {
            if (mCurrPlayer != null) {
                mCurrPlayer.start();
            }
        }
    }

    @Override
    public void stop() {
        if (mUseDefPlayer) {
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        } else {
            if (mCurrPlayer != null) {
                mCurrPlayer.stop();
            }
        }
        // Carousel TS table creation is stopped whichever backend was active.
        mCarouselService.stopCreateTsTable();
    }

    /**
     * <pre>
     * carousel/turnId/shanxi/0/3
     * carousel/turnId/cctv/1 
     * carousel/turnId/cctv/1/3
     * carousel/turnId/cctv/1/3/qq_live_sid
     * http://127.0.0.1:xxxx/test.mp4
     * </pre>
     */
    @Override
    public void setDataSource(JSONObject source) {
        if (mCarouselService != null) {
            // The event listener is handed to the carousel service for every new source, before
            // any validation.
            mCarouselService.setOnEventListener(mEventListener);
        }
        if (source == null) {
            // -2002 marks a missing source or URL; -2001 below marks a carousel path that cannot
            // be parsed, e.g. fewer than four segments or a non-numeric definition.
            notifyError(-2002);
            return;
        }
        String playUrl = source.optString("playUrl");
        String url = source.optString("url");
        printLog(TAG, "original url : " + url + "  playUrl:  " + playUrl);
        if (TextUtils.isEmpty(playUrl) && TextUtils.isEmpty(url)) {
            notifyError(-2002);
            return;
        }
        // A carousel parse still running for an earlier source is now stale.
        mCurrentTask = null;
        String[] params; // carousel/turnId/cctv/1/3/qq_live_sid
        // A non-empty playUrl takes precedence over url. Any source without "carousel" is played
        // directly by the alvilin player and counts as a live program.
        if (TextUtils.isEmpty(playUrl)) {
            if (!url.contains("carousel")) { // http://127.0.0.1:xxxx/test.mp4
                sendMessage(MSG_PLAY_LIVE_TV_BY_ALVILIN, url);
                mIsLiveProgram = true;
                return;
            }
            params = url.split("/");
        } else {
            if (!playUrl.contains("carousel")) {
                sendMessage(MSG_PLAY_LIVE_TV_BY_ALVILIN, playUrl);
                mIsLiveProgram = true;
                return;
            }
            params = playUrl.split("/");
        }
        try {
            String channelId = params[CHANNEL_ID_POSITION];
            int definition = DEFAULT_DEFINITION;
            if (params.length >= LENGTH_LIVE_PROGRAM) {
                definition = Integer.valueOf(params[DEFINITION_POSITION]);
                String sid = params[LIVE_PROGRAM_SID_POSITION];
                mIsLiveProgram = true;
                // Playback is posted to the main looper instead of being started on the calling
                // thread.
                sendMessage(MSG_PLAY_LIVE_TV_BY_QQ, this.getLiveProgramSource(sid, definition));
            } else {
                if (params.length == LENGTH_CONTAINS_DEFINITION) {
                    definition = Integer.valueOf(params[DEFINITION_POSITION]);
                }
                // The task is stored before execute, so it sees itself as current when it first
                // checks mCurrentTask.
                mCurrentTask = new ParseTask(channelId, definition);
                mIsLiveProgram = false;
                // After release() has shut the pool down, execute throws and the catch below
                // reports -2001.
                mParsePool.execute(mCurrentTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-2001);
        }
    }

    /**
     * Builds the QQLivePlayer source for a live sid; a failing put is only printed, so a partial
     * object may be returned.
     */
    private JSONObject getLiveProgramSource(String sid, int definition) {
        JSONObject result = new JSONObject();
        try {
            result.put("sid", sid);
            result.put("definition", definition);
            result.put("isLive", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the PlayBill object itself rather than a JSON form of it, marked as not live.
     */
    private JSONObject getPlayBillSource(PlayBill playBill, int definition) {
        JSONObject result = new JSONObject();
        try {
            result.put("playBill", playBill);
            result.put("definition", definition);
            result.put("isLive", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes a null player and extra 0; with no listener set the error is dropped. ParseTask calls
     * this from a pool thread.
     */
    private void notifyError(int what) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, what, 0);
        }
    }

    @Override
    public void setDecoderType(int type) {
        // Stored so that a backend started later gets the same decoder type.
        mDecoder = type;
        if (mUseDefPlayer) {
            if (mVideoView != null) {
                mVideoView.setDecoderType(type);
            }
        } else {
            if (mCurrPlayer != null) {
                mCurrPlayer.setDecoderType(type);
            }
        }
    }

    @Override
    public void setDisplayMode(int ratio) {
        mDisplayMode = ratio;
        if (mUseDefPlayer) {
            if (mVideoView != null) {
                mVideoView.setDisplayMode(ratio);
            }
        } else {
            if (mCurrPlayer != null) {
                mCurrPlayer.setDisplayMode(ratio);
            }
        }
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    @Override
    public boolean isPlaying() {
        if (mUseDefPlayer) {
            if (mVideoView != null) {
                return mVideoView.isPlaying();
            }
        } else {
            if (mCurrPlayer != null) {
                return mCurrPlayer.isPlaying();
            }
        }
        // Both this and the size and frame-rate getters return a zero value when no backend
        // exists.
        return false;
    }

    public int getDecoderType() {
        return mDecoder;
    }

    /**
     * Visibility is not stored, so unlike decoder or display mode it is not replayed when the
     * backend changes.
     */
    @Override
    public void setVisibility(int visible) {
        if (mUseDefPlayer) {
            if (mVideoView != null) {
                mVideoView.setVisibility(visible);
            }
        } else {
            if (mCurrPlayer != null) {
                mCurrPlayer.setVisibility(visible);
            }
        }
    }

    @Override
    public float getFrameRate() {
        if (mUseDefPlayer) {
            if (mVideoView != null) {
                return mVideoView.getFrameRate();
            }
        } else {
            if (mCurrPlayer != null) {
                return mCurrPlayer.getFrameRate();
            }
        }
        return 0f;
    }

    @Override
    public int getVideoWidth() {
        if (mUseDefPlayer) {
            if (mVideoView != null) {
                return mVideoView.getVideoWidth();
            }
        } else {
            if (mCurrPlayer != null) {
                return mCurrPlayer.getVideoWidth();
            }
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        if (mUseDefPlayer) {
            if (mVideoView != null) {
                return mVideoView.getVideoHeight();
            }
        } else {
            if (mCurrPlayer != null) {
                return mCurrPlayer.getVideoHeight();
            }
        }
        return 0;
    }

    @Override
    public View getVideoView() {
        // In alvilin mode this is null until the first alvilin playback creates the VideoView.
        if (mUseDefPlayer) {
            return mVideoView;
        } else {
            if (mCurrPlayer != null) {
                return mCurrPlayer.getVideoView();
            }
        }
        return null;
    }

    /**
     * Must be set before playback; otherwise each play attempt reports -2004 and returns.
     */
    public void setVideoViewContainer(ViewGroup container) {
        mVideoViewContainer = container;
    }

    @Override
    public void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (mUseDefPlayer) {
            if (mVideoView != null) {
                mVideoView.setSurfaceSize(width, height);
                // The stored display mode is re-applied after the new surface size is set.
                mVideoView.setDisplayMode(mDisplayMode);
            }
        } else {
            if (mCurrPlayer != null) {
                mCurrPlayer.setSurfaceSize(width, height);
                mCurrPlayer.setDisplayMode(mDisplayMode);
            }
        }
    }

    @Override
    public JSONObject getEpg() {
        // In alvilin mode the carousel service supplies the EPG for carousel channels. A live
        // program has no EPG (null). With no player yet, a carousel shows the loading placeholder.
        if (mUseDefPlayer) {
            if (!mIsLiveProgram && mCarouselService != null) {
                return mCarouselService.getProgramEpg();
            }
        } else {
            if (mCurrPlayer != null) {
                return mCurrPlayer.getEpg();
            }
        }
        return mIsLiveProgram ? null : getLoadingProgramEpg();
    }

    /**
     * Placeholder EPG for a carousel channel whose backend has not started: loading text for both
     * programs and progress 0.
     */
    private static JSONObject getLoadingProgramEpg() {
        JSONObject epg = new JSONObject();
        try {
            epg.put("current_program", "节目信息加载中...");
            epg.put("progress", 0);
            epg.put("next_program", "节目信息加载中...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return epg;
    }

    /**
     * Afterwards the handler is null, so posted play requests are dropped; pool shutdown refuses
     * new parse tasks while running ones finish.
     */
    @Override
    public void release() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        if (mCurrPlayer != null) {
            mCurrPlayer.release();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mCarouselService != null) {
            mCarouselService.release();
        }
        mParsePool.shutdown();
    }

    /**
     * The live flag is read once here, so the proxy keeps the value from the moment it is created.
     */
    public AbsMediaPlayer getMediaPlayer(AbsMediaPlayer player) {
        return new TVProxyMediaPlayer(player, mIsLiveProgram);
    }

    /**
     * Any Throwable thrown while starting playback is only printed and never reaches the error
     * listener.
     */
    class InnerHandler extends Handler {

        InnerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                case MSG_PLAY_LIVE_TV_BY_ALVILIN:
                    printLog(TAG, "play tv by alvilin : " + msg.obj);
                    playTVByAlvilin((String) msg.obj);
                    break;

                case MSG_PLAY_LIVE_TV_BY_QQ:
                    printLog(TAG, "play tv by QQ : " + msg.obj);
                    playTVByQQ((JSONObject) msg.obj);
                    break;

                default:
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void sendMessage(int msg, Object extra) {
        // After release() mHandler is null, so later play requests are dropped without an error.
        // Read once: a parse task calls this while release() may run on the main thread.
        InnerHandler handler = mHandler;
        if (handler != null) {
            // Alvilin and QQ messages use different codes, so one of each can be pending at once
            // and both run in the order they were sent.
            handler.removeMessages(msg);
            Message message = handler.obtainMessage(msg, extra);
            handler.sendMessage(message);
        }
    }

    // 使用togic播放器播放
    private void playTVByAlvilin(String url) {
        if (TextUtils.isEmpty(url)) {
            notifyError(-2002);
            return;
        }
        if (mVideoViewContainer == null) {
            notifyError(-2004);
            Log.v(TAG, "video container is null ");
            return;
        }
        // The mode flag is switched before anything else, so forwarding methods target the
        // VideoView from now on.
        mUseDefPlayer = true;
        // Both backends are stopped, not just the one previously active.
        stopLastPlay();
        if (mVideoView == null) {
            mVideoView = new VideoView(mContext);
        }
        if (!containsView(mVideoView)) {
            // Clears every child of the container, including the QQ view, before the VideoView is
            // attached.
            removeAllChildViews();
            mVideoViewContainer.addView(mVideoView, mLayoutParams);
        }
        printLog(TAG, "play by alvilin : " + url);
        mVideoView.setOnPreparedListener(mOnPreparedListener);
        mVideoView.setOnStateChangeCallback(mStateCallback);
        mVideoView.setOnErrorListener(mOnErrorListener);
        mVideoView.setOnBufferingUpdateListener(mOnBufferingListener);
        mVideoView.setOnInfoListener(mInfoListener);
        mVideoView.setOnEventListener(mEventListener);
        if (mCarouselService != null) {
            mCarouselService.setOnEventListener(mEventListener);
        }
        // The setters only forward to the backend active at the time, so settings made before the
        // view existed or while QQ was active are replayed here.
        mVideoView.setSurfaceSize(mSurfaceWidth, mSurfaceHeight);
        mVideoView.setDecoderType(mDecoder);
        mVideoView.setDisplayMode(mDisplayMode);
        // The URI is set last, so listeners and display settings are in place before loading
        // begins.
        mVideoView.setVideoUri(url);
    }

    // 播放QQ直播资源
    private void playTVByQQ(JSONObject source) {
        if (source == null) {
            notifyError(-2002);
            return;
        }
        if (mVideoViewContainer == null) {
            notifyError(-2004);
            Log.v(TAG, "video container is null ");
            return;
        }
        mUseDefPlayer = false;
        stopLastPlay();
        if (mCurrPlayer == null) {
            mCurrPlayer = new QQLivePlayer(mContext);
        }
        // QQLivePlayer is created once and reused. Only its view is re-attached when the alvilin
        // view occupied the container.
        if (!containsView(mCurrPlayer.getVideoView())) {
            removeAllChildViews();
            mVideoViewContainer.addView(mCurrPlayer.getVideoView(), mLayoutParams);
        }
        mCurrPlayer.setOnPreparedListener(mOnPreparedListener);
        mCurrPlayer.setOnStateChangeCallback(mStateCallback);
        mCurrPlayer.setOnErrorListener(mOnErrorListener);
        mCurrPlayer.setOnBufferingUpdateListener(mOnBufferingListener);
        mCurrPlayer.setOnInfoListener(mInfoListener);
        mCurrPlayer.setOnEventListener(mEventListener);
        // Replays the stored settings for the same reason as in playTVByAlvilin.
        mCurrPlayer.setSurfaceSize(mSurfaceWidth, mSurfaceHeight);
        mCurrPlayer.setDecoderType(mDecoder);
        mCurrPlayer.setDisplayMode(mDisplayMode);
        mCurrPlayer.setDataSource(source);
    }

    private void removeAllChildViews() {
        try {
            if (mVideoViewContainer != null) {
                // Removes without requesting a layout; the addView that follows in both play
                // methods triggers one.
                mVideoViewContainer.removeAllViewsInLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopLastPlay() {
        try {
            // Exceptions from either backend are only printed, so switching to the new source
            // still goes ahead.
            if (mCurrPlayer != null) {
                mCurrPlayer.stop();
            }
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean containsView(View view) {
        if (view == null || mVideoViewContainer == null) {
            return false;
        }
        // indexOfChild returns -1 when the view is not a direct child, so nested views count as
        // absent.
        int index = mVideoViewContainer.indexOfChild(view);
        return index >= 0;
    }

    /**
     * Resolves a carousel channel id on a pool thread and posts the resulting playback to the main
     * looper.
     */
    class ParseTask implements Runnable {

        String channelId;

        int definition;

        ParseTask(String chanelId, int definition) {
            this.channelId = chanelId;
            this.definition = definition;
            printLog(TAG, "parse task chanel id : " + chanelId + " definition: " + definition);
        }

        @Override
        public void run() {
            try {
                // A newer setDataSource replaces or clears mCurrentTask, so this task checks it
                // before the blocking play-bill lookup, after it, and again under the lock. Only the
                // latest request may start playback; a superseded task exits quietly.
                if (!equals(mCurrentTask)) {
                    return;
                }
                // Blocking lookup that may take long, which is why the current task is checked
                // again afterwards.
                final PlayBill playBill = PlayBillFactory.getPlayBillByChannelId(mContext,
                        channelId);
                if (!equals(mCurrentTask)) {
                    return;
                }
                if (playBill != null) {
                    // The online config is re-read for each parse, so a changed value takes effect
                    // on the next channel change.
                    if (useAlvilinPlayer()) {
                        synchronized (mParseLock) {
                            String playUrl = mCarouselService.getPlayUrl(playBill, definition);
                            if (equals(mCurrentTask)) {
                                if (TextUtils.isEmpty(playUrl)) {
                                    // The exception is caught below and reported as -6001, because
                                    // this task is still current.
                                    throw new Exception("parse failed !!");
                                }
                                sendMessage(MSG_PLAY_LIVE_TV_BY_ALVILIN, playUrl);
                            } else {
                                printLog(TAG, this + " is not current task,ignore it ");
                            }
                        }
                    } else {
                        // The whole play bill goes to QQLivePlayer; no carousel URL is resolved in
                        // this branch.
                        sendMessage(MSG_PLAY_LIVE_TV_BY_QQ, getPlayBillSource(playBill, definition));
                    }
                } else {
                    // Reported from this pool thread, not from the main looper.
                    notifyError(ERROR_PARSE_CAROUSE_FAILED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (equals(mCurrentTask)) {
                    notifyError(ERROR_PARSE_CAROUSE_FAILED);
                }
            }
        }
    }

    /**
     * Reads the online parameter "tv_player_config", for example {"use_alvilin_player":1}. Only the
     * value 1 selects the alvilin player. A missing or unparsable config, or any other value, falls
     * back to the QQ player.
     */
    private boolean useAlvilinPlayer() {
        try {
            String config = getOnlineParams("tv_player_config");
            printLog(TAG, "tv player config : " + config);
            if (!TextUtils.isEmpty(config)) {
                JSONObject json = new JSONObject(config);
                return json.optInt("use_alvilin_player") == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
