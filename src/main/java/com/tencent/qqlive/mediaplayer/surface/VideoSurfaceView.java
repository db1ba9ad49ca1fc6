package com.tencent.qqlive.mediaplayer.surface;

import android.content.Context;
import android.view.SurfaceView;

/**
 * PlayerVideoView's surface. In pixel-real mode (GL drawing) it takes all the room it is given.
 */
public class VideoSurfaceView extends SurfaceView implements SizedVideoView {
    private final Sizing sizing = new Sizing();

    public VideoSurfaceView(Context context) {
        super(context);
    }

    /**
     * isPlayMp3 does not change the view; keepScreenLight keeps the screen on while it shows.
     */
    public VideoSurfaceView(Context context, boolean isPlayMp3, boolean keepScreenLight) {
        super(context);
        setKeepScreenOn(keepScreenLight);
    }

    @Override
    public Sizing sizing() {
        return sizing;
    }

    public void setPixelRealMode(boolean pixelReal) {
        setFillParent(pixelReal);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        sizing.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(sizing.width, sizing.height);
    }
}
