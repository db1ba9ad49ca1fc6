package com.tencent.httpproxy;

import java.util.Arrays;
import java.util.Objects;

/**
 * STAND-IN for the kit's native key library. It is not the real algorithm and holds no secret: the
 * key is "version.time-in-hex.hash of the other arguments", so the stub vkey server can read the
 * request's time back out of it.
 */
public class CKeyFacade {

    public static String getCKey(int version, long time, String vid, int platform, String appVer) {
        return key(version, time, Objects.hash(vid, platform, appVer));
    }

    public static String getCKey(int version, long time, String vid, int platform, String appVer,
            String rand, String salt, int[] targetTypes, int targetCount) {
        int[] types = Arrays.copyOf(targetTypes, targetCount);
        return key(version, time, Objects.hash(vid, platform, appVer, rand, salt, Arrays.hashCode(types)));
    }

    private static String key(int version, long time, int hash) {
        return version + "." + Long.toHexString(time) + "." + Integer.toHexString(hash);
    }
}
