package com.alvilin.plugincenter.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The player surface that the host TV app drives. The host also hands in its online parameters,
 * which the players read by key.
 */
public abstract class AbstractTVPlayer {

    /**
     * Player events: 1 loading shown, 2 loading hidden or prepared, 3 position checked, 6
     * reconnecting, 7 display size changed (extra w, h), 8 program on air changed (extra is the
     * EPG).
     */
    public interface OnEventListener {
        void onEvent(int event, JSONObject extra);
    }

    private static volatile Map<String, String> sOnlineParams = Collections.emptyMap();

    public AbstractTVPlayer(Context context) {
    }

    public abstract void setOnInfoListener(MediaPlayer.OnInfoListener l);

    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener l);

    public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l);

    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener l);

    public abstract void setOnStateChangeCallback(OnStateChangeCallback callback);

    public abstract void setOnEventListener(OnEventListener listener);

    public abstract void start();

    public abstract void stop();

    public abstract void release();

    public abstract void setDataSource(JSONObject source);

    public abstract void setDecoderType(int type);

    public abstract void setDisplayMode(int mode);

    public abstract boolean isPlaying();

    public abstract void setVisibility(int visibility);

    public abstract float getFrameRate();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract View getVideoView();

    public abstract void setSurfaceSize(int width, int height);

    public abstract JSONObject getEpg();

    public static void printLog(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * The host hands in its online parameters; a later call replaces them all.
     */
    public static void setOnlineParams(Map<String, String> params) {
        sOnlineParams = params == null ? Collections.<String, String>emptyMap()
                : new HashMap<String, String>(params);
    }

    /**
     * The host's value for the key, or null when it gave none.
     */
    public static String getOnlineParams(String key) {
        return sOnlineParams.get(key);
    }

    /**
     * HiSilicon TV chips report their hardware as hiXXXX or bigfish.
     */
    public static boolean isHisiPlatform() {
        String hardware = String.valueOf(Build.HARDWARE).toLowerCase();
        return hardware.startsWith("hi") || hardware.contains("bigfish");
    }

    /**
     * Reads the CPU features: neon on 32-bit Arm, asimd on 64-bit Arm.
     */
    public static boolean hasNEON() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Features") && (line.contains(" neon") || line.contains(" asimd"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
