/*
 * Hosts a VideoSurfaceView that a player draws into, either by taking the surface holder from
 * getRenderObject or by pushing YUV frames through drawFrame, which creates a GLRenderManager on
 * demand. One shared surfaceCallback tracks whether the current surface exists in surfaceReady and
 * forwards each surface event to the registered IVideoViewCallBack listeners. chooseDisplayView
 * picks the pixel mode and drops any renderer, while resetView swaps in a fresh surface view and
 * either removes the old one or parks it, depending on reset_del_view. Subtitle text can be set
 * from any thread and is applied later by one shared Runnable posted to the handler.
 */
package com.tencent.qqlive.mediaplayer.surface;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.qqlive.mediaplayer.api.TVK_PlayerConfig;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.utils.Logger;
import com.tencent.qqlive.mediaplayer.utils.MainThreadUtil;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class PlayerVideoView extends FrameLayout implements IVideoViewBase {
	/**
	 * Random per instance, replaced in each constructor; used only in log lines and returned by
	 * getSeriableNO to tell instances apart.
	 */
	private int serialNo = 0;
	private VideoSurfaceView surfaceView;
	/**
	 * Surface view parked by resetView when reset_del_view is false; the next resetView or
	 * chooseDisplayView removes it from the layout.
	 */
	private VideoSurfaceView lastSurfaceView;
	private TextView subtitleView = null;
	/**
	 * Created on the thread that constructs this view, so subtitleUpdater runs on that thread's
	 * looper.
	 */
	private Handler handler = new Handler();
	private String subtitle = "";
	private Runnable subtitleUpdater = new Runnable() {

		public void run() {
			// Locks the Runnable itself, the same monitor setSubtitleString takes when writing
			// subtitle.
			synchronized (this) {
				String subtitleString = "";
				// Splits on a backslash followed by N, n or '|', and tokenBracket removes "{\...}"
				// tags; for example "a\Nb{\i1}c" becomes "a", newline, "bc".
				Pattern tokenSlash = Pattern.compile("\\\\[N|n]");
				Pattern tokenBracket = Pattern.compile("\\{\\\\[^\\}]+\\}");
				String[] subtitleArray = tokenSlash.split(subtitle);
				for (int i = 0; i < subtitleArray.length; i++) {
					String[] subStrArray = tokenBracket.split(subtitleArray[i]);
					for (int j = 0; j < subStrArray.length; j++) {
						subtitleString += subStrArray[j];
					}
					// Line breaks go between pieces only, never after the last one.
					if (i < subtitleArray.length - 1)
						subtitleString += "\n";

				}
				// The first subtitle adds the view that shows them, at the bottom of the frame.
				if (subtitleView == null) {
					subtitleView = new TextView(appContext);
					subtitleView.setTextColor(Color.WHITE);
					addView(subtitleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
				}
				subtitleView.setText(subtitleString);
			}
		}
	};
	/**
	 * Created lazily as a copy-on-write list, so dispatch loops can iterate while listeners are
	 * added or removed.
	 */
	private List<IVideoViewCallBack> viewCallbacks;
	private Context appContext;
	// true while the current surface exists (between surfaceCreated and surfaceDestroyed)
	private boolean surfaceReady = false;
	/**
	 * Set by chooseDisplayView and cleared by resetView; resetView replaces the surface only while
	 * this and surfaceReady are both true.
	 */
	private boolean displayChosen = false;
	private int displayViewId = 1;
	/**
	 * Added to every surface view this class creates and removed from each one it discards, so
	 * events from an old view do not change surfaceReady.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr",
					"surfaceView surfaceChanged, NO: " + serialNo + ", w: "
							+ width + ", h: " + height + ", pw: "
							+ getWidth() + ", ph: " + getHeight());
			// Keeps an existing GL renderer's output size in step with the surface before
			// listeners are told.
			if (glRender != null)
				glRender.setSurfaceSize(width, height);
			if (viewCallbacks != null)
				for (IVideoViewCallBack callback : viewCallbacks)
					if (callback != null)
						callback.onSurfaceChanged(holder);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			surfaceReady = true;
			Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr",
					"surfaceView onsurfaceCreated, NO: " + serialNo);
			if (viewCallbacks != null)
				for (IVideoViewCallBack callback : viewCallbacks)
					if (callback != null)
						callback.onSurfaceCreated(holder);
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceReady = false;
			Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr",
					"surfaceView surfaceDestroyed, NO: " + serialNo);
			if (viewCallbacks != null)
				for (IVideoViewCallBack callback : viewCallbacks)
					if (callback != null)
						callback.onSurfaceDestory(holder);
		}
	};

	private GLRenderManager glRender = null;

	public PlayerVideoView(Context context) {
		// The application context is used both for the FrameLayout and for every child view
		// created later.
		super(context.getApplicationContext());
		appContext = context.getApplicationContext();
		serialNo = new Random().nextInt();
		setupViews(appContext, false, false);
	}

	public PlayerVideoView(Context context, boolean isPlayMp3, boolean keepScreenLight) {
		super(context.getApplicationContext());
		appContext = context.getApplicationContext();
		serialNo = new Random().nextInt();
		setupViews(appContext, isPlayMp3, keepScreenLight);
	}

	/**
	 * Only this first surface view gets the isPlayMp3 and keepScreenLight flags; replacement views
	 * are built with the one-argument constructor.
	 */
	private void setupViews(Context context, boolean isPlayMp3, boolean keepScreenLight) {
		LayoutParams selfparams = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;
		surfaceView = new VideoSurfaceView(context, isPlayMp3, keepScreenLight);
		surfaceView.getHolder().addCallback(surfaceCallback);
		setLayoutParams(selfparams);
		this.addView(surfaceView, params);
	}

	public void onPaused() {
	}

	public void onResume() {
	}

	@Override
	public void addViewCallBack(IVideoViewCallBack callback) {
		if (viewCallbacks == null)
			viewCallbacks = new CopyOnWriteArrayList<IVideoViewCallBack>();
		// Duplicates are ignored; a null listener can be stored once but is skipped during
		// dispatch.
		if (!viewCallbacks.contains(callback))
			viewCallbacks.add(callback);
	}

	@Override
	public void removeViewCallBack(IVideoViewCallBack callback) {
		if (viewCallbacks != null && viewCallbacks.contains(callback))
			viewCallbacks.remove(callback);
	}

	@Override
	public boolean isSurfaceReady() {
		return surfaceReady;
	}

	/**
	 * viewID 1 or 2 selects normal mode and 3 selects pixel-real mode; any other ID throws only
	 * after the parked view has been handled and displayChosen has been set.
	 */
	@Override
	public void chooseDisplayView(int viewID) throws Exception {
		
		Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "chooseDisplayView, viewID: " + viewID + ", NO: " + serialNo + ", w: " + surfaceView.getWidth() + ", h: " + surfaceView.getHeight() + ", pw: " + getWidth() + ", ph: " + getHeight());
		// With reset_del_view, resetView has already removed the old view, so the reference is
		// just cleared; otherwise the view parked by resetView is removed here.
		if (MediaPlayerConfig.PlayerConfig.reset_del_view)
			lastSurfaceView = null;
		else {
			if (lastSurfaceView != null) {
				Logger.log("TVK_PlayerVideoView_T.java", 0, 10, "MediaPlayerMgr", "chooseDisplayView, delete last view: " + viewID);
				removeView(lastSurfaceView);
			}
			lastSurfaceView = null;
		}
		displayChosen = true;
		surfaceView.setVisibility(View.VISIBLE);
		int vw = surfaceView.getWidth();
		int vh = surfaceView.getHeight();
		// A zero size means the view is not laid out yet, so it is replaced by a new surface view
		// and surfaceReady stays false until that view's surfaceCreated. For example, viewID 1
		// with width 0 throws after the swap with displayChosen still true, while viewID 3 carries
		// on into pixel-real mode on the new view.
		if (vw <= 0 || vh <= 0) {
			Logger.log("TVK_PlayerVideoView_T.java", 0, 10, "MediaPlayerMgr", "chooseDisplayView, view size is error, w: " + vw + ", h: " + vh);
			// 更新surfaceview
			LayoutParams params = new LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			params.gravity = Gravity.CENTER;
			surfaceView.getHolder().removeCallback(surfaceCallback);
			removeView(surfaceView);
			surfaceReady = false;
			surfaceView = null;
			surfaceView = new VideoSurfaceView(appContext);
			surfaceView.getHolder().addCallback(surfaceCallback);
			surfaceView.setVisibility(View.VISIBLE);
			addView(surfaceView, params);
			surfaceView.requestLayout();
			
			if (viewID != 3) {
				// 这里抛出异常，供上层捕获处理
				throw new Exception("chooseView failed, view size error");
			}
		}
		switch (viewID) {
		case 1:
		case 2:
			surfaceView.setPixelRealMode(false);
			break;
		case 3:
			surfaceView.setPixelRealMode(true);
			break;
		default:
			throw new Exception("chooseView failed, not contain this view");
		}
		displayViewId = viewID;
		// Any renderer is stopped and dropped here, so the next drawFrame builds one sized for the
		// current surface.
		try {
			if (glRender != null) {
				Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "chooseView, stop glrender, NO: " + serialNo);
				glRender.stop();
			}
		} catch (Exception e) {
			Logger.logException("MediaPlayerMgr", e);
		}
		glRender = null;
	}

	@Override
	public void setFixedSize(int width, int height) {
		Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr",
				"setFixedSize, vW: " + width + ", vH: " + height + ", NO: "
						+ serialNo);
		// Non-positive sizes are ignored and the previous video size stays in effect.
		if (width > 0 && height > 0) {
			surfaceView.setVideoSize(width, height);
			surfaceView.requestLayout();
		}
	}

	@Override
	public void prepareRender() {
		try {
			if (glRender != null)
				glRender.signal();
		} catch (Exception e) {
			Logger.logException("MediaPlayerMgr", e);
		}
	}

	@Override
	public void stopRender() {
		try {
			if (glRender != null) {
				Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "stopRender, stop glrender, NO: " + serialNo);
				glRender.stop();
			}
		} catch (Exception e) {
			Logger.logException("MediaPlayerMgr", e);
		}
		glRender = null;
	}

	@Override
	public Object getRenderObject() {
		// Returns null until surfaceCreated fires for the current view, so direct renderers should
		// wait for onSurfaceCreated.
		return this.surfaceReady ? surfaceView.getHolder() : null;
	}

	@Override
	public void setXYaxis(int Xaxis) {
		surfaceView.setDegree(Xaxis);
		surfaceView.requestLayout();
	}

	@Override
	public void setScaleParam(int CentreX, int CentreY, float scale_rate) {
		surfaceView.setScaleParam(CentreX, CentreY, scale_rate);
		surfaceView.requestLayout();
	}

	@Override
	public void drawFrame(byte[] yArray, byte[] uArray, byte[] vArray,
			int width, int height, int yLineWidth, int uvLineWidth, float ar,
			boolean noScale) {
		// The renderer is created on the first frame that arrives once the surface is ready, using
		// the view's size at that moment. Until the surface is ready, frames are dropped.
		if (glRender == null && surfaceReady) {
			Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "-------------drawFrame, create glRender-------------, w: " + surfaceView.getWidth() + ", h: " + surfaceView.getHeight() + ", pw: " + getWidth() + ", ph: " + getHeight());
			int vw = surfaceView.getWidth();
			int vh = surfaceView.getHeight();
			// For example, with a width of 0 this frame is discarded, a relayout to MATCH_PARENT
			// is posted to the main thread, and glRender stays null, so the next frame tries
			// again.
			if (vw <= 0 || vh <= 0) {
				MainThreadUtil.post(new Runnable() {
					@Override
					public void run() {
						Logger.log("TVK_PlayerVideoView_T.java", 0, 10, "MediaPlayerMgr", "-------------drawFrame, request layout ");
						ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
						params.width = ViewGroup.LayoutParams.MATCH_PARENT;
						params.height = ViewGroup.LayoutParams.MATCH_PARENT;
						surfaceView.setLayoutParams(params);
						surfaceView.requestLayout();
						surfaceView.requestFocus();
					}
				});
				Logger.log("TVK_PlayerVideoView_T.java", 0, 10, "MediaPlayerMgr", "drawFrame, view size is error, w: " + vw + ", h: " + vh);
				return;
			}
			if (surfaceView.getHolder() != null)
				glRender = new GLRenderManager(surfaceView.getHolder(), vw, vh);
		}
		if (glRender != null)
			glRender.renderFrame(yArray, uArray, vArray, width, height,
					yLineWidth, uvLineWidth, ar, noScale);
	}

	@Override
	public int getViewWidth() {
		return surfaceView.getWidth();
	}

	@Override
	public int getViewHeight() {
		return surfaceView.getHeight();
	}

	@Override
	public int getViewGroupHeith() {
		return getHeight();
	}

	@Override
	public int getViewGroupWidth() {
		return getWidth();
	}

	/**
	 * Stops any renderer before deciding whether to replace the surface; both branches below drop
	 * the reference.
	 */
	@Override
	public void resetView() {
		try {
			if (glRender != null) {
				Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "resetView, stop glrender, NO: " + serialNo);
				glRender.stop();
			}
		} catch (Exception e) {
			Logger.logException("MediaPlayerMgr", e);
		}

		// The new view is added before the old one leaves the layout, so the frame always has a
		// surface child.
		if (surfaceReady && displayChosen) {
			LayoutParams params = new LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			params.gravity = Gravity.CENTER;
			surfaceReady = false;
			glRender = null;

			surfaceView.getHolder().removeCallback(surfaceCallback);
			VideoSurfaceView tmpSurfaceView = new VideoSurfaceView(appContext);
			tmpSurfaceView.getHolder().addCallback(surfaceCallback);
			tmpSurfaceView.setVisibility(View.VISIBLE);
			addView(tmpSurfaceView, params);
			// Without reset_del_view, at most one old view is parked at a time: the previously
			// parked view is removed and the current one takes its place.
			if (MediaPlayerConfig.PlayerConfig.reset_del_view) {
				removeView(surfaceView);
				lastSurfaceView = null;
			} else {
				if (lastSurfaceView != null)
					removeView(lastSurfaceView);
				lastSurfaceView = surfaceView;
			}
			surfaceView = tmpSurfaceView;
		} else
			glRender = null;
		displayChosen = false;
		Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr", "resetView , NO: " + serialNo);
	}

	@Override
	public View getCurrentDisplayView() {
		return this.surfaceView;
	}

	@Override
	public void setSubtitleString(String subtitleString) {
		// Only the write is locked; if several posts arrive before any of them runs, every run
		// shows the latest text.
		synchronized (this.subtitleUpdater) {
			this.subtitle = subtitleString;
		}
		handler.post(this.subtitleUpdater);
	}

	@Override
	public String getSeriableNO() {
		return String.valueOf(serialNo);
	}
	
	/**
	 * Applies the format only to the current surface view, and only when the player type is not 1
	 * and the pixel format type is not -1; otherwise it is logged and ignored.
	 */
	public void setSurfaceHolderFormat(int format) {
		if(surfaceView.getHolder()!=null){
			Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr","getPlayerType = " + TVK_PlayerConfig.getPlayerType());
			Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr","getPixelFormatType = " + TVK_PlayerConfig.getPixelFormatType());
			if(1 != TVK_PlayerConfig.getPlayerType() &&
					-1 != TVK_PlayerConfig.getPixelFormatType()){
				Logger.log("TVK_PlayerVideoView_T.java", 0, 40, "MediaPlayerMgr","chooseDisplayView getPixelFormatType = " + format);
				surfaceView.getHolder().setFormat(format);
			}
			
		}else{
			Logger.log("TVK_PlayerVideoView_T.java", 0, 10, "MediaPlayerMgr","mSurfaceView.getHolder is null");
		}
	}

}
