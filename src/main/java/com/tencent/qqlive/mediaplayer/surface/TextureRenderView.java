package com.tencent.qqlive.mediaplayer.surface;

import android.content.Context;
import android.view.TextureView;

/**
 * The texture view of TextureVideoView and TextureVideoView2. When frames are drawn through GL it
 * takes all the room it is given.
 */
public class TextureRenderView extends TextureView implements SizedVideoView {
    private final Sizing sizing = new Sizing();

    public TextureRenderView(Context context) {
        super(context);
    }

    @Override
    public Sizing sizing() {
        return sizing;
    }

    public void setUseGlRender(boolean useGl) {
        setFillParent(useGl);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        sizing.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(sizing.width, sizing.height);
    }
}
