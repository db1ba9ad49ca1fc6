/*
 * Picks an EGLConfig for a ConfigSpec in two stages: EGL first filters configs by the spec's
 * attribute list, then the red, green, blue and alpha sizes of each candidate are read back and
 * must equal the spec's. getConfig returns null until chooseConfig has succeeded.
 */
package com.tencent.qqlive.mediaplayer.render;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Finds the display's config whose colour sizes are exactly those of the spec.
 */
public class ConfigChooser {
    private final ConfigSpec spec;
    private EGLConfig config;

    public ConfigChooser(ConfigSpec spec) {
        this.spec = spec;
    }

    /**
     * True when a config matched; getConfig then gives it.
     */
    public boolean chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attribs = spec.getAttribs();
        int[] count = new int[1];
        // The first call, with no array, only counts the matches.
        if (!egl.eglChooseConfig(display, attribs, null, 0, count) || count[0] <= 0) {
            return false;
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        if (!egl.eglChooseConfig(display, attribs, configs, configs.length, count)) {
            return false;
        }
        // EGL treats colour sizes as minimums, so FASTEST's 5/6/5 request can return 8888 configs;
        // only an exact 565 with no alpha is kept.
        for (EGLConfig candidate : configs) {
            if (candidate != null && size(egl, display, candidate, EGL10.EGL_RED_SIZE) == spec.red
                    && size(egl, display, candidate, EGL10.EGL_GREEN_SIZE) == spec.green
                    && size(egl, display, candidate, EGL10.EGL_BLUE_SIZE) == spec.blue
                    && size(egl, display, candidate, EGL10.EGL_ALPHA_SIZE) == spec.alpha) {
                // The first exact match in EGL's returned order wins.
                config = candidate;
                return true;
            }
        }
        return false;
    }

    public EGLConfig getConfig() {
        return config;
    }

    private static int size(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        // -1 when the query fails, which never equals a spec size, so that candidate is skipped.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : -1;
    }
}
