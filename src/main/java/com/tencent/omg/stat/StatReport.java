/*
 * Holds one event with its creation time and properties, and serializes it as event, time and
 * properties JSON for sending.
 */
package com.tencent.omg.stat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One statistics report: an event, when it happened and its properties.
 */
public class StatReport {
    private final String event;
    private final long timestamp;
    private final JSONObject properties;

    public StatReport(String event, JSONObject properties) {
        this.event = event;
        // Wall-clock time at construction, not when the report is sent.
        this.timestamp = System.currentTimeMillis();
        // A null becomes an empty object, so toJson always writes properties.
        this.properties = properties == null ? new JSONObject() : properties;
    }

    String toJson() throws JSONException {
        return new JSONObject().put("event", event).put("time", timestamp)
                .put("properties", properties).toString();
    }
}
