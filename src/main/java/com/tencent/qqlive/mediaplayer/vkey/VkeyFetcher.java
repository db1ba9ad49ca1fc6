/*
 * Fetches per-clip video keys for a VkeyResult over HTTP and hands the finished result to a
 * VkeyCallback on the main looper. The constructor seeds the counts, treating a key already in the
 * result as clip 1, and fetch sends the first batch of clip indexes. The shared httpCallback
 * parses each reply into the clip list, then either asks for the next batch through
 * requestNextBatch or builds the clip XML and posts a message. Network failures retry on
 * alternating hosts; a server time-check error stores the server clock and retries with a new cKey
 * from buildParams.
 */
package com.tencent.qqlive.mediaplayer.vkey;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.httpproxy.CKeyFacade;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.config.VkeyUrls;
import com.tencent.qqlive.mediaplayer.util.AppInfoUtils;
import com.tencent.qqlive.mediaplayer.util.ErrorUtils;
import com.tencent.qqlive.mediaplayer.util.NetUtils;
import com.tencent.qqlive.mediaplayer.util.SystemUtils;
import com.tencent.qqlive.mediaplayer.http.RequestParams;
import com.tencent.qqlive.mediaplayer.http.ResponseHandler;
import com.tencent.qqlive.mediaplayer.http.TextResponseHandler;
import com.tencent.qqlive.mediaplayer.logic.PlayerIdentity;
import com.tencent.qqlive.mediaplayer.utils.Logger;
import com.tencent.qqlive.mediaplayer.utils.MainThreadUtil;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 初步处理Vkey请求信息
 */
public class VkeyFetcher {

    /**
     * 是否使用了备用的域名
     */
    private boolean useBackupHost = false;
    /**
     * Network-failure retries for the current batch; it is reset to 0 by any reply that reaches
     * onSuccess uncanceled.
     */
    private int retryCount = 0;

    private ResultHandler resultHandler = null;
    private VkeyCallback callback;
    private VideoSource requestParams;
    /**
     * Consecutive code-85 time errors; once it reaches 3, the time-error check is skipped and the
     * reply is reported like any other error.
     */
    private int timeErrorRetryCount = 0;

    /**
     * Shared result that every batch fills in place and that is passed to the callback on success.
     */
    private VkeyResult vkeyResult;
    /**
     * Echoed in arg1 of every message so the callback can match results to the request.
     */
    private int requestId;

