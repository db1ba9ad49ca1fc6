/*
 * Plain fields with getters and setters and no checks, so the same object carries the request's
 * inputs in and the fetch's outputs back. Each Clip's name, duration and size are fixed at
 * construction; only its index, key and key id change later.
 */
package com.tencent.qqlive.mediaplayer.vkey;

import java.util.ArrayList;
import java.util.List;

/**
 * A video's clips and what its play needs. The caller fills in what it knows (clips, first key,
 * play type, URL prefix, format, bitrate); the fetch adds each clip's key and the clip XML, or the
 * server's error.
 */
public class VkeyResult {

    /**
     * index, vkey and keyId start at 0 and null until set.
     */
    public static class Clip {
        private int index;
        private String vkey;
        private String keyId;
        /**
         * A double, so fractional seconds are kept.
         */
        private final double duration;
        private final long clipSize;
        private final String fileName;

        /**
         * duration is in seconds, size in bytes.
         */
        public Clip(String fileName, double duration, long clipSize) {
            this.fileName = fileName;
            this.duration = duration;
            this.clipSize = clipSize;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getVkey() {
            return vkey;
        }

        public void setVkey(String vkey) {
            this.vkey = vkey;
        }

        public String getKeyId() {
            return keyId;
        }

        public void setKeyId(String keyId) {
            this.keyId = keyId;
        }

        public double getDuration() {
            return duration;
        }

        public long getClipSize() {
            return clipSize;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Created once and final, so getClipList never returns null and always returns this same list;
     * clips are added by changing it.
     */
    private final List<Clip> clipList = new ArrayList<Clip>();
    /**
     * The video-level key, separate from each Clip's own vkey field.
     */
    private String vkey;
    private int playType;
    /**
     * urlPrefix and format start as "", while vkey, errorMsg, exInfo, exMsg and clipXml start as
     * null; playType, bitrate and errorCode start at 0.
     */
    private String urlPrefix = "";
    private String format = "";
    private int bitrate;
    private int errorCode;
    private String errorMsg;
    private String exInfo;
    private String exMsg;
    private String clipXml;

    public List<Clip> getClipList() {
        return clipList;
    }

    public String getVkey() {
        return vkey;
    }

    public void setVkey(String vkey) {
        this.vkey = vkey;
    }

    /**
     * 2 fetches every clip's key in batches; 8 fetches the first clip's only.
     */
    public int getPlayType() {
        return playType;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getExInfo() {
        return exInfo;
    }

    public void setExInfo(String exInfo) {
        this.exInfo = exInfo;
    }

    public String getExMsg() {
        return exMsg;
    }

    public void setExMsg(String exMsg) {
        this.exMsg = exMsg;
    }

    public String getClipXml() {
        return clipXml;
    }

    /**
     * The clip XML is kept as text; nothing in this class parses it.
     */
    public void setClipXml(String clipXml) {
        this.clipXml = clipXml;
    }
}
