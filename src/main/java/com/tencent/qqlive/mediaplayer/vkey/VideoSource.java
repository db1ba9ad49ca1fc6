/*
 * Holds the inputs of one key request. vid, vt and format are fixed when it is built, while
 * cookie, uin, charge, URL target type and extra parameters are set afterwards and are not checked
 * here.
 */
package com.tencent.qqlive.mediaplayer.vkey;

import java.util.Map;

/**
 * The video whose keys are asked for, and what the request says of the viewer.
 */
public class VideoSource {
    private final String vid;
    private final int vt;
    private final int format;
    private String cookie;
    /**
     * uin starts as "", while cookie and extraParams start as null, charge as false and
     * urlTargetType as 0.
     */
    private String uin = "";
    private boolean charge;
    private int urlTargetType;
    private Map<String, String> extraParams;

    public VideoSource(String vid, int vt, int format) {
        this.vid = vid;
        this.vt = vt;
        this.format = format;
    }

    public String getVid() {
        return vid;
    }

    public int getVt() {
        return vt;
    }

    public int getFormat() {
        return format;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getUin() {
        return uin;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public boolean isCharge() {
        return charge;
    }

    public void setCharge(boolean charge) {
        this.charge = charge;
    }

    public int getUrlTargetType() {
        return urlTargetType;
    }

    public void setUrlTargetType(int urlTargetType) {
        this.urlTargetType = urlTargetType;
    }

    /**
     * Further query parameters sent with every request; may be null.
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        // Keeps the caller's map itself, so later changes the caller makes to it are seen through
        // getExtraParams.
        this.extraParams = extraParams;
    }
}
