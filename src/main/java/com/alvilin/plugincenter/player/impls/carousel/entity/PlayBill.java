package com.alvilin.plugincenter.player.impls.carousel.entity;

import java.util.List;

import org.json.JSONObject;

/**
 * A carousel channel's schedule: its programs in the order they air.
 */
public class PlayBill {

    public static class Program {
        private final String title;
        private final long start;
        private final long end;
        private final JSONObject urls;

        /**
         * start and end are in ms since the epoch; urls maps each definition ("1", "2", ...) to the
         * program's play URL at it.
         */
        public Program(String title, long start, long end, JSONObject urls) {
            this.title = title;
            this.start = start;
            this.end = end;
            this.urls = urls;
        }

        public String getTitle() {
            return title;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        /**
         * Null when the program has no URL at that definition.
         */
        public String getPlayUrl(int definition) {
            String url = urls.optString(String.valueOf(definition));
            return url.isEmpty() ? null : url;
        }
    }

    private final String channelId;
    private final List<Program> programs;

    public PlayBill(String channelId, List<Program> programs) {
        this.channelId = channelId;
        this.programs = programs;
    }

    public String getChannelId() {
        return channelId;
    }

    public List<Program> getPrograms() {
        return programs;
    }

    /**
     * The index of the program on air at time, or -1 when none is.
     */
    public int indexAt(long time) {
        for (int i = 0; i < programs.size(); i++) {
            if (programs.get(i).getStart() <= time && time < programs.get(i).getEnd()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * What is on air at time: current_program, progress (percent of it played) and next_program
     * ("" after the last). Null when nothing is on air.
     */
    public JSONObject getEpg(long time) {
        int index = indexAt(time);
        if (index < 0) {
            return null;
        }
        Program current = programs.get(index);
        JSONObject epg = new JSONObject();
        try {
            epg.put("current_program", current.getTitle());
            epg.put("progress", (int) ((time - current.getStart()) * 100 / (current.getEnd() - current.getStart())));
            epg.put("next_program", index + 1 < programs.size() ? programs.get(index + 1).getTitle() : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return epg;
    }
}