    /**
     * Used by both fetch and requestNextBatch, so one parser handles the first batch, later
     * batches and retries.
     */
    private ResponseHandler httpCallback = new TextResponseHandler("UTF-8")
    {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Logger.log("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr", "VKey callback canceled: " + callback.isCanceled());
            Logger.log("VkeyInfoProcess.java", 679, 40, "MediaPlayerMgr", "[getvbkey]" + "return = "
                    + responseString);

            // A canceled callback ends the fetch here: no message, no retry and no further batch.
            if (callback.isCanceled())
            {
                return;
            }
            retryCount = 0;
            // A null body sends no message at all.
            if (null != responseString)
            {
                try
                {
                    // Only the first three code-85 replies in a row trigger a retry; the counter
                    // check bounds that loop.
                    if (timeErrorRetryCount < 3) {

                        String decoRspStr = NetUtils.decodeResponse(responseString);

                        JSONObject json = new JSONObject(decoRspStr);

                        // Only status "o" is treated as success; a missing "s" gives an empty
                        // status and takes the error paths.
                        String status = json.has("s") ? json.getString("s") : "";

                        boolean isErrorCode85 = false;
                        if ("o".equals(status))
                        {
                            isErrorCode85 = false;
                        } else if (json.has("em") && json.has("type") && json.getInt("em") == 85
                                && json.getInt("type") == -3)
                        {
                            // Code 85 with type -3 means the request's time check failed. The
                            // server's rand and svrtime, and the moment svrtime arrived, are
                            // stored here so that the next buildParams call builds a new cKey
                            // from them.
                            if (json.has("rand"))
                            {
                                MediaPlayerConfig.ServerTimeState.rand = json.getString("rand");
                            }
                            if (json.has("svrtime"))
                            {
                                MediaPlayerConfig.ServerTimeState.serverTime = json.getLong("svrtime");
                                MediaPlayerConfig.ServerTimeState.elapsedTimeBase = SystemClock.elapsedRealtime();
                            }

                            isErrorCode85 = true;
                        } else
                        {
                            isErrorCode85 = false;
                        }

                        if (isErrorCode85)
                        {
                            timeErrorRetryCount++;
                            Logger.log("VkeyInfoProcess.java", 679, 20, "MediaPlayerMgr",
                                    "[getvbkey] isErrCode85 time is wrong, retry :"
                                            + timeErrorRetryCount);
                            // requestedCount has not yet been advanced, so fetch re-sends the same
                            // batch of indexes with the new server time.
                            fetch();
                            return;
                        }
                    }

                    // Reached whenever no time-error retry happened, so the next code-85 reply
                    // starts counting from zero again.
                    timeErrorRetryCount = 0;

                    // Advances to the end of the batch just answered, using the same formula as
                    // fetch. Example: 10 clips, batch size 4: 0 becomes 4, then 8, then 10, since
                    // 10-4=6 is not greater than 8. It runs before the status check, so an error
                    // reply advances it too.
                    requestedCount = vkeyResult.getClipList().size() - MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size > requestedCount ? requestedCount
                            + MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size : vkeyResult.getClipList().size();

                    // Decoded again here because the block above runs only while
                    // timeErrorRetryCount is below 3.
                    String decoRspStr = NetUtils.decodeResponse(responseString);
                    JSONObject json = new JSONObject(decoRspStr);
                    String status = json.has("s") ? json.getString("s") : "";
                    Message msg = new Message();

                    if ("o".equals(status))
                    {
                        JSONArray videoArray = null;
                        // org.json getJSONObject and getJSONArray throw when "vl" or "vi" is
                        // missing, which ends in the catch branch. Only the first "vi" entry's
                        // "cl"."ci" clips are read.
                        if (json.getJSONObject("vl").getJSONArray("vi") != null)
                        {
                            videoArray = json.getJSONObject("vl").getJSONArray("vi").getJSONObject(0)
                                    .getJSONObject("cl").getJSONArray("ci");
                        }

                        if (videoArray != null)
                        {
                            // Each entry's "idx" is 1-based, so idx 3 updates clip list position
                            // 2. An entry with "key" but no "idx" makes getInt throw, which is
                            // reported with arg2 40000.
                            for (int i = 0; i < videoArray.length(); i++)
                            {
                                if (videoArray.getJSONObject(i).has("idx"))
                                {
                                    vkeyResult.getClipList().get(videoArray.getJSONObject(i).getInt("idx")
                                            - 1).setIndex(videoArray.getJSONObject(i).getInt("idx"));
                                }
                                if (videoArray.getJSONObject(i).has("key"))
                                {
                                    vkeyResult.getClipList().get(videoArray.getJSONObject(i).getInt("idx")
                                            - 1).setVkey(videoArray.getJSONObject(i).getString("key"));
                                }
                                // Counts every returned entry, whether or not it carried a key;
                                // the batching test below compares this count with the clip count.
                                receivedCount++;

                            }
                        }

                        /*
                         * 如果没有获取全部key并且类型为2，则再请求下一批key，否则回调
                         */
                        if (receivedCount != vkeyResult.getClipList().size()
                                && vkeyResult.getPlayType() == 2)
                        {
                            // Only play type 2 asks for more; other types report after one batch
                            // even if some clips have no key.
                            requestNextBatch();
                            return;
                        } else
                        {
                            // The XML is built only once all batches are in, so it reflects every
                            // clip's key.
                            buildClipXml();
                            msg.arg1 = requestId;
                            msg.obj = vkeyResult;
                            msg.what = 1;
                        }
                    } else
                    {
                        // Required on error replies; a missing "em" throws and is reported through
                        // the catch branch instead.
                        vkeyResult.setErrorCode(json.getInt("em"));

                        if (json.has("msg"))
                        {
                            vkeyResult.setErrorMsg(json.optString("msg"));
                        }
                        if (json.has("exinfo"))
                        {
                            vkeyResult.setExInfo(json.optString("exinfo"));
                        }

                        if (json.has("exmsg"))
                        {
                            vkeyResult.setExMsg(json.optString("exmsg"));
                        }

                        msg.arg1 = requestId;
                        msg.obj = vkeyResult;
                        msg.what = 0;
                        // 10006 marks a reply whose status was not "o"; the result still carries
                        // the server's em, msg, exinfo and exmsg.
                        msg.arg2 = 10006;

                    }
                    // 类型为8且错误码为0时不发送结果
                    if (vkeyResult.getPlayType() != 8 || vkeyResult.getErrorCode() != 0)
                    {
                        resultHandler.sendMessage(msg);
                    }

                } catch (Exception e)
                {
                    // A new VkeyResult is sent here, so the partly filled shared result is not
                    // handed to the callback on a parse failure.
                    Message msg = new Message();
                    VkeyResult result = new VkeyResult();

                    result.setErrorCode(ErrorUtils.getErrorCode(e));
                    msg.what = 0;
                    msg.arg1 = requestId;
                    msg.arg2 = 40000;
                    msg.obj = result;
                    resultHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Logger.log("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr", "VKey callback canceled: " + callback.isCanceled());
            if (callback.isCanceled())
            {
                return;
            }
            Logger.log("VkeyInfoProcess.java", 679, 20, "MediaPlayerMgr", "[getvkey]return = statusCode"
                    + statusCode + "; responseString " + responseString + "; throwable"
                    + (throwable != null ? throwable.toString() : ""));

            // With retryCount at 0, 1 and 2 it retries, giving four attempts in all on primary,
            // backup, primary and backup hosts, since useBackupHost starts false. The fourth
            // failure reports arg2 10001.
            if (retryCount <= 2)
            {
                useBackupHost = !useBackupHost;
                Logger.log("VkeyInfoProcess.java", 0, 20, "MediaPlayerMgr", " change host, retry");
                retryCount++;
                fetch();
            } else
            {
                // A new VkeyResult is used here, so the failure carries only the error code and
                // the throwable text.
                int error = ErrorUtils.getErrorCode(throwable);
                String errinfo = throwable != null ? throwable.toString() : "";

                VkeyResult result = new VkeyResult();
                result.setErrorCode(error);
                result.setErrorMsg(errinfo);

                Message msg = new Message();
                msg.obj = result;
                msg.what = 0;
                msg.arg1 = requestId;
                msg.arg2 = 10001;

                resultHandler.sendMessage(msg);
            }
        }
    };
    /**
     * 已请求key的个数
     */
    private int requestedCount = 0;

    /**
     * 已收到key的个数
     */
    private int receivedCount = 0;

    /**
     * Runs on the looper from MainThreadUtil, so callback methods are called on that thread, never
     * on the executor thread.
     */
    private class ResultHandler extends Handler {
        public ResultHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // An invalid request may come without a callback: then no one is there to hear it.
            if (callback == null)
            {
                return;
            }
            // what 1 is success and what 0 is failure with a result; any other value reports
            // failure with a null result.
            switch (msg.what)
            {
                default: {
                    callback.onFailure(msg.arg1, msg.arg2, null);
                    break;
                }
                case 0: { // Error
                    VkeyResult result = (VkeyResult) msg.obj;
                    callback.onFailure(msg.arg1, msg.arg2, result);
                    break;
                }
                case 1: { // Success
                    VkeyResult result = (VkeyResult) msg.obj;
                    callback.onSuccess(msg.arg1, result);
                    break;
                }
            }
        }
    }

