/*
 * Draws y/u/v plane frames into an Android Surface through an OpenGL ES 2 context owned by a
 * dedicated render thread. The constructor turns a Surface, SurfaceHolder or SurfaceTexture into a
 * Surface and, when it is valid, starts that thread. A caller's renderFrame blocks on drawLock,
 * stores the planes in frameData and signals updateLock. The render thread wakes on updateLock,
 * creates EGL lazily on a ready frame, passes the frame and any pending size to FrameRenderer,
 * draws and swaps. stop ends the loop, after which the render thread releases the renderer, EGL
 * and any Surface the manager made.
 */
package com.tencent.qqlive.mediaplayer.surface;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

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

public class GLRenderManager {
   /**
    * Counts every manager constructed and is never decremented; the count suffixes the log tag, so
    * the third manager logs as "GLRenderMgr.java_3".
    */
   private static int instanceCount = 0;
   private String logTag = "GLRenderMgr.java";
   private EGL10 egl;
   private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
   private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
   private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
   private int width;
   private int height;
   /**
    * The object given to the constructor, kept as a fallback target for eglCreateWindowSurface and
    * to decide at shutdown whether surface is this manager's to release.
    */
   private Object surfaceTarget = null;
   private Surface surface = null;
   private FrameRenderer renderer;
   private GL gl;
   /**
    * True only after initGl finished every step; the render loop calls initGl on each ready frame
    * while it is false, and destroyGl clears it.
    */
   private boolean initialized = false;
   // set by setSurfaceSize; the render thread passes the new size on to the renderer
   private boolean sizeChanged = false;
   // 1 = created, 2 = rendering, 3 = stopped
   private int state = 0;
   private GLRenderManager.RenderFrameData frameData;
   /**
    * Created with 0 where drawLock gets 1: the render thread waits on updateLock for a new frame,
    * while renderFrame waits on drawLock before overwriting the held one.
    */
   private RenderLock updateLock;
   /**
    * Nothing in this class changes the offsets, scales or rotation after the constructor;
    * renderFrame copies their current values into every frame it stores.
    */
   private int offsetX;
   private int offsetY;
   private float scaleX;
   private float scaleY;
   private int rotation = 0;
   private RenderLock drawLock = null;
   Thread renderThread = null;

