package com.tencent.qqlive.mediaplayer.render;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the kit's GL YUV frame renderer, which is not rebuilt here. It draws nothing: it
 * keeps the frame it is given and, like the real renderer, leaves a pass on the draw lock once a
 * frame is done, because the render loops signal that lock only on the paths that skip drawing.
 */
public class FrameRenderer {
    private RenderLock lock;
    private byte[] yData;

    public FrameRenderer(boolean yuv) {
    }

    public void setLock(RenderLock lock) {
        this.lock = lock;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    public void setFrame(byte[] yData, byte[] uData, byte[] vData, int cropX, int cropY, int width,
            int height, float scale, boolean mirrored, int rotationMode, int filterMode, float scaleX,
            float scaleY, int alpha) {
        this.yData = yData;
    }

    public void onDrawFrame(GL10 gl) {
        yData = null;
        if (lock != null) {
            lock.signal();
        }
    }

    public void stop() {
        yData = null;
    }

    public void release() {
        lock = null;
    }
}