    /**
     * The shared result must already hold the clip list; the fetcher only adds keys, key ids and
     * the clip XML to it.
     */
    protected VkeyFetcher(final int sessionId, final VideoSource reqparam,
            final VkeyCallback callback, VkeyResult result) {
        resultHandler = new ResultHandler(MainThreadUtil.getLooper());
        vkeyResult = result;

        this.requestId = sessionId;
        // A request is valid only with a non-null source, a non-null callback and a non-empty vid.
        boolean isReqParamsValid = reqparam != null && callback != null;
        if (isReqParamsValid) {
            isReqParamsValid &= !TextUtils.isEmpty(reqparam.getVid());
        }

        // The error is queued, not handled inline, and construction goes on. The handler drops it
        // if the callback is null.
        if (!isReqParamsValid) {
            VkeyResult resultError = new VkeyResult();
            resultError.setErrorCode(-10007);
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = requestId;
            msg.arg2 = 30004;
            msg.obj = resultError;
            resultHandler.sendMessage(msg);
        }

        requestParams = reqparam;
        this.callback = callback;

        // A vkey already present is taken as clip 1's key, so the first request starts at index 2.
        // The clip list must then be non-empty, since get(0) is called.
        if (vkeyResult.getClipList() != null
                && !TextUtils.isEmpty(vkeyResult.getVkey()))
        {
            vkeyResult.getClipList().get(0).setKeyId("1");
            vkeyResult.getClipList().get(0).setVkey(vkeyResult.getVkey());

            // With exactly one clip, these counts let fetch report success at once without a
            // network call.
            requestedCount = 1;
            receivedCount = 1;

        }

    }

