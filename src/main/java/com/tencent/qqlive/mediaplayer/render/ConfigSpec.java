/*
 * Turns a named quality level into colour channel sizes and the EGL attribute list that asks for
 * them.
 */
package com.tencent.qqlive.mediaplayer.render;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;

/**
 * An EGL config wanted for GLES 2 drawing: "FASTEST" is RGB 565, "BEST" is RGBA 8888.
 */
public class ConfigSpec {
    final int red;
    final int green;
    final int blue;
    final int alpha;

    public ConfigSpec(String name) {
        if ("FASTEST".equals(name)) {
            red = 5;
            green = 6;
            blue = 5;
            alpha = 0;
        } else if ("BEST".equals(name)) {
            red = 8;
            green = 8;
            blue = 8;
            alpha = 8;
        } else {
            // Any other name, null included, throws.
            throw new IllegalArgumentException("unknown config spec: " + name);
        }
    }

    public int[] getAttribs() {
        // The list is terminated by EGL_NONE, and the renderable type limits matches to configs
        // that can draw with GLES 2.
        return new int[] {EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE,
                blue, EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
    }
}
