package com.alvilin.datacenter.statistic;

import java.util.HashMap;

/**
 * Receives the player's statistic events. Each event holds session_type, event_type and
 * time_stamp.
 */
public interface OnStateChangeCallback {
    void onStateChange(HashMap<String, Object> event);
}
