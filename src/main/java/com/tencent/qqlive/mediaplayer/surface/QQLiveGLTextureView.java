/*
 * A TextureView that draws y/u/v plane frames through an OpenGL ES 2 context owned by a render
 * thread it starts itself. onTextureAvailable stores the texture and size, sets state 2 and starts
 * the thread; onTextureSizeChanged swaps in a new texture and drops the Surface;
 * onTextureDestroyed sets state 3 and releases it. renderFrame blocks on drawLock, stores the
 * planes in frameData and signals updateLock. The render thread wakes on updateLock, builds the
 * Surface from the current texture when needed, creates EGL on a ready frame, draws and swaps, and
 * tears down renderer and EGL once state leaves 2.
 */
package com.tencent.qqlive.mediaplayer.surface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.view.Surface;
import android.view.TextureView;

import com.tencent.qqlive.mediaplayer.render.ConfigChooser;
import com.tencent.qqlive.mediaplayer.render.ConfigSpec;
import com.tencent.qqlive.mediaplayer.render.FrameRenderer;
import com.tencent.qqlive.mediaplayer.render.RenderLock;
import com.tencent.qqlive.mediaplayer.utils.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class QQLiveGLTextureView extends TextureView {
   private EGL10 egl;
   private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
   private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
   private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
   private int viewWidth;
   private int viewHeight;
   /**
    * The current texture; replaced by onTextureSizeChanged and nulled by onTextureDestroyed, both
    * on the caller's thread. initGl builds the EGL window surface from it.
    */
   private SurfaceTexture surfaceTexture;
   /**
    * Built on the render thread from surfaceTexture when null; the texture callbacks release and
    * null it.
    */
   private Surface surface = null;
   /**
    * True only after initGl finished; the render loop retries initGl on each ready frame while it
    * is false, and destroyGl clears it.
    */
   private boolean glReady = false;
   // set by onTextureSizeChanged; the render thread passes the new size on to the renderer
   private boolean sizeChanged = false;
   private FrameRenderer renderer;
   private GL gl;
   // 1 = created, 2 = rendering, 3 = destroyed
   private int state = 0;
   private TextureFrameData frameData;
   /**
    * Created with 0 where drawLock gets 1: the render thread waits here for a frame, while
    * renderFrame waits on drawLock before overwriting the held one.
    */
   private RenderLock updateLock;
   /**
    * Set by setOffsetAndScale and setDegree and copied into frameData by each later renderFrame,
    * so a change never alters a frame already stored.
    */
   private int offsetX;
   private int offsetY;
   private float scaleX;
   private float scaleY;
   private int rotation = 0;
   private RenderLock drawLock = null;
   /**
    * A new thread is started by each onTextureAvailable call.
    */
   Thread renderThread = null;

   /**
    * Must run on the render thread, as eglMakeCurrent binds the context to the calling thread.
    * Config choice tries the FASTEST spec, then BEST, then the attribute list; any failure throws
    * and leaves partial objects for the caller's destroyGl.
    */
   private void initGl() throws Exception {
      this.egl = (EGL10)EGLContext.getEGL();
      this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      if(this.eglDisplay == EGL10.EGL_NO_DISPLAY) {
         throw new Exception("eglGetdisplay failed : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
      } else {
         int[] version = new int[2];
         if(!this.egl.eglInitialize(this.eglDisplay, version)) {
            throw new Exception("eglInitialize failed : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
         } else {
            // Used only when both ConfigChooser specs fail: 5/6/5 red/green/blue, no alpha, OpenGL
            // ES 2, window surfaces.
            int[] configAttribs = new int[]{EGL10.EGL_BUFFER_SIZE, -1, EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_RED_SIZE, 5, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            ConfigChooser fastestChooser = new ConfigChooser(new ConfigSpec("FASTEST"));
            if(!fastestChooser.chooseConfig(this.egl, this.eglDisplay)) {
               Logger.log("QQLiveGLTextureView.java", 0, 10, "MediaPlayerMgr", "setEGLConfigChooser, unable to find fastest EGL config, need not set chooser");
               ConfigChooser bestChooser = new ConfigChooser(new ConfigSpec("BEST"));
               if(!bestChooser.chooseConfig(this.egl, this.eglDisplay)) {
                  Logger.log("QQLiveGLTextureView.java", 0, 10, "MediaPlayerMgr", "setEGLConfigChooser, unable to find best EGL config, need not set chooser");
                  int[] numConfigs = new int[1];
                  if(!this.egl.eglChooseConfig(this.eglDisplay, configAttribs, configs, 1, numConfigs)) {
                     throw new Exception("eglChooseConfig failed : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
                  }
               } else {
                  configs[0] = bestChooser.getConfig();
               }
            } else {
               configs[0] = fastestChooser.getConfig();
            }

            // Client version 2 matches the OpenGL ES 2 bit requested in the fallback attributes.
            this.eglContext = this.egl.eglCreateContext(this.eglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
            // The EGL window surface is made from the texture itself, not from the Surface field.
            this.eglSurface = this.egl.eglCreateWindowSurface(this.eglDisplay, configs[0], this.surfaceTexture, null);
            if(this.eglSurface != EGL10.EGL_NO_SURFACE && this.eglContext != EGL10.EGL_NO_CONTEXT) {
               if(!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                  throw new Exception("eglMakeCurrent failed : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
               } else if(!this.eglContext.equals(this.egl.eglGetCurrentContext())) {
                  throw new Exception("mEglContext not equal currentcontext : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
               } else {
                  this.gl = this.eglContext.getGL();
                  // Creation, then the current view size, then the lock: the first draw uses the
                  // size from onTextureAvailable or a later resize.
                  this.renderer.onSurfaceCreated((GL10)this.gl, configs[0]);
                  this.renderer.onSurfaceChanged((GL10)this.gl, this.viewWidth, this.viewHeight);
                  this.renderer.setLock(this.drawLock);
                  // Set last, so a throw above leaves it false and the next ready frame retries.
                  this.glReady = true;
                  Logger.log("QQLiveGLTextureView.java", 0, 40, "MediaPlayerMgr", "--------initGL-------");
               }
            } else if(this.egl.eglGetError() == EGL10.EGL_BAD_NATIVE_WINDOW) {
               throw new Exception("eglCreateWindowSurface returned  EGL_BAD_NATIVE_WINDOW. ");
            } else {
               throw new Exception("eglCreateWindowSurface failed : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
            }
         }
      }
   }

   /**
    * Starts in state 1, so renderFrame ignores every frame until onTextureAvailable sets state 2.
    */
   public QQLiveGLTextureView(Context context) {
      super(context);
      // Each view has its own frame holder, so two views never draw or wipe each other's frame.
      this.frameData = new QQLiveGLTextureView.TextureFrameData();
      this.drawLock = new RenderLock(1);
      this.updateLock = new RenderLock(0);
      this.state = 1;
      this.offsetX = 0;
      this.offsetY = 0;
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
      this.rotation = 0;
      // The view begins non-opaque and fully transparent; nothing in this class raises its alpha
      // again.
      this.setOpaque(false);
      this.setAlpha(0.0F);
   }

   public void onSizeChanged(int width, int height) {
   }

   /**
    * Accepts frames only in state 2. The arrays are stored by reference, not copied. A call with a
    * null plane stores nothing yet still signals updateLock, so the held frame, if any, is drawn
    * again.
    */
   public void renderFrame(byte[] yData, byte[] uData, byte[] vData, int cropX, int cropY, int width, int height, float scale, boolean mirrored) {
      if(this.state == 2) {
         this.drawLock.block();
         this.frameData.setFrame(yData, uData, vData, cropX, cropY, width, height, scale, mirrored, this.offsetX, this.offsetY, this.scaleX, this.scaleY, this.rotation);
         this.updateLock.signal();
      }

   }

   /**
    * Scales below 1 clamp to 1 on both axes: 0.5 gives 1.0 and 1.0, while 2.0 gives 2.0 and 2.0.
    * Rotation is reset to 0.
    */
   public void setOffsetAndScale(int xOffset, int yOffset, float scale) {
      this.offsetX = xOffset;
      this.offsetY = yOffset;
      if(scale < 1.0F) {
         this.scaleY = 1.0F;
         this.scaleX = 1.0F;
      } else {
         this.scaleX = scale;
         this.scaleY = scale;
      }

      this.rotation = 0;
   }

   /**
    * Resets offsets and scaleX but keeps scaleY: after setOffsetAndScale(10, 20, 2.0f),
    * setDegree(90) leaves offsets 0 and 0, scaleX 1 and scaleY 2.
    */
   public void setDegree(int rotation) {
      this.rotation = rotation;
      this.scaleX = 1.0F;
      this.offsetX = 0;
      this.offsetY = 0;
   }

   /**
    * State 3 ends the render loop. The texture is nulled and the surface released so a pass
    * already in progress skips drawing. Both locks are signalled so neither side stays blocked.
    */
   public boolean onTextureDestroyed(SurfaceTexture surface) {
      this.state = 3;
      this.surfaceTexture = null;
      if(this.surface != null) {
         this.surface.release();
      }
      this.surface = null;
      this.drawLock.signal();
      this.updateLock.signal();
      Logger.log("QQLiveGLTextureView.java", 0, 40, "MediaPlayerMgr", "--------onSurfaceTextureDestroyed-------");
      return true;
   }

   /**
    * Stores the new texture and releases the old Surface, so the render thread builds a fresh one
    * on its next ready frame and there passes the new size on to the renderer.
    */
   public void onTextureSizeChanged(SurfaceTexture surface, int width, int height) {
      Logger.log("QQLiveGLTextureView.java", 0, 40, "MediaPlayerMgr", "--------onSurfaceTextureSizeChanged-------" + width + " " + height);
      this.viewWidth = width;
      this.viewHeight = height;
      this.surfaceTexture = surface;
      if(this.surface != null) {
         this.surface.release();
      }
      this.surface = null;
      this.sizeChanged = true;
   }

   public void onTextureAvailable(SurfaceTexture surface, int width, int height) {
      // State is set before the thread starts, so its loop condition already holds.
      this.state = 2;
      this.viewWidth = width;
      this.viewHeight = height;
      Logger.log("QQLiveGLTextureView.java", 0, 40, "MediaPlayerMgr", "--------onSurfaceTextureAvailable-------" + width + " " + height);
      this.surfaceTexture = surface;
      // Null so the render thread builds the Surface from this texture on its first ready frame.
      this.surface = null;
      this.renderThread = new QQLiveGLTextureView.TextureRenderThread("TextureViewGLThread");
      this.renderThread.start();
   }

   /**
    * Wakes both sides without changing state; the render loop then draws the held frame if one is
    * ready.
    */
   public void signal() {
      this.drawLock.signal();
      this.updateLock.signal();
   }

   /**
    * Same signals as signal(); state stays unchanged, so the render loop keeps running, and only
    * onTextureDestroyed sets state 3.
    */
   public void release() {
      this.drawLock.signal();
      this.updateLock.signal();
   }

   /**
    * A second call skips the EGL part because egl is nulled. The frame holder is always reset.
    */
   public void destroyGl() {
      this.glReady = false;
      if(this.egl != null) {
         this.egl.eglDestroyContext(this.eglDisplay, this.eglContext);
         this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
         this.eglContext = EGL10.EGL_NO_CONTEXT;
         this.eglSurface = EGL10.EGL_NO_SURFACE;
         this.egl = null;
      }

      this.frameData.reset();
      Logger.log("QQLiveGLTextureView.java", 0, 40, "MediaPlayerMgr", "--------destoryGL-------");
   }

   public static class TextureFrameData {
      private static QQLiveGLTextureView.TextureFrameData instance = null;
      public byte[] yData = null;
      public byte[] uData = null;
      public byte[] vData = null;
      public int width = 0;
      public int height = 0;
      public int cropX = 0;
      public int cropY = 0;
      public float scale = 0.0F;
      public boolean mirrored = false;
      public int rotationMode = 0;
      public int filterMode = 0;
      public float scaleX = 1.0F;
      public float scaleY = 1.0F;
      public int alpha = 0;
      public boolean empty = true;

      public static QQLiveGLTextureView.TextureFrameData getInstance() {
         if(instance == null) {
            instance = new QQLiveGLTextureView.TextureFrameData();
         }

         return instance;
      }

      /**
       * All or nothing: with any null plane no field changes, so setFrame(y, u, null, ...) after a
       * good frame keeps the good one stored and ready.
       */
      public void setFrame(byte[] yData, byte[] uData, byte[] vData, int cropX, int cropY, int width, int height, float scale, boolean mirrored, int rotationMode, int filterMode, float scaleX, float scaleY, int alpha) {
         if(yData != null && uData != null && vData != null) {
            this.yData = yData;
            this.uData = uData;
            this.vData = vData;
            this.width = width;
            this.height = height;
            this.cropX = cropX;
            this.cropY = cropY;
            this.scale = scale;
            this.mirrored = mirrored;
            this.rotationMode = rotationMode;
            this.filterMode = filterMode;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.alpha = alpha;
            this.empty = false;
         }

      }

      public boolean isReady() {
         return this.yData != null && this.uData != null && this.vData != null && !this.empty;
      }

      /**
       * Restores field defaults, scale factors to 1 and empty to true, so isReady is false until
       * the next complete setFrame.
       */
      public void reset() {
         this.yData = null;
         this.uData = null;
         this.vData = null;
         this.width = 0;
         this.height = 0;
         this.cropX = 0;
         this.cropY = 0;
         this.scale = 0.0F;
         this.mirrored = false;
         this.rotationMode = 0;
         this.filterMode = 0;
         this.scaleX = 1.0F;
         this.scaleY = 1.0F;
         this.alpha = 0;
         this.empty = true;
      }
   }

   /**
    * Owns every EGL and GL call. The renderer is created in run, so it exists only once the thread
    * runs; initGl, which uses it, is called only from this loop.
    */
   private class TextureRenderThread extends Thread {
      public TextureRenderThread(String name) {
         super(name);
      }

      @Override
      public void run() {
         QQLiveGLTextureView.this.renderer = new FrameRenderer(true);
         QQLiveGLTextureView.this.renderer.setLock(QQLiveGLTextureView.this.drawLock);
         Logger.log("QQLiveGLTextureView.java", 0, 40, "MediaPlayerMgr", "--------RenderThread start-------");

         // state is read once per pass; onTextureDestroyed signals updateLock, so a pass blocked
         // on the next line wakes and rechecks.
         while(QQLiveGLTextureView.this.state == 2) {
            QQLiveGLTextureView.this.updateLock.block();
            // When no frame is ready the pass does nothing and blocks on updateLock again.
            if(QQLiveGLTextureView.this.frameData != null && QQLiveGLTextureView.this.frameData.isReady()) {
               // the surface is recreated lazily after the texture changed; both fields are read
               // once, because the UI thread may clear them meanwhile
               Surface surface = QQLiveGLTextureView.this.surface;
               SurfaceTexture texture = QQLiveGLTextureView.this.surfaceTexture;
               if(surface == null && texture != null) {
                  surface = QQLiveGLTextureView.this.surface = new Surface(texture);
               }

               // An invalid surface skips the draw; signalling drawLock lets renderFrame deliver
               // the next frame, and the held frame is retried on the next wakeup.
               if(surface == null || !surface.isValid()) {
                  Logger.log("QQLiveGLTextureView.java", 0, 20, "MediaPlayerMgr", "--------surface is invalid-------");
                  QQLiveGLTextureView.this.drawLock.signal();
                  continue;
               }

               try {
                  if(!QQLiveGLTextureView.this.glReady) {
                     QQLiveGLTextureView.this.initGl();
                  }
               } catch (Exception ex) {
                  Logger.logException("MediaPlayerMgr", ex);
                  // what initGl made is destroyed before the next ready frame tries again
                  QQLiveGLTextureView.this.destroyGl();
                  QQLiveGLTextureView.this.drawLock.signal();
                  continue;
               }

               QQLiveGLTextureView.this.renderer.setFrame(QQLiveGLTextureView.this.frameData.yData, QQLiveGLTextureView.this.frameData.uData, QQLiveGLTextureView.this.frameData.vData, QQLiveGLTextureView.this.frameData.cropX, QQLiveGLTextureView.this.frameData.cropY, QQLiveGLTextureView.this.frameData.width, QQLiveGLTextureView.this.frameData.height, QQLiveGLTextureView.this.frameData.scale, QQLiveGLTextureView.this.frameData.mirrored, QQLiveGLTextureView.this.frameData.rotationMode, QQLiveGLTextureView.this.frameData.filterMode, QQLiveGLTextureView.this.frameData.scaleX, QQLiveGLTextureView.this.frameData.scaleY, QQLiveGLTextureView.this.frameData.alpha);
               QQLiveGLTextureView.this.gl = QQLiveGLTextureView.this.eglContext.getGL();
               if(QQLiveGLTextureView.this.sizeChanged) {
                  // Cleared before the renderer call, so a resize arriving meanwhile raises it
                  // again for the next frame.
                  QQLiveGLTextureView.this.sizeChanged = false;
                  QQLiveGLTextureView.this.renderer.onSurfaceChanged((GL10)QQLiveGLTextureView.this.gl, QQLiveGLTextureView.this.viewWidth, QQLiveGLTextureView.this.viewHeight);
               }
               QQLiveGLTextureView.this.renderer.onDrawFrame((GL10)QQLiveGLTextureView.this.gl);
               // frameData is not cleared after the swap, so a later wakeup without a new frame
               // draws the same planes again.
               QQLiveGLTextureView.this.egl.eglSwapBuffers(QQLiveGLTextureView.this.eglDisplay, QQLiveGLTextureView.this.eglSurface);
            }
         }

         // Runs once state leaves 2: the renderer first, then destroyGl on the thread where the
         // context was current.
         if(QQLiveGLTextureView.this.renderer != null) {
            QQLiveGLTextureView.this.renderer.stop();
            QQLiveGLTextureView.this.renderer.release();
         }

         QQLiveGLTextureView.this.destroyGl();
         // Signalled last so a caller blocked in renderFrame returns after teardown.
         QQLiveGLTextureView.this.drawLock.signal();
      }
   }
}
