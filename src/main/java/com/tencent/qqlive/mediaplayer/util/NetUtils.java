/*
 * Sends one HTTP request through HttpURLConnection and reports it to a ResponseHandler. The query
 * is appended to the url, the given headers are copied and a UTF-8 body is written when there is
 * one; then status, headers and body are read and passed on as success or failure. Any exception
 * along the way becomes a failure with status 0 and no headers or body, and the connection is
 * disconnected once it has been opened. decodeResponse stands apart and trims wrapped JSON text.
 */
package com.tencent.qqlive.mediaplayer.util;

import android.content.Context;

import com.tencent.qqlive.mediaplayer.http.RequestParams;
import com.tencent.qqlive.mediaplayer.http.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * The kit's HTTP requests, made on the calling thread.
 */
public class NetUtils {
    /**
     * Milliseconds, used both for connecting and for each read.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Sends url with params as its query, as a GET, or as a POST of postBody when that is given,
     * and answers through handler on this thread.
     */
    public static void sendRequest(Context context, String url, Header[] headers,
            RequestParams params, String postBody, ResponseHandler handler) {
        HttpURLConnection conn = null;
        try {
            String query = params == null ? "" : params.toString();
            URL target = new URL(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
            conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Header header : headers) {
                    conn.setRequestProperty(header.getName(), header.getValue());
                }
            }
            if (postBody != null) {
                // Turning output on makes HttpURLConnection send a POST, and the body must be
                // written before getResponseCode, which sends the request.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(postBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            Header[] responseHeaders = readHeaders(conn);
            // Only 2xx is success; e.g. 404 goes to sendFailure with the error stream's body and
            // an IOException naming the status.
            if (status >= 200 && status < 300) {
                handler.sendSuccess(status, responseHeaders, readAll(conn.getInputStream()));
            } else {
                handler.sendFailure(status, responseHeaders, readAll(conn.getErrorStream()),
                        new IOException("HTTP status " + status));
            }
        } catch (Exception e) {
            handler.sendFailure(0, null, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Takes the JSON object out of its wrapper, e.g. "name={...};" gives "{...}". Text without an
     * object is returned as it is.
     */
    public static String decodeResponse(String response) {
        int start = response.indexOf('{');
        int end = response.lastIndexOf('}');
        return start >= 0 && end > start ? response.substring(start, end + 1) : response;
    }

    private static Header[] readHeaders(HttpURLConnection conn) {
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, so it is skipped here; a
            // header with several values yields one Header per value.
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    headers.add(new BasicHeader(field.getKey(), value));
                }
            }
        }
        return headers.toArray(new Header[0]);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // getErrorStream can return null, e.g. when the server sent no body, so a failure may
        // carry a null body.
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
