/*
 * A FrameLayout holds three TextureView children and shows one of them by id: two
 * TextureRenderView (1, 2) and a QQLiveGLTextureView (3). Each child has a listener that tracks
 * whether its SurfaceTexture is available. Before the first chooseDisplayView, listeners get
 * onSurfaceCreated(null) once all three textures exist; after that, only for the displayed id.
 * getRenderObject hands out the displayed child's SurfaceTexture, while YUV frames from drawFrame
 * are drawn only by the GL child. resetView replaces the displayed child with a fresh instance
 * that uses the same listener.
 */
package com.tencent.qqlive.mediaplayer.surface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.qqlive.mediaplayer.utils.Logger;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class TextureVideoView extends FrameLayout implements IVideoViewBase {
	private int						serialNo 			= 0;
	/**
	 * Kept so that resetView can build replacement children.
	 */
	private Context					context				= null;
	private TextureRenderView		primaryTextureView	= null;
	private TextureRenderView		secondaryTextureView = null;	
	/**
	 * Receives its texture's available, size-changed and destroyed events through glListener.
	 */
	private QQLiveGLTextureView		glTextureView		= null;
	
	// callbacklist
	private List<IVideoViewCallBack> callbacks;
	
	// view state
	private boolean primaryTextureAvailable = false;	
	private boolean secondaryTextureAvailable = false;
	/**
	 * Together with the two flags above, all three must be true for the initial onSurfaceCreated.
	 */
	private boolean glTextureAvailable = false;
	
	// measure with initial selection
	private boolean initialSelection = true;		
	
	// current use view no
	private int displayViewId = 1; 
	
	// primary view callback
	private TextureView.SurfaceTextureListener primaryListener = new TextureView.SurfaceTextureListener()
	{
	    @Override
	    public void onSurfaceTextureAvailable(SurfaceTexture surfacetexture, int w, int h)
	    {
			primaryTextureAvailable = true;
			Logger.log("TVK_PlayerVideoView_Scroll.java", 0, 40, "MediaPlayerMgr","TextureView surfaceCreate, dispView: "+displayViewId+", NO: "+serialNo);										
			// The loop ends with an unconditional break, so its body runs at most once, like an
			// if.
			while (initialSelection) {
				// The texture that arrives last of the three sends the event. Listeners get null,
				// because no SurfaceHolder exists here.
				if(primaryTextureAvailable && secondaryTextureAvailable && glTextureAvailable) {
					if(callbacks != null) {
						for(IVideoViewCallBack callback : callbacks) {
							if(callback != null)
								callback.onSurfaceCreated(null);
						}
					}
				}
				break;
			}
			
			// After a view has been chosen, the new primary texture is announced only if view 1 is
			// displayed.
			if (!initialSelection && displayViewId == 1) {
				if(callbacks != null) {
					for(IVideoViewCallBack callback : callbacks) {
						if(callback != null)
							callback.onSurfaceCreated(null);
					}
				}
			}
	    }

	    @Override
	    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfacetexture)
	    {
	    	primaryTextureAvailable = false;					
			Logger.log("TVK_PlayerVideoView_Scroll.java", 0, 40, "MediaPlayerMgr","TextureView surfaceDestoryed, dispView: "+displayViewId+", NO: "+serialNo);

	    	// A destroy is forwarded only for the displayed id, whether or not the initial phase
	    	// is over.
	    	if(displayViewId == 1) {
				if(callbacks != null) {
					for(IVideoViewCallBack callback : callbacks) {
						if(callback != null)
							callback.onSurfaceDestory(null);
					}
				}	    		
	    	}
	    	// Nothing else keeps the SurfaceTexture, so returning true lets TextureView release it.
	    	return true;
	    }

	    @Override
	    public void onSurfaceTextureSizeChanged(SurfaceTexture surfacetexture, int w, int h)
	    {
	    }

	    @Override
	    public void onSurfaceTextureUpdated(SurfaceTexture surfacetexture)
	    {
	    }

	};	

	
	// secondary view callback
	private TextureView.SurfaceTextureListener secondaryListener = new TextureView.SurfaceTextureListener()
	{
	    // Same flag and gate logic as the primary listener, keyed to id 2.
	    @Override
	    public void onSurfaceTextureAvailable(SurfaceTexture surfacetexture, int w, int h)
	    {
	    	secondaryTextureAvailable = true;					
			Logger.log("TVK_PlayerVideoView_Scroll.java", 0, 40, "MediaPlayerMgr","HWTextureView surfaceCreate, dispView: "+displayViewId+", NO: "+serialNo);										
			while (initialSelection) {
				if(primaryTextureAvailable && secondaryTextureAvailable && glTextureAvailable) {
					if(callbacks != null) {
						for(IVideoViewCallBack callback : callbacks) {
							if(callback != null)
								callback.onSurfaceCreated(null);
						}
					}
				}
				break;
			}
			
			if (!initialSelection && displayViewId == 2) {
				if(callbacks != null) {
					for(IVideoViewCallBack callback : callbacks) {
						if(callback != null)
							callback.onSurfaceCreated(null);
					}
				}
			}
	    	
	    }

	    @Override
	    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfacetexture)
	    {
	    	secondaryTextureAvailable = false;					
			Logger.log("TVK_PlayerVideoView_Scroll.java", 0, 40, "MediaPlayerMgr","HWTextureView surfaceDestoryed, dispView: "+displayViewId+", NO: "+serialNo);

	    	if(displayViewId == 2) {
				if(callbacks != null) {
					for(IVideoViewCallBack callback : callbacks) {
						if(callback != null)
							callback.onSurfaceDestory(null);
					}
				}	    		
	    	}	    	
	    	return true;
	    }

	    @Override
	    public void onSurfaceTextureSizeChanged(SurfaceTexture surfacetexture, int w, int h)
	    {
	    }

	    @Override
	    public void onSurfaceTextureUpdated(SurfaceTexture surfacetexture)
	    {
	    }

	};	
	

	// glview callback
	private TextureView.SurfaceTextureListener glListener = new TextureView.SurfaceTextureListener()
	{
	    @Override
	    public void onSurfaceTextureAvailable(SurfaceTexture surfacetexture, int w, int h)
	    {
	    	glTextureAvailable = true;					
			Logger.log("TVK_PlayerVideoView_Scroll.java", 0, 40, "MediaPlayerMgr","GLTextureView surfaceCreated, dispView: "+displayViewId+", NO: "+serialNo);

	    	// The GL view gets the texture before any listener is told, so it is set up by the
	    	// time listeners react.
	    	glTextureView.onTextureAvailable(surfacetexture, w, h);		
	    	
			while (initialSelection) {
				if(primaryTextureAvailable && secondaryTextureAvailable && glTextureAvailable) {
					if(callbacks != null) {
						for(IVideoViewCallBack callback : callbacks) {
							if(callback != null)
								callback.onSurfaceCreated(null);
						}
					}
				}
				break;
			}
			
			// After a view has been chosen, the GL texture is announced only if id 3 is displayed.
			if (!initialSelection && displayViewId == 3) {
				if(callbacks != null) {
					for(IVideoViewCallBack callback : callbacks) {
						if(callback != null)
							callback.onSurfaceCreated(null);
					}
				}
				
			}		    	
	    }

	    @Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfacetexture)
	    {

	    	glTextureAvailable = false;					
			Logger.log("TVK_PlayerVideoView_Scroll.java", 0, 40, "MediaPlayerMgr","GLTextureView surfaceDestoryed, dispView: "+displayViewId+", NO: "+serialNo);
	    	
			// only the displayed GL view notifies the callbacks
	    	if(displayViewId != 3) {					
	    		// Not displayed: the GL view is told and callbacks are not. Returning true lets
	    		// TextureView release the SurfaceTexture, which nothing else keeps.
	    		glTextureView.onTextureDestroyed(surfacetexture);
	    		return true;
			} else {
				if(callbacks != null) {
					for(IVideoViewCallBack callback : callbacks) {
						if(callback != null)
							callback.onSurfaceDestory(null);
					}
				}					
				// In the displayed case, listeners are told first and the GL view is released from
				// its texture after them.
				glTextureView.onTextureDestroyed(surfacetexture);
				return true;
			 }

	    }

	    @Override
	    public void onSurfaceTextureSizeChanged(SurfaceTexture surfacetexture, int w, int h)
	    {
	    	// Only the GL child reacts to texture size changes; the other two listeners ignore
	    	// them.
	    	glTextureView.onTextureSizeChanged(surfacetexture, w, h);
	    }

	    @Override
	    public void onSurfaceTextureUpdated(SurfaceTexture surfacetexture)
	    {
	    }

	};		
	
	public TextureVideoView(Context context) {
		super(context);
		
		this.context = context;
		
		serialNo = new Random().nextInt();
		
		// Below API 14 no children are created, and all three child fields stay null.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			
			LayoutParams frameLayoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			
			this.setLayoutParams(frameLayoutParams);
			
			//create views
			primaryTextureView = new TextureRenderView(this.context);
			// Each listener is attached before addView, so the availability event after attachment
			// reaches it.
			primaryTextureView.setSurfaceTextureListener(primaryListener);
			
			secondaryTextureView = new TextureRenderView(this.context);
			secondaryTextureView.setSurfaceTextureListener(secondaryListener);

			glTextureView = new QQLiveGLTextureView(this.context);
			glTextureView.setSurfaceTextureListener(glListener);
			
			//set visbility
			glTextureView.setVisibility(View.VISIBLE);
			
			//add view to container
			addView(primaryTextureView, layoutParams);
			addView(secondaryTextureView, layoutParams);
			// The GL view is added last, so it is last in the child order.
			addView(glTextureView, layoutParams);

		}
	}
		
	@Override
	public void onPaused() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void addViewCallBack(IVideoViewCallBack callback) {

		// The list is created on first use, and a listener already present is not added twice.
		if (callbacks == null)
			callbacks = new CopyOnWriteArrayList<IVideoViewCallBack>();

		if (!callbacks.contains(callback))
			callbacks.add(callback);

	}

	@Override
	public void removeViewCallBack(IVideoViewCallBack callback) {
		if (callbacks != null && callbacks.contains(callback)) {
			callbacks.remove(callback);
		}
	}

	@Override
	public boolean isSurfaceReady() {
		// For any id other than 1 to 3 this returns false.
		if ((displayViewId == 1 && primaryTextureAvailable)
				|| (displayViewId == 2 && secondaryTextureAvailable)
				|| (displayViewId == 3 && glTextureAvailable))
			return true;
		else
			return false;
	}

	@Override
	public void chooseDisplayView(int viewID) throws Exception {
		// Both fields are updated before the id is checked, so an unknown id still changes them
		// when the exception is thrown.
		initialSelection = false;
		displayViewId = viewID;
		
		Logger.log("TVK_PlayerVideoView_Scroll.java", 0, 40, "MediaPlayerMgr", "chooseDisplayView, viewID: "+viewID);
		if(viewID == 1) {
			primaryTextureView.setVisibility(View.VISIBLE);
			// The chosen child is made opaque and fully drawn, and the other two are set GONE.
			primaryTextureView.setOpaque(true);
			primaryTextureView.setAlpha(1.0f);
			secondaryTextureView.setVisibility(View.GONE);
			glTextureView.setVisibility(View.GONE);
		} else if(viewID == 2) {
			secondaryTextureView.setVisibility(View.VISIBLE);
			secondaryTextureView.setOpaque(true);
			secondaryTextureView.setAlpha(1.0f);
			primaryTextureView.setVisibility(View.GONE);
			glTextureView.setVisibility(View.GONE);			
		} else if (viewID == 3) {
			glTextureView.setVisibility(View.VISIBLE);
			glTextureView.setOpaque(true);
			glTextureView.setAlpha(1.0f);
			secondaryTextureView.setVisibility(View.GONE);
			primaryTextureView.setVisibility(View.GONE);
		} else {
			throw new Exception("chooseView failed, not contain this view");
		}
	}

	@Override
	public void setFixedSize(int width, int height) {
		// Sizes of zero or less are ignored. For ids 1 and 2 the texture's default buffer size is
		// also set to the video size; the GL view resizes itself through onSizeChanged.
		if(width > 0 && height > 0) {
			if(displayViewId == 1 && primaryTextureAvailable) {
				primaryTextureView.setVideoSize(width, height);
				primaryTextureView.requestLayout();
				primaryTextureView.getSurfaceTexture().setDefaultBufferSize(width, height);
			}else if(displayViewId == 2 && secondaryTextureAvailable) {
				secondaryTextureView.setVideoSize(width, height);
				secondaryTextureView.requestLayout();
				secondaryTextureView.getSurfaceTexture().setDefaultBufferSize(width, height);
			}else if(displayViewId == 3 && glTextureAvailable) {
				glTextureView.onSizeChanged(width, height);
				glTextureView.requestLayout();
			}
		}
	}

	@Override
	public void prepareRender() {
		if(displayViewId == 1) {

		} else if(displayViewId == 2) {			
			
		} else if(displayViewId == 3) {
			// Only the GL view has a render step to trigger; ids 1 and 2 do nothing here.
			glTextureView.signal();
		}
	}

	@Override
	public void stopRender() {
		if(displayViewId == 1) {

		} else if(displayViewId == 2) {			
			
		} else if(displayViewId == 3) {
			// Only the GL view is released here; the other ids do nothing.
			if(glTextureView != null)
				glTextureView.release();
		}
	}

	@Override
	public Object getRenderObject() {
		Object result = null;
		// Returns a SurfaceTexture, not a holder, or null when the displayed texture is not
		// available or the id is unknown.
		if(displayViewId == 1 && primaryTextureAvailable)
			result = primaryTextureView.getSurfaceTexture();
		if(displayViewId == 2 && secondaryTextureAvailable)
			result = secondaryTextureView.getSurfaceTexture();
		if(displayViewId == 3 && glTextureAvailable)
			result = glTextureView.getSurfaceTexture();
		return result;
	}

	/**{@inheritDoc}*/
	@Override
	public void setXYaxis(int dgree) {
		// The degree goes to all three children, so it carries over after a switch; only the
		// displayed one is laid out again.
		primaryTextureView.setDegree(dgree);
		secondaryTextureView.setDegree(dgree);
		glTextureView.setDegree(dgree);
		if(displayViewId == 1)
			primaryTextureView.requestLayout();
		else if(displayViewId == 2)
			secondaryTextureView.requestLayout();			
		else if(displayViewId == 3)
			glTextureView.requestLayout();
	}	
	
	/**{@inheritDoc}*/
	@Override
	public void setScaleParam(int offsetX, int offsetY, float scaleRatio) {
		// The values are stored in all three children, and no layout is requested here.
		primaryTextureView.setScaleParam(offsetX, offsetY, scaleRatio);
		secondaryTextureView.setScaleParam(offsetX, offsetY, scaleRatio);
		glTextureView.setOffsetAndScale(offsetX, offsetY, scaleRatio);
	}		
	
	@Override
	public void drawFrame(byte[] yData, byte[] uData, byte[] vData, int width,
			int height, int yAdvance, int uvAdvance, float viewAspect,
			boolean forceBlack) {
		// Frames reach only the GL view; while id 1 or 2 is displayed they are dropped.
		if(displayViewId == 3) {
			glTextureView.renderFrame(yData, uData, vData, width, height, yAdvance, uvAdvance, viewAspect, forceBlack);
		}
	}

	@Override
	public void resetView() {
		
		// Used for the re-added child, so the replacement fills the container and is centered like
		// the originals.
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		// Only after a view has been chosen: the displayed child is made transparent, removed and
		// replaced with a new instance that uses the same listener. Its new texture clears and
		// then sets the matching flag, and because the id is still displayed, listeners get
		// onSurfaceCreated(null) again.
		if(displayViewId == 1 && !initialSelection) {
			primaryTextureView.setOpaque(false);
			primaryTextureView.setAlpha(0.0f);
			removeView(primaryTextureView);
			primaryTextureView = null;

			// The new instance uses primaryListener, so its texture updates
			// primaryTextureAvailable just as the old one did.
			primaryTextureView = new TextureRenderView(this.context);
			primaryTextureView.setSurfaceTextureListener(primaryListener);	
			primaryTextureView.setVisibility(View.VISIBLE);
			addView(primaryTextureView, layoutParams);
			primaryTextureView.requestLayout();
			
			// The other two children are made visible again, so after a reset all three are
			// visible while displayViewId stays the same.
			secondaryTextureView.setVisibility(View.VISIBLE);
			glTextureView.setVisibility(View.VISIBLE);
		}else if(displayViewId == 2 && !initialSelection) {						
			secondaryTextureView.setOpaque(false);
			secondaryTextureView.setAlpha(0.0f);
			removeView(secondaryTextureView);
			secondaryTextureView = null;
			
			secondaryTextureView = new TextureRenderView(this.context);
			secondaryTextureView.setSurfaceTextureListener(secondaryListener);
			secondaryTextureView.setVisibility(View.VISIBLE);
			addView(secondaryTextureView, layoutParams);
			secondaryTextureView.requestLayout();
			
			primaryTextureView.setVisibility(View.VISIBLE);
			glTextureView.setVisibility(View.VISIBLE);

		}else if (displayViewId == 3 && !initialSelection) {

			// The GL branch follows the same pattern, but it requests no layout on the new view.
			glTextureView.setOpaque(false);			
			glTextureView.setAlpha(0.0f);
			removeView(glTextureView);
			
			glTextureView = null;

			glTextureView = new QQLiveGLTextureView(this.context);
			glTextureView.setSurfaceTextureListener(glListener);
			glTextureView.setVisibility(View.VISIBLE);	
			
			addView(glTextureView, layoutParams);
			
			primaryTextureView.setVisibility(View.VISIBLE);
			secondaryTextureView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getCurrentDisplayView() {
        // Returns null for any id other than 1 to 3.
        if(displayViewId == 1)
            return primaryTextureView;
        else if(displayViewId == 2)
            return secondaryTextureView;
        else if(displayViewId == 3)
        	return glTextureView;
        else
        	return null;
		
	}

	/**
	 * Subtitles are not shown in this view; the text is dropped.
	 */
	@Override
	public void setSubtitleString(String text) {
		
	}

	//getWidth height
	/**{@inheritDoc}*/
	@Override
	public int getViewWidth() {
		int viewWidth = 0;
		
        // Returns 0 while the displayed texture is not available; getViewHeight follows the same
        // rule.
        if(displayViewId == 1 && primaryTextureAvailable) {
        	viewWidth = primaryTextureView.getWidth();
        } else if(displayViewId == 2 && secondaryTextureAvailable) {
        	viewWidth = secondaryTextureView.getWidth();
		} else if(displayViewId == 3 && glTextureAvailable) {
			viewWidth = glTextureView.getWidth();
        }
		return viewWidth;
	}

	/**{@inheritDoc}*/
	@Override
	public int getViewHeight() {
		int viewHeight = 0;
        if(displayViewId == 1 && primaryTextureAvailable) {
        	viewHeight = primaryTextureView.getHeight();
        } else if(displayViewId == 2 && secondaryTextureAvailable) {
        	viewHeight = secondaryTextureView.getHeight();
		} else if(displayViewId == 3 && glTextureAvailable) {
			viewHeight = glTextureView.getHeight();
        }
        return viewHeight;
	}

	@Override
	public int getViewGroupHeith() {
		return getHeight();
	}

	@Override
	public int getViewGroupWidth() {
		return getWidth();
	}

	@Override
	public String getSeriableNO() {
		return String.valueOf(serialNo);
	}

	/**
	 * This does nothing here, because TextureView children have no SurfaceHolder whose format
	 * could be set.
	 */
	@Override
	public void setSurfaceHolderFormat(int format) {
		
	}

}