    /**
     * 通过网络获取Vkey并解析
     */
    protected void fetch() {
        // 只有一个分片且key已获取时直接回调
        if (vkeyResult.getClipList().size() == 1 && receivedCount == 1 && requestedCount == 1)
        {
            // Success is still posted through the handler, so the callback runs on the main looper
            // as for network results.
            Message msg = resultHandler.obtainMessage();

            buildClipXml();

            msg.arg1 = requestId;
            msg.obj = vkeyResult;
            msg.what = 1;
            resultHandler.sendMessage(msg);

        } else
        {
            // Built on the calling thread, so the cKey uses the server time stored before this
            // call.
            final String url = getRequestUrl();
            final RequestParams params = buildParams();

            /*
             * 本次请求的分片序号范围
             */
            final int clipCount = MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size;
            // Indexes are 1-based and continue right after the last answered batch.
            int fristKey = requestedCount + 1;
            // Example: 10 clips, batch size 4, requestedCount 4: 10-4=6 > 4, so the end is 8 and
            // the range is 5 to 8. With requestedCount 8, 6 > 8 is false, so the end is the clip
            // count, 10.
            int requestEndItem = vkeyResult.getClipList().size() - MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size > requestedCount ? requestedCount
                    + clipCount : vkeyResult.getClipList().size();
            /*
             * 类型为8时只请求第一个分片
             */
            if (vkeyResult.getPlayType() == 8) {
                // Play type 8 always asks for index 1 alone, whatever has been requested.
                requestEndItem = 1;
                fristKey = 1;
            }

            // Builds a pipe-joined list, for example "5|6|7|8"; a one-clip range gives just "1".
            String idxs = String.format("%d", fristKey);

            StringBuilder formatString = new StringBuilder();
            formatString.append(idxs);

            int i;
            for (i = fristKey + 1; i <= requestEndItem; i++)
            {
                idxs = String.format("|%d", i);
                formatString.append(idxs);
            }
            idxs = formatString.toString();

            params.put("idx", idxs);

            Logger.log("VkeyInfoProcess.java", 522, 40, "MediaPlayerMgr",
                    "[getvbkey] getRequestUrl = " + url);
            Logger.log("VkeyInfoProcess.java", 522, 40, "MediaPlayerMgr",
                    "[getvbkey] getQueryParams = " + params.toString());

            // The request is sent on the executor thread; replies come back through httpCallback.
            MainThreadUtil.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The Cookie header is sent only when the source has a non-empty cookie;
                        // User-Agent is always sent.
                        Header headers[] = null;
                        if (requestParams == null
                                || TextUtils.isEmpty(requestParams.getCookie())) {
                            Logger.log("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr",
                                    "cookie is empty");
                            headers = new BasicHeader[] {
                                    new BasicHeader("User-Agent", "qqlive")};
                        } else {
                            Logger.log("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr",
                                    "cookie is not empty");
                            headers = new BasicHeader[] {
                                    new BasicHeader("Cookie", requestParams.getCookie()),
                                    new BasicHeader("User-Agent", "qqlive") };
                        }

                        NetUtils.sendRequest(TencentVideo.getApplicationContext(), url,
                                headers, params, null, httpCallback);
                    } catch (Exception e) {
                        // An exception here is only printed, so that attempt sends no message and
                        // the callback hears nothing.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 构建vkey请求参数
     */
    protected RequestParams buildParams() {
        // Starts from the source's extra params, then adds the standard request fields.
        final RequestParams params = new RequestParams(requestParams.getExtraParams());
        params.put("vid", requestParams.getVid());
        params.put("vt", requestParams.getVt());
        params.put("otype", "json");
        params.put("platform", PlayerIdentity.getPlatform());
        params.put("newplatform", PlayerIdentity.getPlatform());
        params.put("thirdAppVer", AppInfoUtils.getVersionName(TencentVideo.getApplicationContext()));
        params.put("sdtfrom", PlayerIdentity.getSdtfrom());
        params.put("format", requestParams.getFormat());
        params.put("charge", requestParams.isCharge() ? 1 : 0);
        params.put("guid", TencentVideo.getStaGuid());
        params.put("uin", requestParams.getUin());
        double randnum = Math.random();
        params.put("randnum", String.valueOf(randnum));
        params.put("guid", TencentVideo.getStaGuid());
        params.put("logo", "1");

        {
            String encryptVer = "5.1";

            // encrypt_ver 65 selects encryptVer "4.1"; any other value sends "5.1".
            if (65 == MediaPlayerConfig.PlayerConfig.encrypt_ver)
            {
                encryptVer = "4.1";
            }

            params.put("appVer", PlayerIdentity.getAppVer());
            params.put("encryptVer", encryptVer);

            final int ckeyVersion = MediaPlayerConfig.PlayerConfig.encrypt_ver;
            
            // Estimated server time in seconds: the stored svrtime plus the whole seconds elapsed
            // since it arrived. Example: svrtime 1000 and 30500 ms elapsed gives 1000 + 30 = 1030.
            long time = MediaPlayerConfig.ServerTimeState.serverTime
                    + (SystemClock.elapsedRealtime() - MediaPlayerConfig.ServerTimeState.elapsedTimeBase) / 1000;
            final int platform = SystemUtils.parseInt(PlayerIdentity.getPlatform(), 0);
            String cKey = null;
            int requestUrlTargetType = -1;
            // Versions up to 81 use the shorter getCKey form; higher versions also pass the server
            // rand and the source's URL target type as a one-element array.
            if (MediaPlayerConfig.PlayerConfig.encrypt_ver <= 81) {
                cKey = CKeyFacade.getCKey(ckeyVersion, time, requestParams.getVid(), platform, PlayerIdentity.getAppVer());
            } else {
                requestUrlTargetType = requestParams.getUrlTargetType();
                int[] targetType = new int[] {requestUrlTargetType};
                cKey = CKeyFacade.getCKey(ckeyVersion, time, requestParams.getVid(), platform,
                        PlayerIdentity.getAppVer(), MediaPlayerConfig.ServerTimeState.rand, "fceg", targetType, targetType.length);
            }
            Logger.log("VkeyInfoProcess.java", 522, 40, "MediaPlayerMgr", "GenCkey version = " + PlayerIdentity.getAppVer() + " time= " + time
                    + " vid = " + requestParams.getVid() + " ckeyver = " + ckeyVersion + " platform= "
                    + PlayerIdentity.getPlatform()
                            + " requestUrlTargetType = " + requestUrlTargetType);

            // A new cKey is made on every call, which lets a code-85 retry send a key based on the
            // updated server time.
            params.put("cKey", cKey);
        }

        return params;
    }

    /**
     * Toggled by onFailure, so successive network retries alternate between the two hosts.
     */
    protected String getRequestUrl() {
        return useBackupHost ? VkeyUrls.VKEY_URL_BACKUP : VkeyUrls.VKEY_URL;
    }

    /**
     * Sends the next batch after a successful reply. It skips fetch's one-clip shortcut, and fetch
     * computes the same range, so a retry from either path re-sends this batch.
     */
    private void requestNextBatch(){
        final String url = getRequestUrl();
        final RequestParams params = buildParams();

        /*
         * 本次请求的分片序号范围
         */
        final int clipCount = MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size;
        int fristKey = requestedCount + 1;
        // Uses the requestedCount that onSuccess has just advanced, so the range starts after the
        // batch that was answered.
        int requestEndItem = vkeyResult.getClipList().size() - MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size > requestedCount ? requestedCount
                + clipCount : vkeyResult.getClipList().size();
        /*
         * 类型为8时只请求第一个分片
         */
        if (vkeyResult.getPlayType() == 8) {
            requestEndItem = 1;
            fristKey = 1;
        }

        String idxs = String.format("%d", fristKey);

        StringBuilder formatString = new StringBuilder();
        formatString.append(idxs);

        int i;
        for (i = fristKey + 1; i <= requestEndItem; i++)
        {
            idxs = String.format("|%d", i);
            formatString.append(idxs);
        }
        idxs = formatString.toString();

        params.put("idx", idxs);

        Logger.log("VkeyInfoProcess.java", 522, 40, "MediaPlayerMgr",
                "[getvbkey] getRequestUrl = " + url);
        Logger.log("VkeyInfoProcess.java", 522, 40, "MediaPlayerMgr",
                "[getvbkey] getQueryParams = " + params.toString());

        MainThreadUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Header headers[] = null;
                    if (requestParams == null
                            || TextUtils.isEmpty(requestParams.getCookie())) {
                        Logger.log("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr",
                                "cookie is empty");
                        headers = new BasicHeader[] {
                                new BasicHeader("User-Agent", "qqlive") };
                    } else {
                        Logger.log("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr",
                                "cookie is not empty");
                        headers = new BasicHeader[] {
                                new BasicHeader("Cookie", requestParams.getCookie()),
                                new BasicHeader("User-Agent", "qqlive") };
                    }

                    // The reply goes to the same httpCallback, which updates the counts again and
                    // either asks for another batch or reports.
                    NetUtils.sendRequest(TencentVideo.getApplicationContext(), url,
                            headers, params, null, httpCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 生成分片播放信息的xml
     */
    private void buildClipXml() {
        // If vkeyResult were null the XML would be only the declaration, and nothing would be
        // stored.
        String vodXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        if (null != vkeyResult)
        {
            // One CLIPINFO is written per clip in list order, so clip positions match the 1-based
            // idx used when the keys were filled in.
            vodXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<CLIPMP4>").append("<VERSION>2</VERSION>")
                    .append("<CLIPSINFO>").toString();

            // 正片
            for (int i = 0; i < vkeyResult.getClipList().size(); i++)
            {
                vodXml += "<CLIPINFO>";
                vodXml += "<DURATION>";
                // Duration is multiplied by 1,000,000 and truncated, for example 2.5 gives
                // 2500000.
                vodXml += String.valueOf((long) (vkeyResult.getClipList().get(i).getDuration() * 1000.0 * 1000.0));
                vodXml += "</DURATION>";
                vodXml += "<CLIPSIZE>";
                vodXml += String.valueOf(vkeyResult.getClipList().get(i).getClipSize());
                vodXml += "</CLIPSIZE>";
                vodXml += "<URL>";
                vodXml += vkeyResult.getUrlPrefix();
                vodXml += vkeyResult.getClipList().get(i).getFileName();
                // The URL ends in "?", and the query values follow as separate URLPARAM elements.
                vodXml += "?";
                vodXml += "</URL>";

                vodXml += "<URLPARAM>";
                // The first URLPARAM is the configured telcom_free_code as-is, with no name=
                // prefix.
                vodXml += MediaPlayerConfig.PlayerConfig.telcom_free_code;
                vodXml += "</URLPARAM>";

                vodXml += "<URLPARAM>";
                vodXml += "vkey=" + vkeyResult.getClipList().get(i).getVkey();
                vodXml += "</URLPARAM>";
                vodXml += "<URLPARAM>";
                vodXml += "platform=" + PlayerIdentity.getPlatform();
                vodXml += "</URLPARAM>";
                vodXml += "<URLPARAM>";
                vodXml += "fmt=" + vkeyResult.getFormat();
                vodXml += "</URLPARAM>";
                vodXml += "<URLPARAM>";
                vodXml += "br=" + vkeyResult.getBitrate();
                vodXml += "</URLPARAM>";
                vodXml += "<URLPARAM>";
                vodXml += "sdtfrom=" + PlayerIdentity.getSdtfrom();
                vodXml += "</URLPARAM>";
                vodXml += "<URLPARAM>";
                vodXml += "guid=" + TencentVideo.getStaGuid();
                vodXml += "</URLPARAM>";
                vodXml += "<URLPARAM>";
                // keyid is empty unless set; the constructor sets "1" only for a pre-filled first
                // clip.
                vodXml += "keyid=" + vkeyResult.getClipList().get(i).getKeyId();
                vodXml += "</URLPARAM>";

                vodXml += "</CLIPINFO>";
            }
            vodXml += "</CLIPSINFO>";

            vodXml += "</CLIPMP4>";

        }
        // The XML is stored on the shared result before the success message is sent, so the
        // callback finds it there.
        if (null != vkeyResult)
            vkeyResult.setClipXml(vodXml);
    }
}
