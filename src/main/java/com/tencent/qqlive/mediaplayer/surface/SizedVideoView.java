package com.tencent.qqlive.mediaplayer.surface;

import android.view.View;

/**
 * The sizing that the inner video views share. A view takes the video's shape, turned by the
 * rotation degree, as large as its parent allows, then grown by the scale and moved by
 * the offsets; the parent centres it. When frames are drawn through GL, which fits the picture
 * itself, the view takes all the room it is given.
 */
interface SizedVideoView {

    Sizing sizing();

    default void setVideoSize(int width, int height) {
        sizing().videoWidth = width;
        sizing().videoHeight = height;
    }

    /**
     * As QQLiveGLTextureView.setDegree: clears both offsets and the horizontal scale. Only
     * multiples of 180 keep the video's width across.
     */
    default void setDegree(int degree) {
        sizing().degree = degree;
        sizing().scaleX = 1f;
        moveTo(0, 0);
    }

    /**
     * As QQLiveGLTextureView.setOffsetAndScale: a scale below 1 counts as 1, and the degree is
     * cleared.
     */
    default void setScaleParam(int offsetX, int offsetY, float scale) {
        sizing().scaleX = sizing().scaleY = Math.max(scale, 1f);
        sizing().degree = 0;
        moveTo(offsetX, offsetY);
    }

    /**
     * Asks for a new layout when filling the parent is switched on or off.
     */
    default void setFillParent(boolean fillParent) {
        if (sizing().fillParent != fillParent) {
            sizing().fillParent = fillParent;
            ((View) this).requestLayout();
        }
    }

    private void moveTo(int offsetX, int offsetY) {
        View view = (View) this;
        view.setTranslationX(offsetX);
        view.setTranslationY(offsetY);
    }

    final class Sizing {
        int videoWidth;
        int videoHeight;
        int degree;
        float scaleX = 1f;
        float scaleY = 1f;
        boolean fillParent;
        int width;
        int height;

        /**
         * Works out width and height for the parent's measure specs.
         */
        void measure(int widthSpec, int heightSpec) {
            boolean turned = degree % 180 != 0;
            int shapeWidth = turned ? videoHeight : videoWidth;
            int shapeHeight = turned ? videoWidth : videoHeight;
            int w = View.getDefaultSize(shapeWidth, widthSpec);
            int h = View.getDefaultSize(shapeHeight, heightSpec);
            if (!fillParent && shapeWidth > 0 && shapeHeight > 0) {
                if ((long) shapeWidth * h > (long) w * shapeHeight) {
                    h = (int) ((long) w * shapeHeight / shapeWidth);
                } else {
                    w = (int) ((long) h * shapeWidth / shapeHeight);
                }
            }
            width = Math.round(w * scaleX);
            height = Math.round(h * scaleY);
        }
    }
}
