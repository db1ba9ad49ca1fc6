/*
 * Builds a PlayBill for a channel from the JSON answer of a server whose URL is held in a static
 * field, so setServerUrl has to run before getPlayBillByChannelId. The fetch sends the channel id
 * and the player clock's current time, captures the text answer through a handler, then turns each
 * entry of its programs array into a PlayBill.Program. A failed request, a missing field or a
 * parse error gives null rather than a partial bill.
 */
package com.alvilin.plugincenter.player.impls.carousel.factory;

import android.content.Context;
import android.util.Log;

import com.alvilin.plugincenter.player.AbstractTVPlayer;
import com.alvilin.plugincenter.player.impls.carousel.entity.PlayBill;
import com.tencent.qqlive.mediaplayer.http.RequestParams;
import com.tencent.qqlive.mediaplayer.http.TextResponseHandler;
import com.tencent.qqlive.mediaplayer.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches carousel play bills from the play-bill server, whose address the host sets.
 */
public class PlayBillFactory {
    private static final String TAG = "PlayBillFactory";

    /**
     * Volatile so that a URL set on one thread is seen by whichever thread fetches; null until
     * setServerUrl runs.
     */
    private static volatile String sServerUrl;

    public static void setServerUrl(String url) {
        sServerUrl = url;
    }

    /**
     * Blocks while it asks the server for the channel's schedule from now on. Null for a channel
     * the server does not know, or when the fetch fails.
     */
    public static PlayBill getPlayBillByChannelId(Context context, String channelId) {
        RequestParams params = new RequestParams(null);
        params.put("channel_id", channelId);
        // Taken from the same AbstractTVPlayer clock that QQLivePlayer uses to find the program on
        // air.
        params.put("time", String.valueOf(AbstractTVPlayer.getCurrentTimeMillis()));
        // A one-slot array because the anonymous handler can only capture final locals; it is read
        // right after sendRequest returns, so only an answer the handler delivered before then
        // counts.
        final String[] answer = new String[1];
        NetUtils.sendRequest(context, sServerUrl, null, params, null, new TextResponseHandler("UTF-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                answer[0] = responseString;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                // The slot stays null, so the method returns null after this.
                Log.w(TAG, "no play bill for channel " + channelId + ": " + statusCode + " " + throwable);
            }
        });
        // Also null when onSuccess got no body, since TextResponseHandler passes a null body on as
        // null.
        if (answer[0] == null) {
            return null;
        }
        try {
            // Expects {"programs":[{"title","start","end","urls":{...}}]}; any missing key throws
            // and is caught below.
            JSONArray items = new JSONObject(answer[0]).getJSONArray("programs");
            List<PlayBill.Program> programs = new ArrayList<PlayBill.Program>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                programs.add(new PlayBill.Program(item.getString("title"), item.getLong("start"),
                        item.getLong("end"), item.getJSONObject("urls")));
            }
            // Programs keep the server's order; an empty array gives a bill with no programs, not
            // null.
            return new PlayBill(channelId, programs);
        } catch (Exception e) {
            Log.w(TAG, "bad play bill for channel " + channelId, e);
            return null;
        }
    }
}
