package com.tencent.qqlive.mediaplayer.surface;

import android.content.Context;

/**
 * SurfaceVideoView's surface: an encrypted video's surface is secure (kept out of screenshots),
 * and a live stream keeps the screen on.
 */
public class SurfaceRenderView extends VideoSurfaceView {

    public SurfaceRenderView(Context context, boolean encrypted, boolean isLiveStream) {
        super(context);
        setSecure(encrypted);
        setKeepScreenOn(isLiveStream);
    }
}
