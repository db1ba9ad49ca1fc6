/*
 * A FrameLayout stacks two SurfaceRenderView children and shows one at a time: view 1 (primary) or
 * view 2 (secondary), chosen by displayViewId. Each child has its own SurfaceHolder callback that
 * keeps a ready flag up to date, and the size, layout and render-object methods check that flag.
 * Holder events reach the registered IVideoViewCallBack listeners only for the displayed view,
 * except before the first chooseDisplayView, when onSurfaceCreated fires once both surfaces exist.
 * Subtitle text is handed to a Runnable on the handler's thread, cleaned of brace tags, split into
 * lines and shown in a white TextView that is added when first needed.
 */
package com.tencent.qqlive.mediaplayer.surface;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.qqlive.mediaplayer.api.TVK_PlayerConfig;
import com.tencent.qqlive.mediaplayer.logic.PlayerIdentity;
import com.tencent.qqlive.mediaplayer.utils.Logger;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class SurfaceVideoView extends FrameLayout implements IVideoViewBase {
	/**
	 * Random per instance; getSeriableNO returns it as a string, and log lines use it to tell
	 * instances apart.
	 */
	private int						serialNo 		= 0;
	private TextView				subtitleView	= null;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructed
     * the view.
     */
    private Handler     			handler         = new Handler();
    /**
     * setSubtitleString writes this under the runnable's lock, and run() reads it under the same
     * lock.
     */
    private String					subtitleText	= "";
    // builds the subtitle text from subtitleText and shows it in subtitleView
    private Runnable 				subtitleRunnable= new Runnable() {
		@Override
		public void run() {
     
			// Here this is the anonymous Runnable, the same monitor setSubtitleString takes, so
			// reading and writing the text never overlap.
			synchronized (this) {	
			    String line;    
			    String subString = "";
			    // Matches a backslash followed by one character of the class [N|n], which holds N,
			    // n and a literal |.
			    final Pattern tokenSlash = Pattern.compile("\\\\[N|n]");
			    // Matches a brace block that starts with a backslash, such as an override tag;
			    // splitting on it drops the tag and keeps the text around it.
			    final Pattern tokenBracket = Pattern.compile("\\{\\\\[^\\}]+\\}");
			    		    	    
			    //spilt with \N or \n
			    String subStrings[] = tokenSlash.split(subtitleText);
			    
			    // Example: "{\i1}Hello\NWorld" splits into "{\i1}Hello" and "World". The first
			    // yields "" and "Hello", so the result builds up to "Hello", then "Hello\n", then
			    // "Hello\nWorld".
			    for (int i=0; i<subStrings.length; i++) {
			    	line = subStrings[i];
				    //process with {}
				    String items[] = tokenBracket.split(line);
				    for (int j=0; j<items.length; j++) {        			    	
						subString += items[j];
				    }
				    
				    // A newline goes only between lines, never after the last one.
				    if (i < subStrings.length - 1) {
				    	subString += "\n";
				    }

			    }
			    // The first subtitle adds the view that shows them, at the bottom of the frame.
			    if (subtitleView == null) {
			    	// Added after both surface views, so it is last in the child order.
			    	subtitleView = new TextView(getContext());
			    	subtitleView.setTextColor(Color.WHITE);
			    	addView(subtitleView, new LayoutParams(LayoutParams.WRAP_CONTENT,
			    			LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			    }
			    subtitleView.setText(subString);
        	
			}
		}       	
    };	
	
	public SurfaceVideoView(Context context) {
		super(context);
		// Both constructors set a random serial before building the children; this one passes
		// false for encrypted and isLiveStream.
		serialNo = new Random().nextInt();
		initViews(context, false, false);
	}
	
	public SurfaceVideoView(Context context, boolean encrypted, boolean isLiveStream) {
		super(context);
		serialNo = new Random().nextInt();
		initViews(context, encrypted, isLiveStream);
	}

	// UI container
	private SurfaceRenderView primaryView;
	private SurfaceRenderView secondaryView;
	
	// callbacklist
	private List<IVideoViewCallBack> callbacks;
	/**
	 * Set true by surfaceCreated and false by surfaceDestroyed; isSurfaceReady, setFixedSize,
	 * getRenderObject and the size getters all read it.
	 */
	private boolean primarySurfaceReady = false;
	private boolean secondarySurfaceReady = false;
	
	// measure with initial selection
	private boolean initialSelection = true;
	
	// current use view no
	private int displayViewId = 1; 
	
	// primary view callback
	private SurfaceHolder.Callback primaryCallback = new SurfaceHolder.Callback() {

		// Forwarded only while view 1 is displayed. displayViewId starts at 1, so the primary's
		// changes go out even before any view is chosen.
		@Override
		public void surfaceChanged(android.view.SurfaceHolder holder,
				int format, int width, int height) {

			if (displayViewId == 1) {
				if (callbacks != null) {
					for (IVideoViewCallBack callback : callbacks) {
						if (callback != null)
							callback.onSurfaceChanged(holder);
					}
				}
			}
		}

		@Override
		public void surfaceCreated(android.view.SurfaceHolder holder) {

			// The flag is set before the check, so whichever surface is created second sees both
			// flags true.
			primarySurfaceReady = true;
			Logger.log("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr", "surfaceView onsurfaceCreated, dispView: " + displayViewId + ", NO: " + serialNo);
			// Before any choice, listeners hear nothing until both surfaces exist. Then the view
			// created last sends its own holder. A destroy and re-create in this phase sends it
			// again.
			if (initialSelection) {
				if (secondarySurfaceReady && primarySurfaceReady) {
					if (callbacks != null) {
						for (IVideoViewCallBack callback : callbacks) {
							if (callback != null)
								callback.onSurfaceCreated(holder);
						}
					}
				}
			} else {
				// After a view has been chosen, only the displayed view's creation is forwarded.
				if (displayViewId == 1) {
					if (callbacks != null) {
						for (IVideoViewCallBack callback : callbacks) {
							if (callback != null)
								callback.onSurfaceCreated(holder);
						}
					}
				}
			}
		}

		@Override
		public void surfaceDestroyed(android.view.SurfaceHolder holder) {

			primarySurfaceReady = false;
			Logger.log("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr", "surfaceView surfaceDestroyed, dispView: " + displayViewId + ", NO: " + serialNo);

			// initialSelection is not checked here, so before any choice a primary destroy is
			// still forwarded, because the id defaults to 1.
			if (displayViewId == 1) {
				if (callbacks != null) {
					for (IVideoViewCallBack callback : callbacks) {
						if (callback != null)
							callback.onSurfaceDestory(holder);
					}
				}
			}

		}

	};

	/**
	 * Mirrors primaryCallback for view 2, with the same flag and gate logic. Before any choice the
	 * id is 1, so this view's changed and destroyed events are not forwarded.
	 */
	private SurfaceHolder.Callback secondaryCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(android.view.SurfaceHolder holder,
				int format, int width, int height) {

			if (displayViewId == 2) {
				if (callbacks != null) {
					for (IVideoViewCallBack callback : callbacks) {
						if (callback != null)
							callback.onSurfaceChanged(holder);
					}
				}
			}
		}

		@Override
		public void surfaceCreated(android.view.SurfaceHolder holder) {

			secondarySurfaceReady = true;
			Logger.log("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr", "surfaceView_HW onsurfaceCreated, dispView: " + displayViewId + ", NO: " + serialNo);
			if (initialSelection) {
				if (secondarySurfaceReady && primarySurfaceReady) {
					if (callbacks != null) {
						for (IVideoViewCallBack callback : callbacks) {
							if (callback != null)
								callback.onSurfaceCreated(holder);
						}
					}
				}
			} else {
				if (displayViewId == 2) {
					if (callbacks != null) {
						for (IVideoViewCallBack callback : callbacks) {
							if (callback != null)
								callback.onSurfaceCreated(holder);
						}
					}
				}
			}
		}

		@Override
		public void surfaceDestroyed(android.view.SurfaceHolder holder) {

			secondarySurfaceReady = false;
			Logger.log("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr", "surfaceView_HW surfaceDestroyed, dispView: " + displayViewId + ", NO: " + serialNo);

			if (displayViewId == 2) {
				if (callbacks != null) {
					for (IVideoViewCallBack callback : callbacks) {
						if (callback != null)
							callback.onSurfaceDestory(holder);
					}
				}
			}

		}

	};

	// init container and ui
	private void initViews(Context context, boolean encrypted,
			boolean isLiveStream) {

		LayoutParams frameLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;

		// Both children get the same encrypted and isLiveStream flags.
		primaryView = new SurfaceRenderView(context, encrypted, isLiveStream);
		secondaryView = new SurfaceRenderView(context, encrypted,
				isLiveStream);

		// The callbacks are registered before addView, so the surface creation that follows
		// attachment reaches them.
		primaryView.getHolder().addCallback(primaryCallback);
		secondaryView.getHolder().addCallback(secondaryCallback);

		this.setLayoutParams(frameLayoutParams);
		// Both children start visible, so both surfaces get created; the initial gate in the
		// callbacks waits for exactly that.
		this.addView(primaryView, layoutParams);
		this.addView(secondaryView, layoutParams);
	}

	@Override
	public void onPaused() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void addViewCallBack(IVideoViewCallBack callback) {

		// The list is created on first use. CopyOnWriteArrayList lets the holder callbacks iterate
		// while listeners are added or removed, and a listener already present is not added twice.
		if (callbacks == null)
			callbacks = new CopyOnWriteArrayList<IVideoViewCallBack>();

		if (!callbacks.contains(callback))
			callbacks.add(callback);

	}

	@Override
	public void removeViewCallBack(IVideoViewCallBack callback) {

		// Does nothing when no list exists or the listener is absent.
		if (callbacks != null && callbacks.contains(callback)) {
			callbacks.remove(callback);
		}
	}

	@Override
	public boolean isSurfaceReady() {

		// For any id other than 1 or 2 this returns false.
		if ((displayViewId == 1 && primarySurfaceReady)
				|| (displayViewId == 2 && secondarySurfaceReady))
			return true;
		else
			return false;
	}

	//choose view for displaying
	@Override
	public void chooseDisplayView(int viewID) throws Exception {

		// Both fields are updated before the id is checked, so an unknown id still ends the
		// initial phase and changes the id when the exception is thrown.
		initialSelection = false;
		displayViewId = viewID;

		Logger.log("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr", "chooseDisplayView, viewID: " + viewID);
		if (viewID == 1) {
			if (primaryView.getHolder() != null && !PlayerIdentity.surfaceTypeFixed)  {
			}
			// Making a SurfaceView GONE destroys its surface. The hidden view's callback then
			// clears its flag without notifying listeners, because it is not displayed.
			primaryView.setVisibility(View.VISIBLE);
			secondaryView.setVisibility(View.GONE);
		} else if (viewID == 2) {
			if (secondaryView.getHolder() != null && !PlayerIdentity.surfaceTypeFixed)  {
			}
			secondaryView.setVisibility(View.VISIBLE);
			primaryView.setVisibility(View.GONE);
		} else {
			throw new Exception("chooseView failed, not contain this view");
		}
	}

	@Override
	public void setFixedSize(int width, int height) {
		// Non-positive sizes are ignored, and so are calls made while the displayed surface is not
		// ready.
		if (width > 0 && height > 0) {
			if (displayViewId == 1 && primarySurfaceReady) {
				primaryView.setVideoSize(width, height);
				// Only the primary path also fixes the holder's buffer size.
				primaryView.getHolder().setFixedSize(width, height);
				primaryView.requestLayout();
			} else if (displayViewId == 2 && secondarySurfaceReady) {
				secondaryView.setVideoSize(width, height);
				secondaryView.requestLayout();
			}
		}
	}

	@Override
	public void prepareRender() {
		if (displayViewId == 1) {

		} else if (displayViewId == 2) {

		}
	}

	@Override
	public void stopRender() {
		if (displayViewId == 1) {

		} else if (displayViewId == 2) {

		}
	}

	@Override
	public Object getRenderObject() {
		// Returns the displayed view's SurfaceHolder, or null when that surface is not ready or
		// the id is neither 1 nor 2.
		Object result = null;
		if (displayViewId == 1 && primarySurfaceReady)
			result = primaryView.getHolder();
		if (displayViewId == 2 && secondarySurfaceReady)
			result = secondaryView.getHolder();
		return result;
	}

	/**{@inheritDoc}*/
	@Override
	public void setXYaxis(int dgree) {
		// The degree is stored in both children so it carries over after a switch; only the
		// displayed child is laid out again.
		primaryView.setDegree(dgree);
		secondaryView.setDegree(dgree);
		if (displayViewId == 1)
			primaryView.requestLayout();
		else if (displayViewId == 2)
			secondaryView.requestLayout();
	}

	/**{@inheritDoc}*/
	@Override
	public void setScaleParam(int offsetX, int offsetY, float scaleRatio) {
		// Both children keep the same scale and offset, and layout is requested only for a ready,
		// displayed child.
		primaryView.setScaleParam(offsetX, offsetY, scaleRatio);
		secondaryView.setScaleParam(offsetX, offsetY, scaleRatio);
		if (displayViewId == 1 && primarySurfaceReady)
			primaryView.requestLayout();
		else if (displayViewId == 2 && secondarySurfaceReady)
			secondaryView.requestLayout();
	}

	@Override
	public void drawFrame(byte[] yData, byte[] uData, byte[] vData, int width,
			int height, int yAdvance, int uvAdvance, float viewAspect,
			boolean forceBlack) {
		if (displayViewId == 1) {

		} else if (displayViewId == 2) {

		}
	}

	//getWidth height
	/**{@inheritDoc}*/
	@Override
	public int getViewWidth() {
		int viewWidth = 0;

		// Returns 0 while the displayed surface is not ready; getViewHeight follows the same rule.
		if (displayViewId == 1 && primarySurfaceReady) {
			viewWidth = primaryView.getWidth();
		} else if (displayViewId == 2 && secondarySurfaceReady) {
			viewWidth = secondaryView.getWidth();
		}
		return viewWidth;
	}

	/**{@inheritDoc}*/
	@Override
	public int getViewHeight() {
		int viewHeight = 0;
		if (displayViewId == 1 && primarySurfaceReady) {
			viewHeight = primaryView.getHeight();
		} else if (displayViewId == 2 && secondarySurfaceReady) {
			viewHeight = secondaryView.getHeight();
		}
		return viewHeight;
	}

	@Override
	public int getViewGroupHeith() {
		// This is the container's own size and does not depend on surface readiness.
		return getHeight();
	}

	@Override
	public int getViewGroupWidth() {
		return getWidth();
	}

	@Override
	public void resetView() {
		// Swaps the displayed view, 1 to 2 or 2 to 1, and does nothing before the first
		// chooseDisplayView. Example: after chooseDisplayView(1), this shows view 2 and hides view
		// 1.
		if (displayViewId == 1 && !initialSelection) {
			displayViewId = 2;
			if (secondaryView.getHolder() != null && !PlayerIdentity.surfaceTypeFixed)  {
			}
			secondaryView.setVisibility(View.VISIBLE);
			primaryView.setVisibility(View.GONE);
		} else if (displayViewId == 2 && !initialSelection) {
			displayViewId = 1;
			if (primaryView.getHolder() != null && !PlayerIdentity.surfaceTypeFixed)  {
			}
			primaryView.setVisibility(View.VISIBLE);
			secondaryView.setVisibility(View.GONE);
		}
	}

	//get current display view
	@Override
	public View getCurrentDisplayView() {
		if (displayViewId == 1)
			return primaryView;
		else if (displayViewId == 2)
			return secondaryView;
		else
			return null;
	}

	@Override
	public void setSubtitleString(String text) {
        // Locks the runnable, the same monitor run() takes.
        synchronized (subtitleRunnable)
        {
        	subtitleText = text;
        }
        // Each post queues one run, and each run shows whatever text is current when it executes.
        handler.post(subtitleRunnable);
	}

	@Override
	public String getSeriableNO() {
		return String.valueOf(serialNo);
	}

	@Override
	public void setSurfaceHolderFormat(int format) {
		
		

		if(null != primaryView.getHolder()) {	
			Logger.log("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr","getPlayerType = "+TVK_PlayerConfig.getPlayerType());
			Logger.log("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr","getPixelFormatType = "+TVK_PlayerConfig.getPixelFormatType());
			// The format is left alone when the player type is 1 or the pixel format type is -1;
			// only the primary holder's format is ever changed.
			if (TVK_PlayerConfig.getPlayerType() == 1 || TVK_PlayerConfig.getPixelFormatType() == -1){
				return;
			}
			Logger.log("TVK_PlayerVideoView.java", 0, 40, "MediaPlayerMgr", "chooseDisplayView getPixelFormatType = "+format);
			primaryView.getHolder().setFormat(format);
		} else {
			Logger.log("TVK_PlayerVideoView.java", 0, 10, "MediaPlayerMgr", "mSurfaceView.getHolder is null");
		}
	
	}
}