   /**
    * Must run on the render thread: eglMakeCurrent binds the context to the calling thread, and
    * the loop's later GL calls and eglSwapBuffers rely on that binding. Each failure throws,
    * leaving whatever was already created for the caller's destroyGl.
    */
   private void initGl() throws Exception {
      Logger.log(this.logTag, 0, 40, "MediaPlayerMgr", "--------initGL start-------");
      this.egl = (EGL10)EGLContext.getEGL();
      this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      if(this.eglDisplay == EGL10.EGL_NO_DISPLAY) {
         throw new Exception("eglGetdisplay failed : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
      } else {
         int[] version = new int[2];
         if(!this.egl.eglInitialize(this.eglDisplay, version)) {
            throw new Exception("eglInitialize failed : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
         } else {
            // Fallback request, used only when both ConfigChooser specs fail: 5/6/5
            // red/green/blue, no alpha, renderable by OpenGL ES 2, usable for window surfaces.
            int[] configAttribs = new int[]{EGL10.EGL_BUFFER_SIZE, -1, EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_RED_SIZE, 5, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            // Config choice tries the FASTEST spec, then BEST, then the raw attribute list above;
            // the first success fills configs[0].
            ConfigChooser fastestChooser = new ConfigChooser(new ConfigSpec("FASTEST"));
            if(!fastestChooser.chooseConfig(this.egl, this.eglDisplay)) {
               Logger.log(this.logTag, 0, 10, "MediaPlayerMgr", "setEGLConfigChooser, unable to find fastest EGL config, need not set chooser");
               ConfigChooser bestChooser = new ConfigChooser(new ConfigSpec("BEST"));
               if(!bestChooser.chooseConfig(this.egl, this.eglDisplay)) {
                  Logger.log(this.logTag, 0, 10, "MediaPlayerMgr", "setEGLConfigChooser, unable to find best EGL config, need not set chooser");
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

            this.eglContext = this.egl.eglCreateContext(this.eglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
            try {
               this.eglSurface = this.egl.eglCreateWindowSurface(this.eglDisplay, configs[0], this.surface, null);
            } catch (Throwable error) {
               // retry with the object the manager was created with
               Logger.logException("MediaPlayerMgr", error);
               this.eglSurface = this.egl.eglCreateWindowSurface(this.eglDisplay, configs[0], this.surfaceTarget, null);
            }

            // A create that fails without throwing returns the NO_* sentinel, so both handles are
            // checked before binding; the else branches consult eglGetError to report why.
            if(this.eglSurface != EGL10.EGL_NO_SURFACE && this.eglContext != EGL10.EGL_NO_CONTEXT) {
               if(!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                  throw new Exception("eglMakeCurrent failed : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
               } else if(!this.eglContext.equals(this.egl.eglGetCurrentContext())) {
                  throw new Exception("mEglContext not equal currentcontext : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
               } else {
                  this.gl = this.eglContext.getGL();
                  // The renderer learns of the surface and then its size, so the first draw uses
                  // the width and height from the constructor or the last setSurfaceSize.
                  this.renderer.onSurfaceCreated((GL10)this.gl, configs[0]);
                  this.renderer.onSurfaceChanged((GL10)this.gl, this.width, this.height);
                  this.renderer.setLock(this.drawLock);
                  // Set last, so any throw above leaves it false and the next ready frame runs
                  // initGl again.
                  this.initialized = true;
                  Logger.log(this.logTag, 0, 40, "MediaPlayerMgr", "--------initGL done-------");
               }
            } else if(this.egl.eglGetError() == EGL10.EGL_BAD_NATIVE_WINDOW) {
               throw new Exception("eglCreateWindowSurface returned  EGL_BAD_NATIVE_WINDOW. ");
            } else {
               throw new Exception("eglCreateWindowSurface failed : " + GLUtils.getEGLErrorString(this.egl.eglGetError()));
            }
         }
      }
   }

   public GLRenderManager(Object surfaceTarget, int width, int height) {
      this.state = 1;
      ++instanceCount;
      this.logTag = this.logTag + "_" + instanceCount;
      // Each manager has its own frame holder, so two players never draw or wipe each other's
      // frame.
      this.frameData = new GLRenderManager.RenderFrameData();
      this.drawLock = new RenderLock(1);
      this.updateLock = new RenderLock(0);
      this.width = width;
      this.height = height;
      this.offsetX = 0;
      this.offsetY = 0;
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
      this.rotation = 0;
      this.surfaceTarget = surfaceTarget;
      // A Surface is used as is and a SurfaceHolder yields its Surface; only a SurfaceTexture gets
      // a new Surface made here.
      if(surfaceTarget instanceof Surface) {
         this.surface = (Surface)surfaceTarget;
      } else if(surfaceTarget instanceof SurfaceHolder) {
         this.surface = ((SurfaceHolder)surfaceTarget).getSurface();
      } else {
         // Any other type, null included, logs and returns with state 1 and no thread, so
         // renderFrame ignores every later frame.
         if(!(surfaceTarget instanceof SurfaceTexture)) {
            Logger.log(this.logTag, 0, 10, "MediaPlayerMgr", "--------GLRenderMgr-------, surface is null");
            return;
         }

         this.surface = new Surface((SurfaceTexture)surfaceTarget);
      }

      // State becomes 2 before start() so the loop condition already holds when the thread begins;
      // an invalid surface leaves state 1 and no thread.
      if(this.surface.isValid()) {
         this.state = 2;
         this.renderThread = new RenderThread("TextureViewGLThread");
         this.renderThread.start();
      } else {
         Logger.log(this.logTag, 0, 10, "MediaPlayerMgr", "--------GLRenderMgr-------, surface not valid");
      }

      Logger.log(this.logTag, 0, 40, "MediaPlayerMgr", "--------GLRenderMgr-------" + width + " " + height);
   }

   /**
    * May be called from any thread. The renderer hears the new size on the render thread, where
    * the context is current, before the next frame is drawn.
    */
   public void setSurfaceSize(int width, int height) {
      Logger.log(this.logTag, 0, 40, "MediaPlayerMgr", "--------onSurfaceSizeChanged-------" + width + " " + height);
      this.width = width;
      this.height = height;
      this.sizeChanged = true;

   }

   /**
    * Accepts frames only in state 2. The arrays are kept by reference, not copied. A call with a
    * null plane stores nothing yet still signals updateLock, so the render thread draws the held
    * frame again, if there is one.
    */
   public void renderFrame(byte[] yData, byte[] uData, byte[] vData, int cropX, int cropY, int width, int height, float scale, boolean mirrored) {
      if(this.state == 2) {
         this.drawLock.block();
         this.frameData.setFrame(yData, uData, vData, cropX, cropY, width, height, scale, mirrored, this.offsetX, this.offsetY, this.scaleX, this.scaleY, this.rotation);
         this.updateLock.signal();
      }

   }

   /**
    * Wakes both sides without changing state: a blocked renderFrame proceeds, and the render loop
    * redraws the held frame or, holding none, just signals drawLock.
    */
   public void signal() {
      this.drawLock.signal();
      this.updateLock.signal();
   }

   /**
    * State is set before the signals so the woken render thread sees it and leaves its loop;
    * cleanup then runs on that thread, and stop returns without waiting for it.
    */
   public void stop() {
      this.state = 3;
      this.drawLock.signal();
      this.updateLock.signal();
   }

   /**
    * Releases the current binding before destroying the context and surface. A second call skips
    * the EGL part because egl is then null; the frame holder is reset either way, so isReady stays
    * false until the next renderFrame.
    */
   public void destroyGl() {
      this.initialized = false;
      if(this.egl != null) {
         this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
         this.egl.eglDestroyContext(this.eglDisplay, this.eglContext);
         this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
         this.eglContext = EGL10.EGL_NO_CONTEXT;
         this.eglSurface = EGL10.EGL_NO_SURFACE;
         this.egl = null;
      }

      this.frameData.reset();
      Logger.log(this.logTag, 0, 40, "MediaPlayerMgr", "--------destoryGL-------");
   }

   public static class RenderFrameData {
      private static GLRenderManager.RenderFrameData instance = null;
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

      public static GLRenderManager.RenderFrameData getInstance() {
         if(instance == null) {
            instance = new GLRenderManager.RenderFrameData();
         }

         return instance;
      }

      /**
       * All or nothing: if any plane is null no field changes, so setFrame(y, u, null, ...) after
       * a good frame leaves that frame stored and ready.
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
    * Owns every EGL and GL call; the renderer is created in run, so it exists only once the thread
    * runs, and initGl, which uses it, is called only from this loop.
    */
   private class RenderThread extends Thread {
      public RenderThread(String name) {
         super(name);
      }

      @Override
      public void run() {
         GLRenderManager.this.renderer = new FrameRenderer(true);
         GLRenderManager.this.renderer.setLock(GLRenderManager.this.drawLock);
         Logger.log(GLRenderManager.this.logTag, 0, 40, "MediaPlayerMgr", "--------RenderThread start-------");

         // state is checked once per pass; stop signals updateLock so a pass blocked on the next
         // line wakes and rechecks.
         while(GLRenderManager.this.state == 2) {
            GLRenderManager.this.updateLock.block();
            // A wakeup without a ready frame, for example from signal() before any frame, only
            // logs and frees the producer.
            if(GLRenderManager.this.frameData != null && GLRenderManager.this.frameData.isReady()) {
               // No draw happens on an invalid surface; signalling drawLock lets renderFrame
               // deliver the next frame, and the held frame is retried on the next wakeup.
               if(GLRenderManager.this.surface == null || !GLRenderManager.this.surface.isValid()) {
                  Logger.log(GLRenderManager.this.logTag, 0, 20, "MediaPlayerMgr", "--------surface is invalid-------");
                  GLRenderManager.this.drawLock.signal();
                  continue;
               }

               try {
                  if(!GLRenderManager.this.initialized) {
                     GLRenderManager.this.initGl();
                  }
               } catch (Exception ex) {
                  Logger.logException("MediaPlayerMgr", ex);
                  // On init failure what initGl made is destroyed, the frame is dropped and the
                  // producer released. initGl runs again on the next ready frame.
                  GLRenderManager.this.destroyGl();
                  GLRenderManager.this.drawLock.signal();
                  continue;
               }

               GLRenderManager.this.renderer.setFrame(GLRenderManager.this.frameData.yData, GLRenderManager.this.frameData.uData, GLRenderManager.this.frameData.vData, GLRenderManager.this.frameData.cropX, GLRenderManager.this.frameData.cropY, GLRenderManager.this.frameData.width, GLRenderManager.this.frameData.height, GLRenderManager.this.frameData.scale, GLRenderManager.this.frameData.mirrored, GLRenderManager.this.frameData.rotationMode, GLRenderManager.this.frameData.filterMode, GLRenderManager.this.frameData.scaleX, GLRenderManager.this.frameData.scaleY, GLRenderManager.this.frameData.alpha);
               GLRenderManager.this.gl = GLRenderManager.this.eglContext.getGL();
               if(GLRenderManager.this.sizeChanged) {
                  // Cleared before the renderer call, so a resize arriving meanwhile raises it
                  // again and is applied on the next frame.
                  GLRenderManager.this.sizeChanged = false;
                  GLRenderManager.this.renderer.onSurfaceChanged((GL10)GLRenderManager.this.gl, GLRenderManager.this.width, GLRenderManager.this.height);
               }
               GLRenderManager.this.renderer.onDrawFrame((GL10)GLRenderManager.this.gl);
               // frameData is not cleared after drawing, so a later wakeup without a new frame
               // draws the same planes again.
               GLRenderManager.this.egl.eglSwapBuffers(GLRenderManager.this.eglDisplay, GLRenderManager.this.eglSurface);
            } else {
               Logger.log(GLRenderManager.this.logTag, 0, 20, "MediaPlayerMgr", "--------mVideoData is invalid-------");
               GLRenderManager.this.drawLock.signal();
            }
         }

         // Runs once state leaves 2: the renderer first, then EGL on the same thread that made it
         // current.
         if(GLRenderManager.this.renderer != null) {
            GLRenderManager.this.renderer.stop();
            GLRenderManager.this.renderer.release();
         }

         GLRenderManager.this.destroyGl();
         // the Surface this manager made for a SurfaceTexture is its own to release
         if(GLRenderManager.this.surfaceTarget instanceof SurfaceTexture) {
            GLRenderManager.this.surface.release();
         }
         // Signalled last so a caller blocked in renderFrame is freed after teardown.
         GLRenderManager.this.drawLock.signal();
      }
   }
}
