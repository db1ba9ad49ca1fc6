/*
 * Hosts a TextureView-based child inside a FrameLayout, tracks when its SurfaceTexture is usable,
 * and draws YUV frames onto it through a renderer created on demand. The surface listener sets and
 * clears surfaceReady, stores the texture and notifies registered callbacks. drawFrame builds the
 * renderer on the first frame that arrives with a ready surface and a positive child size.
 * chooseDisplayView, stopRender and resetView stop and drop the renderer, so the next frame builds
 * a fresh one. resetView can also swap in a new child view, optionally keeping the previous one
 * until the next choose or reset removes it.
 */
package com.tencent.qqlive.mediaplayer.surface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.utils.Logger;
import com.tencent.qqlive.mediaplayer.utils.MainThreadUtil;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 基于TextureView的视频显示视图
 */
public class TextureVideoView2 extends FrameLayout implements IVideoViewBase
{

	private Context context = null;
	/**
	 * Random value set once in the constructor; it only tags log lines and is returned by
	 * getSeriableNO.
	 */
	private int serialNo = 0;

	/**
	 * Created on the first addViewCallBack; the copy-on-write list lets listener methods iterate
	 * while callbacks are added or removed.
	 */
	private List<IVideoViewCallBack> callbacks;

	private TextureRenderView displayView = null;
	/**
	 * Previous child kept by resetView when reset_del_view is false; it is removed from the layout
	 * on the next chooseDisplayView or resetView.
	 */
	private TextureRenderView oldDisplayView = null;
	/**
	 * True between onSurfaceTextureAvailable and onSurfaceTextureDestroyed, and cleared whenever
	 * the child view is replaced; gates getRenderObject and renderer creation.
	 */
	private boolean surfaceReady = false;
	/**
	 * Last view id accepted by chooseDisplayView: 1, 2 or 3.
	 */
	private int displayId = 1;
	/**
	 * Set by chooseDisplayView and cleared by resetView; resetView swaps the child only when both
	 * this and surfaceReady are true.
	 */
	private boolean displayChosen = false;
	/**
	 * Latest texture reported by the listener; handed to a new renderer and returned by
	 * getRenderObject.
	 */
	private SurfaceTexture surfaceTexture;
	private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener()
	{
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
		{
			surfaceReady = true;
			Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
					"MediaPlayerMgr", "TextureView surfaceCreate" + ", NO: " + serialNo + ", w: " + width + ", h: "
							+ height + ", pw: " + TextureVideoView2.this.getWidth() + ", ph: "
							+ TextureVideoView2.this.getHeight());
			surfaceTexture = surface;

			if (callbacks != null)
			{
				for (IVideoViewCallBack cb : callbacks)
				{
					if (cb != null)
					{
						// Callbacks receive null here; they obtain the texture through
						// getRenderObject, which returns it now that surfaceReady was set above.
						cb.onSurfaceCreated(null);
					}
				}
			}

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
		{
			surfaceReady = false;

			Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
					"MediaPlayerMgr", "TextureView surfaceDestoryed" + ", NO: " + serialNo);

			if (callbacks != null)
			{
				for (IVideoViewCallBack cb : callbacks)
				{
					if (cb != null)
					{
						// Runs after surfaceReady is cleared, so a callback calling
						// getRenderObject here gets null.
						cb.onSurfaceDestory(null);
					}
				}
			}

			// Nothing else keeps the SurfaceTexture, so returning true lets TextureView release it.
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
		{
			Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
					"MediaPlayerMgr", "TextureView onSurfaceTextureSizeChanged" + ", NO: " + serialNo + ", w: " + width
							+ ", h: " + height + ", pw: " + TextureVideoView2.this.getWidth() + ", ph: "
							+ TextureVideoView2.this.getHeight());

			surfaceTexture = surface;

			// Only an existing renderer is resized; one created later takes its size from the
			// child view in drawFrame.
			if (renderer != null)
			{
				renderer.setSurfaceSize(width, height);
			}

		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface)
		{
			surfaceTexture = surface;
		}

	};
	/**
	 * Created in drawFrame and set to null by chooseDisplayView, stopRender and resetView, so each
	 * of those forces a new renderer on the next drawn frame.
	 */
	private GLRenderManager renderer = null;

	public TextureVideoView2(Context context)
	{
		// The application context is used for this view and for every child view created later.
		super(context.getApplicationContext());
		this.context = context.getApplicationContext();
		this.serialNo = new Random().nextInt();

		// TextureView needs API 14; below that no child view is added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			LayoutParams frameLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// The child is centered and fills the frame.
			LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			this.setLayoutParams(frameLayoutParams);
			displayView = new TextureRenderView(this.context);
			displayView.setSurfaceTextureListener(surfaceListener);
			addView(displayView, layoutParams);
		}
	}

	@Override
	public void onPaused()
	{

	}

	@Override
	public void onResume()
	{

	}

	@Override
	public void addViewCallBack(IVideoViewCallBack callback)
	{
		if (callbacks == null)
		{
			callbacks = new CopyOnWriteArrayList<IVideoViewCallBack>();
		}

		// Duplicate registrations are ignored; a null entry can be stored but is skipped during
		// dispatch.
		if (!callbacks.contains(callback))
		{
			callbacks.add(callback);
		}

	}

	@Override
	public void removeViewCallBack(IVideoViewCallBack cb)
	{
		if (callbacks != null)
		{
			if (callbacks.contains(cb))
			{
				callbacks.remove(cb);
			}
		}

	}

	@Override
	public boolean isSurfaceReady()
	{
		return surfaceReady;
	}

	/**
	 * Makes the child visible and sets GL use by id: ids 1 and 2 disable it, id 3 enables it, and
	 * any other id throws after the view was already shown. On success the renderer is stopped and
	 * dropped.
	 */
	@Override
	public void chooseDisplayView(int view) throws Exception
	{
		Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 40, "MediaPlayerMgr",
				"chooseDisplayView, viewID: " + view + ", NO: " + serialNo + ", w: " + displayView.getWidth() + ", h: "
						+ displayView.getHeight() + ", pw: " + this.getWidth() + ", ph: " + this.getHeight());

		// With reset_del_view true, resetView already removed the old child, so only the reference
		// is cleared; otherwise the retained previous child is removed now.
		if (MediaPlayerConfig.PlayerConfig.reset_del_view)
		{
			oldDisplayView = null;
		}
		else
		{
			if (oldDisplayView != null)
			{
				this.removeView(oldDisplayView);
			}
			oldDisplayView = null;
		}

		displayChosen = true;
		displayView.setVisibility(View.VISIBLE);
		int w = displayView.getWidth();
		int h = displayView.getHeight();
		// A child with no size yet is replaced by a new one. For ids 1 and 2 the method then
		// throws; id 3 goes on to configure the new view. For example, w=0, h=720 and view=1
		// recreate the child and throw, leaving displayId and the renderer unchanged.
		if (w <= 0 || h <= 0)
		{
			Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 10, "MediaPlayerMgr",
					"chooseDisplayView, view size is error" + ", w: " + w + ", h: " + h);

			// 先移除，然后再生成一个
			LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;

			// Detaching the listener before removal keeps the old view's destroy event from
			// clearing surfaceReady or notifying callbacks.
			displayView.setSurfaceTextureListener(null);
			this.removeView(displayView);
			surfaceReady = false;
			surfaceTexture = null;
			displayView = null;
			displayView = new TextureRenderView(context);
			displayView.setSurfaceTextureListener(surfaceListener);
			displayView.setVisibility(View.VISIBLE);
			this.addView(displayView, layoutParams);
			requestLayout();

			if (view != 3)
			{
				throw new Exception("chooseView failed, view size error");
			}
		}

		displayView.setOpaque(true);
		displayView.setAlpha(1);
		displayView.requestFocus();

		if (view == 1)
		{
			displayView.setUseGlRender(false);
		}
		else if (view == 2)
		{
			displayView.setUseGlRender(false);
		}
		else if (view == 3)
		{
			displayView.setUseGlRender(true);
		}
		else
		{
			throw new Exception("chooseView failed, not contain this view");
		}
		displayId = view;

		// A failure while stopping is only logged; the renderer reference is dropped either way.
		try
		{
			if (renderer != null)
			{
				Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
						"MediaPlayerMgr", "chooseDisplayView, stop glrender" + ", NO: " + serialNo);
				renderer.stop();
			}
		}
		catch (Exception e)
		{
			Logger.logException("MediaPlayerMgr", e);
		}
		renderer = null;
	}

	@Override
	public void setFixedSize(int w, int h)
	{
		Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 40, "MediaPlayerMgr",
				"setFixedSize" + ", vW: " + w + ", vH: " + h + ", NO: " + serialNo);
		// Non-positive sizes are ignored, so the child keeps its previous video size.
		if (w > 0 && h > 0)
		{
			displayView.setVideoSize(w, h);
			displayView.requestLayout();
		}
	}

	@Override
	public void prepareRender()
	{
		try
		{
			if (renderer != null)
			{
				// Only signals an existing renderer; before the first drawn frame this does
				// nothing.
				renderer.signal();
			}
		}
		catch (Exception e)
		{
			Logger.logException("MediaPlayerMgr", e);
		}
	}

	@Override
	public void stopRender()
	{
		try
		{
			if (renderer != null)
			{
				Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
						"MediaPlayerMgr", "stopRender, stop glrender" + ", NO: " + serialNo);
				renderer.stop();
			}
		}
		catch (Exception e)
		{
			Logger.logException("MediaPlayerMgr", e);
		}
		renderer = null;
	}

	@Override
	public Object getRenderObject()
	{
		// Returns null until the surface is available, after it is destroyed, or after the child
		// view is swapped.
		if (surfaceReady)
		{
			return surfaceTexture;
		}
		else
		{
			return null;
		}
	}

	@Override
	public int getViewWidth()
	{
		return displayView.getWidth();
	}

	@Override
	public int getViewHeight()
	{
		return displayView.getHeight();
	}

	@Override
	public int getViewGroupHeith()
	{
		return this.getHeight();
	}

	@Override
	public int getViewGroupWidth()
	{
		return this.getWidth();
	}

	@Override
	public void setXYaxis(int xyaxis)
	{
		displayView.setDegree(xyaxis);
		displayView.requestLayout();
	}

	@Override
	public void setScaleParam(int offsetX, int offsetY, float scaleRatio)
	{
		displayView.setScaleParam(offsetX, offsetY, scaleRatio);
	}

	/**
	 * Creating the renderer needs surfaceReady, a texture and a positive child size. If the
	 * surface is not ready, the frame is dropped without logging. If the size is zero, a relayout
	 * to MATCH_PARENT is posted to the UI thread and this frame is dropped, so a later frame can
	 * create the renderer.
	 */
	@Override
	public void drawFrame(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height, int yLineWidth,
			int uvLineWidth, float aspect, boolean noScale)
	{
		if (renderer == null)
		{
			if (surfaceReady)
			{
				Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
						"MediaPlayerMgr", "-------------drawFrame, create glRender-------------" + ", w: "
								+ displayView.getWidth() + ", h: " + displayView.getHeight() + ", pw: "
								+ this.getWidth() + ", ph: " + this.getHeight());

				int w = displayView.getWidth();
				int h = displayView.getHeight();

				if (w <= 0 || h <= 0)
				{
					// 再次尝试设置成铺满的大小
					MainThreadUtil.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 10,
									"MediaPlayerMgr", "-------------drawFrame, request layout ");
							android.view.ViewGroup.LayoutParams p = displayView.getLayoutParams();
							p.width = ViewGroup.LayoutParams.MATCH_PARENT;
							p.height = ViewGroup.LayoutParams.MATCH_PARENT;
							displayView.setLayoutParams(p);
							displayView.requestLayout();
							displayView.requestFocus();
							TextureVideoView2.this.requestLayout();
						}
					});

					Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 10,
							"MediaPlayerMgr", "-------------drawFrame, view size is error" + ", w: " + w + ", h: "
									+ h);
					return;
				}

				// w and h are already positive here, so only the null texture can take this
				// branch.
				if (surfaceTexture == null || w <= 0 || h <= 0)
				{
					Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 10,
							"MediaPlayerMgr", "drawFrame, surfaceTexture is null");
				}
				else
				{
					// The renderer is sized from the child view, for example 1080x607; later
					// changes arrive through onSurfaceTextureSizeChanged.
					renderer = new GLRenderManager(surfaceTexture, w, h);
				}
			}
		}

		if (renderer != null)
		{
			renderer.renderFrame(yPlane, uPlane, vPlane, width, height, yLineWidth, uvLineWidth, aspect, noScale);
		}

	}

	@Override
	public void resetView()
	{
		try
		{
			if (renderer != null)
			{
				Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 40,
						"MediaPlayerMgr", "resetView, stop glrender" + ", NO: " + serialNo);
				renderer.stop();
			}
		}
		catch (Exception e)
		{
			Logger.logException("MediaPlayerMgr", e);
		}

		// 需要新生成一个textureview
		if (surfaceReady && displayChosen)
		{
			LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;

			surfaceReady = false;
			surfaceTexture = null;
			renderer = null;
			// Without this, the outgoing view's later destroy event would clear the surfaceReady
			// that the new view sets.
			displayView.setSurfaceTextureListener(null);
			TextureRenderView tmpview = new TextureRenderView(context);
			tmpview.setSurfaceTextureListener(surfaceListener);
			tmpview.setVisibility(View.VISIBLE);
			// The new child's surface becomes available asynchronously, which sets surfaceReady
			// again and renotifies the callbacks.
			this.addView(tmpview, layoutParams);

			if (MediaPlayerConfig.PlayerConfig.reset_del_view)
			{
				// 直接移除即可
				this.removeView(displayView);
				oldDisplayView = null;
			}
			else
			{
				if (oldDisplayView != null)
				{
					this.removeView(oldDisplayView);
				}
				// At most one previous child is retained, because an earlier retained view is
				// removed before this one takes its place.
				oldDisplayView = displayView;
			}
			
			displayView = tmpview;
		}
		else
		{
			renderer = null;
		}

		displayChosen = false;
		Logger.log("TVK_PlayerVideoView_Scroll_T.java", 0, 40, "MediaPlayerMgr",
				"resetView " + ", NO: " + serialNo);
	}

	@Override
	public void setSurfaceHolderFormat(int format)
	{

	}

	@Override
	public View getCurrentDisplayView()
	{
		return displayView;
	}

	@Override
	public void setSubtitleString(String currentSubtitle)
	{

	}

	/**
	 * Decimal form of the random serial, e.g. -12345 becomes "-12345".
	 */
	@Override
	public String getSeriableNO()
	{
		return String.valueOf(serialNo);
	}

}
