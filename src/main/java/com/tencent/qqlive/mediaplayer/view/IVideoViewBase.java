package com.tencent.qqlive.mediaplayer.view;

import android.view.View;

/**
 * A video display control. It holds one or more display views (1 and 2 for the player's own
 * output, 3 for frames drawn through GL), shows the chosen one and reports its surface events.
 */
public interface IVideoViewBase {

    /**
     * Surface events of the displayed view; the argument is its holder, or null for texture views.
     */
    interface IVideoViewCallBack {
        void onSurfaceCreated(Object holder);

        void onSurfaceChanged(Object holder);

        void onSurfaceDestory(Object holder);
    }

    void onPaused();

    void onResume();

    void addViewCallBack(IVideoViewCallBack callback);

    void removeViewCallBack(IVideoViewCallBack callback);

    boolean isSurfaceReady();

    void chooseDisplayView(int viewID) throws Exception;

    void setFixedSize(int width, int height);

    void prepareRender();

    void stopRender();

    Object getRenderObject();

    void setXYaxis(int degree);

    void setScaleParam(int offsetX, int offsetY, float scale);

    void drawFrame(byte[] yData, byte[] uData, byte[] vData, int width, int height, int yLineWidth,
            int uvLineWidth, float aspect, boolean noScale);

    int getViewWidth();

    int getViewHeight();

    int getViewGroupHeith();

    int getViewGroupWidth();

    void resetView();

    View getCurrentDisplayView();

    void setSubtitleString(String subtitle);

    String getSeriableNO();

    void setSurfaceHolderFormat(int format);
}
