/*
 * A SurfaceView that plays one stream at a time through AbsMediaPlayer, keeping every player call
 * on one shared background HandlerThread and every layout change on the main thread. Public
 * methods only post messages. setVideoUri clears both queues and posts the URI. The video thread
 * then arms a prepare timeout and an optional low-bandwidth check, releases the old player, builds
 * a new one and prepares it asynchronously. onPrepared cancels those timers, re-applies the
 * display mode and starts a one-second position poll. The poll counts stalled seconds, raises
 * stuck and buffering events and, past a limit, calls reconnectVideo. mUri is shared between the
 * caller and the video thread, and a null value stops both polling and stale URI messages.
 */
package com.alvilin.plugincenter.player.impls.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.player.AbstractTVPlayer;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself as every listener on the player it creates. Each callback, or the main-thread
 * handler it forwards to, ignores any player other than the current mPlayer, so late events from a
 * released instance do not reach the new session.
 */
public class VideoView extends SurfaceView implements AbsMediaPlayer.OnBufferingUpdateListener,
		AbsMediaPlayer.OnCompletionListener, AbsMediaPlayer.OnErrorListener, AbsMediaPlayer.OnVideoSizeChangedListener, AbsMediaPlayer.OnPreparedListener, AbsMediaPlayer.OnInfoListener {
    private final static String TAG = "VideoView";
    // modes定义
    private final static int HI_ASPECT_RATIO_FULLSCREEN = 0;
    private final static int HI_ASPECT_RATIO_4TO3 = 1;
    private final static int HI_ASPECT_RATIO_SQUARE = 3;

    // 主线程Handler的消息定义
    private final static int MSG_UPDATE_VIDEO_SIZE = 0x5001;
    private final static int MSG_RESET_SURFACE = 0x5002;
    private final static int MSG_VIDEO_SIZE_CHANGED = 0x5003;

    // 视频播放线程的消息定义
    private final static int ACTION_SET_URI = 0;
    private final static int ACTION_START_PLAY = 1;
    private final static int ACTION_STOP = 2;
    private final static int ACTION_CHECK_POSITION = 3;
    private final static int ACTION_NOTIFY_ERROR = 4;
    private final static int ACTION_INIT_ENEV = 5;
    private final static int ACTION_LOW_BANDWIDTH = 6;

    // 播放状态
    private final static int STATE_ERROR = -1;
    private final static int STATE_IDLE = 0;
    private final static int STATE_PREPARING = 1;
    private final static int STATE_PREPARED = 2;
    private final static int STATE_PLAYING = 3;
    private final static int STATE_COMPLETE = 4;

    // 默认配置
    private final static int PREPARE_TIMEOUT = 15000;
    private final static int MIN_BLOCK_COUNT = 2;
    private final static int MAX_BLOCK_COUNT = 12;
    private final static int LOW_BANDWIDTH_TIMEOUT_DEFAULT = 5000;
    private final static int LOW_BANDWIDTH_TIMEOUT_LIMIT = 2000;
    private final static int STAT_PREPARE_TIMEOUT = 5;

    // 统计事件定义
    private final static String EVENT_CONTINUE = "continue";
    private final static String EVENT_PAUSE = "pause";
    private final static String EVENT_STUCK_START = "stuck_start";
    private final static String EVENT_URL_SET_TO_PLAYER = "url_set_to_player";
    private final static String KEY_EVENT_TYPE = "event_type";
    private final static String KEY_SESSION_TYPE = "session_type";
    private final static String KEY_TIME_STAMP = "time_stamp";
    private final static String SESSION_TV_PLAY = "tv_play";

    /**
     * Shared by all instances and started once in the static block, so each instance's
     * mVideoHandler is built on a running looper.
     */
    private static HandlerThread mVideoSThread = new HandlerThread("VideoThread");
    static{
        mVideoSThread.start();
    }

    /**
     * Last mode passed to setDisplayMode; onPrepared applies it again once the video size is
     * known.
     */
    private int mCurrentMode;
    /**
     * Timestamp taken when a run of stalled checks begins; sent with the stuck_start event.
     */
    private long mBlockStartTime = 0;
    private int mCurrState = STATE_IDLE;
    /**
     * Consecutive position checks that saw no progress; reset to 0 by handlePlaying and
     * startPlayer_.
     */
    private int mBlockCount = 0;
    /**
     * Position seen at the previous check; a change of position resets mBlockCount.
     */
    private int mPosition = 0;
    /**
     * Baseline from the first check, or -1 for decoder type 0; stalls at this position add nothing
     * to mBlockCount, and the first progress sets it to -1.
     */
    private int mInitialPosition = 0;
    /**
     * Screen size normalised to landscape by initEnv; used when setSurfaceSize gave no positive
     * size.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;
    /**
     * Prepare timeout and the next three values can be overridden by readOnlineParams; only
     * positive config values replace them.
     */
    private int mPrepareTimeout = PREPARE_TIMEOUT;
    private int mMinBlockCount = MIN_BLOCK_COUNT;
    private int mMaxBlockCount = MAX_BLOCK_COUNT;
    private int mShowBufferingThreshold = 3;
    private boolean mIsBuffering = false;
    /**
     * Set by initEnv; together with decoder type 1 it makes changeRatio also send the ratio
     * through setVideoRatioForHisi.
     */
    private boolean mIsHisiPlatform = false;        //海思平台
    /**
     * Outside listeners are always called with null in place of the MediaPlayer argument.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private AbstractTVPlayer.OnEventListener mOnEventListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private boolean mFirstCheckCurrentPosition = true;
    /**
     * Written on the caller's thread and read on the video thread; null means stopped or timed
     * out, which ends checkPosition and makes ACTION_SET_URI ignore its message.
     */
    private String mUri = null;
    private AbsMediaPlayer mPlayer = null;
    private SurfaceHolder mSurfaceHolder = null;
    private OnStateChangeCallback mStatisticCallback;
    /**
     * setCurrState takes this lock while writing mCurrState.
     */
    private final Object mCurrStateLock = new Object();
    /**
     * Type passed to AbsMediaPlayer.getMediaPlayer; 0 takes the software-decode paths and 1 the
     * hardware ones, and startPlayer_ forces 1 for any non-VLC player.
     */
    private int mDecoderType;
    /**
     * -1 means unset; changeRatio uses these only when positive.
     */
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;
    /**
     * True between a stuck_start statistics event and the matching continue event.
     */
    private boolean mIsStuck;

    @SuppressLint("HandlerLeak")
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_VIDEO_SIZE:
                changeRatio(mCurrentMode);
                break;
            case MSG_RESET_SURFACE:
                resetSurface();
                break;
            case MSG_VIDEO_SIZE_CHANGED:
                handleVideoSizeChanged((AbsMediaPlayer) msg.obj);
                break;
            default:
                break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mVideoHandler = new Handler(mVideoSThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ACTION_SET_URI:
                // setVideoUri or stopPlayback may have replaced mUri since this message was
                // posted; a stale URI is dropped.
                if (TextUtils.equals((String) msg.obj, mUri)) {
                    AbstractTVPlayer.printLog(TAG, "handle ACTION_SET_URI message -- " + msg.obj);
                    // The timeout is armed here, after the environment read queued ahead of this
                    // message. If preparation does not finish within mPrepareTimeout (15000 ms by
                    // default), error -2003 is reported.
                    sendVideoMessage(ACTION_NOTIFY_ERROR, null, mPrepareTimeout);
                    triggerLowBandwidthTimeoutEvent();
                    setVideoUri_((String) msg.obj);
                }
                break;
            case ACTION_START_PLAY:
                start_();
                break;
            case ACTION_STOP:
                // A SET_URI that passed its check just before the stop may have armed these.
                removeMessages(ACTION_NOTIFY_ERROR);
                removeMessages(ACTION_LOW_BANDWIDTH);
                stopPlayback_();
                break;
            case ACTION_CHECK_POSITION:
                checkPosition();
                break;
            // Reached only when nothing removed it first: onPrepared, ACTION_STOP, setVideoUri and
            // the low-bandwidth path all cancel it. Clearing mUri also stops position polling.
            case ACTION_NOTIFY_ERROR:
                Log.w(TAG, "************** prepare timeout *************");
                removeMessages(ACTION_LOW_BANDWIDTH);
                mUri = null;
                handleError(-2003, STAT_PREPARE_TIMEOUT);
                break;
            case ACTION_INIT_ENEV:
                initEnv(getContext());
                break;
            case ACTION_LOW_BANDWIDTH:
                // obj holds the total received bytes captured when the check was armed in
                // triggerLowBandwidthTimeoutEvent.
                if (msg.obj == null) {
                    Log.e(TAG, "error msg obj for ACTION_LOW_BANDWIDTH!!");
                    break;
                }
                long rxByte = TrafficStats.getTotalRxBytes();
                // Bytes per second over the window, using integer seconds. For example, timeout
                // 5000 gives a divisor of 5, and 2,000,000 bytes received gives 400,000 B/s. With
                // speed_limit 500 the threshold is 512,000, so an error is reported.
                long speed = (rxByte - (Long) msg.obj) / (getLowBandwidthTimeout() / 1000);
                if (speed < getLowBandwidthTimeoutSpeed() * 1024L) {
                    Log.w(TAG, "*** low bandwidth timeout. change source ***");
                    // The prepare timeout is cancelled so this episode reports -2003 only once.
                    removeMessages(ACTION_NOTIFY_ERROR);
                    handleError(-2003, STAT_PREPARE_TIMEOUT);
                }
                break;
            default:
                Log.w(TAG, "unknown action: " + msg.what);
                break;
            }
        }
    };

    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.v(TAG, "surface change, W = " + w + " H = " + h + " format = " + format);
            try {
                if (mSurfaceHolder != holder) {
                    Log.v(TAG, "set display when surface changed");
                    mSurfaceHolder = holder;
                    setSurfaceToMediaPlayer();
                }
                // vlc播放器按视频尺寸设置surface大小
                if (mPlayer != null && mPlayer.isVlcMediaPlayer()
                        && mPlayer.getVideoWidth() > 0 && mPlayer.getVideoHeight() > 0) {
                    holder.setFixedSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
                } else {
                    holder.setFixedSize(w, h);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.v(TAG, "SurfaceHolder.Callback:surfaceCreated!");
            mSurfaceHolder = holder;
            Log.v(TAG, "set display when surface created");
            setSurfaceToMediaPlayer();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.v(TAG, "SurfaceHolder.Callback:surfaceDestroyed!");
            // With the holder cleared, setSurfaceToMediaPlayer does nothing until surfaceCreated
            // supplies a new one.
            mSurfaceHolder = null;
            try {
                if (mPlayer != null) {
                    mPlayer.setDisplay(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * All three constructors end in initView, which also posts the environment read to the video
     * thread.
     */
    public VideoView(Context context) {
        super(context);
        initView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @Override
	public void setVisibility(int visibility) {
		try {
			super.setVisibility(visibility);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Returns 0 when there is no player.
     */
    public float getFrameRate() {
    	return mPlayer != null ? mPlayer.getFrameRate() : 0;
	}

    /**
     * Runs on the video thread from ACTION_INIT_ENEV. Both dimensions are stored landscape first,
     * so a 1080x1920 portrait screen becomes 1920 wide and 1080 high.
     */
    private void initEnv(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // if portrait, swap width and height
        if (dm.widthPixels > dm.heightPixels) {
            mDisplayWidth = dm.widthPixels;
            mDisplayHeight = dm.heightPixels;
        } else {
            mDisplayWidth = dm.heightPixels;
            mDisplayHeight = dm.widthPixels;
        }

        // heights just below 720 are treated as 720
        if (mDisplayHeight >= 672 && mDisplayHeight < 720) {
            // For example, a 1280x696 screen is treated as 1280x720.
            mDisplayHeight = 720;
        }

        readOnlineParams();
        mIsHisiPlatform = AbstractTVPlayer.isHisiPlatform();
    }


    /**
     * Reads the player_timeout_config JSON. optInt yields 0 for a missing or non-numeric key, so
     * that value keeps its default. Malformed JSON throws in the constructor and leaves every
     * default in place.
     */
    private void readOnlineParams() {
		try {
			String configJson = AbstractTVPlayer.getOnlineParams("player_timeout_config");
			Log.d(TAG, " player online params: " + configJson);
			if (!TextUtils.isEmpty(configJson)) {
				JSONObject config = new JSONObject(configJson);
				int tempValue = config.optInt("livetv_prepare_timeout");
				if (tempValue > 0) {
					mPrepareTimeout = tempValue;
				}

				tempValue = config.optInt("livetv_min_block_count");
				if (tempValue > 0) {
					mMinBlockCount = tempValue;
				}

				tempValue = config.optInt("livetv_block_count");
				if (tempValue > 0) {
					mMaxBlockCount = tempValue;
				}

				tempValue = config.optInt("show_buffering_threshold");
				if (tempValue > 0) {
					mShowBufferingThreshold = tempValue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * Push buffers are requested for the external decoder. The view is focusable so it can take
     * key input. The environment read is queued first on the video thread, so it runs before any
     * later ACTION_SET_URI.
     */
    private void initView() {
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getHolder().addCallback(mSHCallback);

        setClickable(false);
        // focuse和focuseTouchMode用于按键
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        mVideoHandler.sendEmptyMessage(ACTION_INIT_ENEV);
    }

    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mStatisticCallback = callback;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnEventListener(AbstractTVPlayer.OnEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Must run on the main thread because changeRatio edits layout params. The mode is stored even
     * when nothing is playing yet, and onPrepared applies it again.
     */
    public void setDisplayMode(int mode) {
        mCurrentMode = mode;
        changeRatio(mCurrentMode);
    }

    /**
     * Only stores the size; it takes effect at the next changeRatio, and non-positive values fall
     * back to the display size.
     */
    public void setSurfaceSize(int width, int height) {
        Log.d(TAG, "set surface size width : " + width + " height: " + height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    public int getVideoWidth() {
        return mPlayer != null ? mPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mPlayer != null ? mPlayer.getVideoHeight() : 0;
    }

    /**
     * True only with a player in PREPARED or PLAYING; ERROR, IDLE and PREPARING all give false.
     */
    private boolean isInPlaybackState() {
        Log.v(TAG, "state: " + mCurrState);
        return mPlayer != null && (mCurrState == STATE_PLAYING || mCurrState == STATE_PREPARED);
    }

    /**
     * Posted after a software-decoded player is released; hides and then shows the view within one
     * main-thread message.
     */
    private void resetSurface() {
        setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }


    // 该接口必须在主线程里调用。
    private void changeRatio(final int ar) {

        // Works out the layout size from the video size, the surface size and the mode. Surface
        // 1920x1080 (1.78) with video 720x576 (1.25) gives 1350x1080 in mode 1, 1920x1080 in mode
        // 0 and 1440x1080 in mode 2. A 1920x800 video gives 1920x800 in modes 0 and 1.
        if (isInPlaybackState()) {
            try {
                int videoWidth = mPlayer.getVideoWidth();
                int videoHeight = mPlayer.getVideoHeight();

                Log.d(TAG, "====================  changeSurfaceSize: ar= " + ar + " " + videoWidth + "x" + videoHeight);

                // An unknown video size leaves layout unchanged; handleVideoSizeChanged calls this
                // again once a real size arrives.
                if (videoWidth <= 0 || videoHeight <= 0) {
                    return;
                }
                int displayWidth;
                int displayHeight;

                // Sizes from setSurfaceSize take precedence over the screen size from initEnv.
                int surfaceWidth = mDisplayWidth;
                int surfaceHeight = mDisplayHeight;
                if (mSurfaceWidth > 0) {
                    surfaceWidth = mSurfaceWidth;
                }
                if (mSurfaceHeight > 0) {
                    surfaceHeight = mSurfaceHeight;
                }

                displayWidth = surfaceWidth;
                displayHeight = surfaceHeight;

                Log.d(TAG, "set display mode w:" + mDisplayWidth + " h: " + mDisplayHeight);
                int wRatio = -1;
                int hRatio = -1;

                // wRatio:hRatio is the target shape. Mode 3 leaves both at -1 so the scaling step
                // is skipped, and an unknown mode returns before touching layout.
                switch (ar) {
                case HI_ASPECT_RATIO_FULLSCREEN:
                case HI_ASPECT_RATIO_4TO3:
                    wRatio = videoWidth;
                    hRatio = videoHeight;
                    break;
                case 2:
                    wRatio = 4;
                    hRatio = 3;
                    break;
                case HI_ASPECT_RATIO_SQUARE:
                    break;
                default:
                    return;
                }

                if (wRatio > 0 && hRatio > 0) {
                    double displayRadio = (double) surfaceWidth / surfaceHeight;
                    double targetRadio = (double) wRatio / hRatio;
                    if (displayRadio > targetRadio) {
                        // When the surface is wider than the target, mode 0 keeps the full width
                        // and only other modes narrow it; when it is taller, every scaled mode
                        // reduces the height.
                        if (ar != HI_ASPECT_RATIO_FULLSCREEN) {
                            displayWidth = displayHeight * wRatio / hRatio;
                        }
                    } else {
                        // Integer arithmetic rounds down, e.g. 1920*576/720 = 1536.
                        displayHeight = displayWidth * hRatio / wRatio;
                    }
                }
                ViewGroup.LayoutParams lp = getLayoutParams();

                if (ar == HI_ASPECT_RATIO_SQUARE) {
                    // 填充满屏
                    lp.width = mSurfaceWidth > 0 ? mSurfaceWidth : mDisplayWidth;
                    lp.height = mSurfaceHeight > 0 ? mSurfaceHeight : mDisplayHeight;
                } else {
                    lp.width = displayWidth;
                    lp.height = displayHeight;
                }

                setLayoutParams(lp);
                Log.d(TAG, "=changeSurfaceParams:displayWidth :  " + lp.width + "  displayHeight : " + lp.height);
                invalidate();
                // 硬解时重新设置surface
                try {
                	// With decoder type 1 the surface is bound to the player again after the
                	// layout change.
                	if (mDecoderType == 1) {
                		setSurfaceToMediaPlayer();
                	}
                } catch (Exception e) {
                	e.printStackTrace();
                }

                // The extra ratio call uses convert2HisiVideoRatio, so mode 1 is sent as 3 and
                // mode 2 as 1.
                if (mIsHisiPlatform && mDecoderType == 1) {
                    Log.v(TAG, "set video ratio on hisi platform");
                    setVideoRatioForHisi(convert2HisiVideoRatio(ar));
                    invalidate();
                }
                notifyDisplayModeChange(displayWidth, displayHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends event 7 with the computed width and height under keys w and h.
     */
    private void notifyDisplayModeChange(int displayWidth, int displayHeight) {
        try {
            JSONObject extra = new JSONObject()
                    .put("w", displayWidth)
                    .put("h", displayHeight);
            notifyEvent(7, extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a request with the interface token, the command code 26 and the ratio value, and
     * passes it to the player's invoke. Any Throwable is logged and ignored.
     */
    private void setVideoRatioForHisi(int ar) {
        try {
            Parcel p1 = Parcel.obtain();
            p1.writeInterfaceToken("android.media.IMediaPlayer");
            p1.writeInt(26);
            p1.writeInt(ar);

            Parcel p2 = Parcel.obtain();
            mPlayer.invoke(p1, p2);
            p1.recycle();
            p2.recycle();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps modes 0 and 1 to 3 and mode 2 to 1; every other mode, including 3, maps to 0.
     */
    private int convert2HisiVideoRatio(final int ar) {
        switch (ar) {
        case HI_ASPECT_RATIO_FULLSCREEN:
        case HI_ASPECT_RATIO_4TO3:
            return HI_ASPECT_RATIO_SQUARE;
        case 2:
            return HI_ASPECT_RATIO_4TO3;
        default:
            return HI_ASPECT_RATIO_FULLSCREEN;
        }
    }


    /**
     * Has effect only once the player is prepared; setVideoUri clears pending video messages, so a
     * start posted before it is discarded.
     */
    public void start() {
        sendVideoMessage(ACTION_START_PLAY, null, 0);
    }

    /**
     * Any exception from the player is logged and reported as not playing.
     */
    public boolean isPlaying() {
        try {
            return isInPlaybackState() && mPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /* ************** MediaPlayer callback ****************** */

    @Override
    public void onBufferingUpdate(AbsMediaPlayer mp, int percent) {
        Log.v(TAG, "player buffering update: " + percent);
        if (mp != null && mp.equals(mPlayer) && mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(null, percent);
        }
    }

    @Override
    public void onCompletion(AbsMediaPlayer mp) {
        Log.v(TAG, "player completion");
        if (mp != null && mp.equals(mPlayer)) {
            // 直播没有播放完成这一说，此处表示连接断开，需要重新连接
            Log.v(TAG, "reconnect again because live tv never complete");
            reconnectVideo();
        }
    }

    @Override
    public boolean onError(AbsMediaPlayer mp, int what, int extra) {
        Log.v(TAG, "onError what : " + what + "  extra:  " + extra);
        if (mp != null && mp.equals(mPlayer)) {
            handleError(what, extra);
        }
        return true;
    }

    @Override
    public boolean onInfo(AbsMediaPlayer mp, int what, int extra) {
        Log.d(TAG, "player info: " + what + ", " + extra);
        if (mp != null && mp.equals(mPlayer) && mOnInfoListener != null) {
            mOnInfoListener.onInfo(null, what, extra);
        }
        return true;
    }

    @Override
    public void onPrepared(AbsMediaPlayer mp) {
        Log.v(TAG, "player prepared");
        if (mp != null && mp.equals(mPlayer)) {
            mVideoHandler.removeMessages(ACTION_NOTIFY_ERROR);
            mVideoHandler.removeMessages(ACTION_LOW_BANDWIDTH);
            // 移除prepare前的check position消息
            mVideoHandler.removeMessages(ACTION_CHECK_POSITION);
            mMainHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    setDisplayMode(mCurrentMode);
                }
            });
            setCurrState(STATE_PREPARED);
            notifyEvent(2, null);
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(null);
            }
            sendVideoMessage(ACTION_CHECK_POSITION, null, 1000);

            Log.v(TAG, "get current position is support");
        }
    }

    /**
     * Hands the change to the main thread, where handleVideoSizeChanged checks that the player is
     * still current; a pending earlier change is replaced.
     */
    public void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height) {
        sendUiMessage(MSG_VIDEO_SIZE_CHANGED, mp, 0);
    }

    /**
     * Armed only when speed_limit is positive and the timeout is at least 2000 ms and below
     * mPrepareTimeout. With time_set 5000 and the default 15000 it is armed; with 1500 it is not.
     * The current received-byte total is captured as the baseline.
     */
    private void triggerLowBandwidthTimeoutEvent() {
        int timeout = getLowBandwidthTimeout();
        if (getLowBandwidthTimeoutSpeed() > 0 && timeout >= LOW_BANDWIDTH_TIMEOUT_LIMIT && timeout < mPrepareTimeout) {
            sendVideoMessage(ACTION_LOW_BANDWIDTH, TrafficStats.getTotalRxBytes(), timeout);
        }
    }


    /**
     * Reads the online config on every call; a missing or non-positive time_set gives 5000.
     */
    private int getLowBandwidthTimeout() {
        try {
            String bandwidthJson = AbstractTVPlayer.getOnlineParams("low_bandwidth_timeout_json");
            int timeSet = parseJsonInt(bandwidthJson, "time_set");
            if (timeSet > 0) {
                return timeSet;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return LOW_BANDWIDTH_TIMEOUT_DEFAULT;
    }


    /**
     * Returns 0 when speed_limit is missing or not positive, which disables the bandwidth check.
     */
    private int getLowBandwidthTimeoutSpeed() {
        try {
            String bandwidthJson = AbstractTVPlayer.getOnlineParams("low_bandwidth_timeout_json");
            int speedLimit = parseJsonInt(bandwidthJson, "speed_limit");
            if (speedLimit > 0) {
                return speedLimit;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns -1 for empty input or unparseable JSON, and 0 when the key is missing or not
     * numeric.
     */
    private int parseJsonInt(String json, String keyInt) {
        int ret = -1;
        if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(keyInt)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                ret = jsonObject.optInt(keyInt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Read by startPlayer_ when the next player is created; startPlayer_ may replace it with 1.
     */
    public void setDecoderType(int type) {
        mDecoderType = type;
    }

    public int getDecoderType() {
        return mDecoderType;
    }

    /* ******************* 播放工作线程 ************* */

    public void setVideoUri(String uri) {
        onStateChanged(EVENT_URL_SET_TO_PLAYER, AbstractTVPlayer.getCurrentTimeMillis());
        // 每次setVideoUri时做一次同步，确保不该执行的收不到。
        // The environment read that initView posted is kept: a view played at once has not run it.
        boolean initPending = mVideoHandler.hasMessages(ACTION_INIT_ENEV);
        mVideoHandler.removeCallbacksAndMessages(null);
        mMainHandler.removeCallbacksAndMessages(null);
        if (initPending) {
            mVideoHandler.sendEmptyMessage(ACTION_INIT_ENEV);
        }
        mUri = uri;
        sendVideoMessage(ACTION_SET_URI, uri, 0);
        Log.v(TAG, "send ACTION_PARSE_URL message, url: " + uri);
    }

    /**
     * Clears mUri first so position polling ends and a queued URI is ignored, then empties both
     * queues before posting the stop.
     */
    public void stopPlayback() {
        Log.v(TAG, "************* stop playback async");
        mUri = null;
        mVideoHandler.removeCallbacksAndMessages(null);
        mMainHandler.removeCallbacksAndMessages(null);
        mVideoHandler.sendEmptyMessage(ACTION_STOP);
    }

    /**
     * The old player is always released before a new one is built. Any Throwable while creating or
     * preparing is reported as error -2001.
     */
    private void setVideoUri_(String uri) {
        try {
            Log.v(TAG, "exec setVideoUri_()");
            stopPlayback_();
            startPlayer_(uri);
        } catch (Throwable e) {
            e.printStackTrace();
            handleError(-2001, 0);
        }
    }


    /**
     * Does nothing before the player is prepared; if start() throws, the state still becomes
     * PLAYING.
     */
    private void start_() {
        if (isInPlaybackState()) {
            try {
                mPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setCurrState(STATE_PLAYING);
        }
    }

    /**
     * The display is detached before release. State goes to IDLE only when a player existed, and
     * for decoder type 0 a surface reset is posted to the main thread.
     */
    private void stopPlayback_() {
        Log.v(TAG, "enter stopPlayback_()");
        try {
            if (mPlayer != null) {
                Log.v(TAG, "stop video play");
                mPlayer.setDisplay(null);
                mPlayer.release();
                mPlayer = null;
                setCurrState(STATE_IDLE);

                if (mDecoderType == 0) {
                    Log.v(TAG, "software decode mode, reset surface");
                    sendUiMessage(MSG_RESET_SURFACE, null, 0);
                }
                Log.v(TAG, "release media player success");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stall counters are reset before the new player exists. Listeners are attached before
     * setDataSource and prepareAsync so prepared and error callbacks are not missed. If no surface
     * exists yet, surfaceCreated binds it later.
     */
    private void startPlayer_(String uri) throws Exception {

        mPosition = 0;
        mBlockCount = 0;
        mInitialPosition = 0;
        mFirstCheckCurrentPosition = true;
        mIsBuffering = false;
        mIsStuck = false;

        setCurrState(STATE_PREPARING);
        mVideoHandler.removeMessages(ACTION_CHECK_POSITION);

        mPlayer = AbsMediaPlayer.getMediaPlayer(mDecoderType, false);
        // 不是vlc播放器时按硬解处理
        if (!mPlayer.isVlcMediaPlayer()) {
            mDecoderType = 1;
        }

        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setDataSource(uri, -1);

        setSurfaceToMediaPlayer();

        mPlayer.setScreenOnWhilePlaying(true);

        // 异步准备
        mPlayer.prepareAsync();

        AbstractTVPlayer.printLog(TAG, "set url: " + uri);

    }


    /* ************** ready to play ****************** */

    private void setCurrState(int newState) {
        synchronized (mCurrStateLock) {
            mCurrState = newState;
        }
    }


    // 播放异常时，由mediaplayer报出，并不能检测网络异常等现象，需要通过其它方法来补充。
    private void checkPosition() {
        // Runs every second from one second after onPrepared while a player and URI exist. The
        // first call records the baseline, and later calls compare against the previous position.
        if (mPlayer != null && mUri != null) {
            int position = 0;
            try {
                position = mPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG, "check position : " + position);
            boolean isReconnect = false;

            if (mFirstCheckCurrentPosition) {
                // 第一次直接赋值
                mFirstCheckCurrentPosition = false;
                if (mDecoderType == 0) {
                    // 软解如果第一次就不播放，直接按卡顿计算
                    mInitialPosition = -1;
                } else {
                    mInitialPosition = position;
                }
                mPosition = position;
                // 间隔1秒的循环查看
                sendVideoMessage(ACTION_CHECK_POSITION, null, 1000);
            } else {
                // An unchanged position counts as a stalled second; any change counts as progress.
                if (mPosition == position) {
                    isReconnect = handleStuck(position);
                } else {
                    handlePlaying(position);
                }

                // Event 3 is raised on every check after the first.
                notifyEvent(3, null);

                // A reconnect ends polling; it restarts only after the next onPrepared.
                if (isReconnect) {
                    AbstractTVPlayer.printLog(TAG, "reconnect to: " + mUri);
                    reconnectVideo();
                    // 停止后续的check position
                    mVideoHandler.removeMessages(ACTION_CHECK_POSITION);
                } else {
                    mVideoHandler.sendEmptyMessageDelayed(ACTION_CHECK_POSITION, 1000);
                }
            }
        }
    }

    /**
     * With the default limit of 12, the post-increment compares the old count, so reconnect
     * happens on the 13th counted stall. stuck_start fires when the count reaches 2, and event 1
     * fires when it reaches 4 with the threshold of 3. Stalls at mInitialPosition leave the count
     * at 0.
     */
    private boolean handleStuck(int pos) {
        if (mBlockCount == 0) {
            // 记录播放器发生卡顿时的开始时间，用于进行统计
            mBlockStartTime = AbstractTVPlayer.getCurrentTimeMillis();
        }
        boolean isReconnect = false;
        if (pos != mInitialPosition) {
            if (mBlockCount++ >= mMaxBlockCount || mCurrState == STATE_COMPLETE) {
                isReconnect = true;
            }
        }

        if (!mIsStuck && mBlockCount >= mMinBlockCount) {
            onStateChanged(EVENT_STUCK_START, mBlockStartTime);
            mIsStuck = true;
        }
        // 只有以下情况下，才会显示loading框提示
        if (!mIsBuffering && mBlockCount > mShowBufferingThreshold) {
            Log.v(TAG, "show loading icon, mBlockCount: " + mBlockCount);
            notifyEvent(1, null);
            mIsBuffering = true;
        }
        return isReconnect;
    }

    /**
     * The first progress after a hardware baseline only clears mInitialPosition. Later progress
     * raises event 2 when a buffering event 1 is showing.
     */
    private void handlePlaying(int pos) {
        if (mIsStuck) {
            onStateChanged(EVENT_CONTINUE, AbstractTVPlayer.getCurrentTimeMillis());
            mIsStuck = false;
        }

        mBlockCount = 0;
        mPosition = pos;

        if (mInitialPosition != -1) {
            // 表明播放已经开始了
            mInitialPosition = -1;
        } else {
            if (mIsBuffering) {
                notifyEvent(2, null);
                mIsBuffering = false;
            }
        }
    }


    /**
     * Does nothing until both a player and a holder exist; it is called from the surface
     * callbacks, startPlayer_ and changeRatio.
     */
    private void setSurfaceToMediaPlayer() {
        try {
            if (mPlayer != null && mSurfaceHolder != null) {
                Log.v(TAG, "set surface to media player");
                mPlayer.setDisplay(mSurfaceHolder, getPixelFormat());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private int getPixelFormat() {
        if (mDecoderType == 1 || !AbstractTVPlayer.hasNEON()) {
            return PixelFormat.RGB_565;
        }
        return PixelFormat.RGBA_8888;
    }


    /**
     * Does nothing when no statistics callback is set; each event is a new map with session type,
     * event type and timestamp.
     */
    private void onStateChanged(String eventType, long time) {
        if (mStatisticCallback != null) {
            HashMap<String, Object> event = new HashMap<String, Object>();
            event.put(KEY_SESSION_TYPE, SESSION_TV_PLAY);
            event.put(KEY_EVENT_TYPE, eventType);
            event.put(KEY_TIME_STAMP, time);
            mStatisticCallback.onStateChange(event);
        }
    }

    /**
     * Nothing here restarts the player. It arms the prepare timeout and the bandwidth check and
     * raises events, so the stream is replaced only if a listener calls setVideoUri. Otherwise
     * error -2003 follows after mPrepareTimeout, unless the player is prepared or playing then.
     */
    private void reconnectVideo() {
        // sendVideoMessage replaces an earlier pending timeout, so repeated reconnects keep only
        // the latest deadline.
        sendVideoMessage(ACTION_NOTIFY_ERROR, null, mPrepareTimeout);
        triggerLowBandwidthTimeoutEvent();
        notifyEvent(6, null);
        notifyEvent(1, null);
        onStateChanged(EVENT_PAUSE, AbstractTVPlayer.getCurrentTimeMillis());
    }

    /**
     * Runs on the main thread. The surface buffer is set to the video size, and the ratio is
     * recomputed 100 ms later; another change within that window replaces the pending update.
     */
    private void handleVideoSizeChanged(AbsMediaPlayer mp) {
        try {
            if (mp != null && mp.equals(mPlayer)) {
                int width = mp.getVideoWidth();
                int height = mp.getVideoHeight();
                Log.v(TAG, "video size change: " + mp + width + " " + height);
                if (width > 0 && height > 0) {
                    getHolder().setFixedSize(width, height);
                    sendUiMessage(MSG_UPDATE_VIDEO_SIZE, null, 100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleError(int what, int extra) {
        Log.d(TAG, "player error: " + what + ", " + extra);
        // A timeout is checked against the state before it goes to ERROR. Codes other than -2002,
        // -2003 and -2004 are reported as -2001, and extra is passed on unchanged.
        if (-2003 == what) {
            /* 忽略播放中的超时 */
            if (isInPlaybackState()) {
                Log.v(TAG, "video already playing, ignore timeout error!!!");
                return;
            }
        } else if (-2002 == what || -2004 == what) {
            // do nothing
        } else {
            what = -2001;
        }
        // After this, isInPlaybackState is false, so start_ and changeRatio do nothing until a new
        // player is prepared. For example, onError(1, -1004) reaches the listener as (-2001,
        // -1004).
        setCurrState(STATE_ERROR);
        Log.i(TAG, "error type >>>>>>>>>>>>>>>>> " + what);
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(null, what, extra);
        }
    }

    /**
     * Event codes go to the listener as they are; nothing is sent when no listener is set.
     */
    private void notifyEvent(int eventType, JSONObject extra) {
        if (mOnEventListener != null) {
            mOnEventListener.onEvent(eventType, extra);
        }
    }


    /**
     * Only the newest message per what stays queued; a delay of 0 still queues it behind messages
     * already waiting.
     */
    private void sendUiMessage(int what, Object obj, int delay) {
        // 移除之前的设置
        mMainHandler.removeMessages(what);
        Message msg = mMainHandler.obtainMessage(what, obj);
        mMainHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Re-sending a code replaces the earlier one, e.g. arming the prepare timeout twice leaves
     * only the later deadline.
     */
    private void sendVideoMessage(int what, Object obj, int delay) {
        // 禁止重复发送指定的消息
        mVideoHandler.removeMessages(what);
        Message msg = mVideoHandler.obtainMessage(what, obj);
        mVideoHandler.sendMessageDelayed(msg, delay);
    }

}
