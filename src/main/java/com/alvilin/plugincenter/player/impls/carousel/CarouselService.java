package com.alvilin.plugincenter.player.impls.carousel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvilin.plugincenter.player.AbstractTVPlayer;
import com.alvilin.plugincenter.player.impls.carousel.entity.PlayBill;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * Plays carousel channels through a TS table: an HLS playlist, in the app's cache, of the
 * channel's programs from the one on air. While a table is made, it is rewritten each time the
 * program on air ends, and the event listener hears event 8 with the new program's EPG.
 */
public class CarouselService {
    public static final int EVENT_PROGRAM_CHANGED = 8;
    private static final String TAG = "CarouselService";

    private static CarouselService sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile AbstractTVPlayer.OnEventListener mEventListener;
    private PlayBill mPlayBill;
    private int mDefinition;
    private int mIndex;
    private File mTable;

    private final Runnable mNextProgram = new Runnable() {
        @Override
        public void run() {
            JSONObject epg = null;
            synchronized (CarouselService.this) {
                List<PlayBill.Program> programs = mPlayBill.getPrograms();
                if (mIndex + 1 < programs.size() && writeTable(mIndex + 1)) {
                    epg = mPlayBill.getEpg(Math.max(AbstractTVPlayer.getCurrentTimeMillis(),
                            programs.get(mIndex).getStart()));
                }
            }
            AbstractTVPlayer.OnEventListener listener = mEventListener;
            if (epg != null && listener != null) {
                listener.onEvent(EVENT_PROGRAM_CHANGED, epg);
            }
        }
    };

    private CarouselService(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CarouselService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CarouselService(context);
        }
        return sInstance;
    }

    public void setOnEventListener(AbstractTVPlayer.OnEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Starts the channel's TS table at definition and returns the path the player reads it from.
     * Null when nothing is on air or no program has a URL at that definition.
     */
    public synchronized String getPlayUrl(PlayBill playBill, int definition) {
        stopCreateTsTable();
        int index = playBill.indexAt(AbstractTVPlayer.getCurrentTimeMillis());
        if (index < 0) {
            return null;
        }
        mPlayBill = playBill;
        mDefinition = definition;
        mTable = new File(mContext.getCacheDir(), "carousel_" + playBill.getChannelId() + ".m3u8");
        return writeTable(index) ? mTable.getAbsolutePath() : null;
    }

    /**
     * The EPG of the play bill on air, or null when there is none.
     */
    public synchronized JSONObject getProgramEpg() {
        return mPlayBill == null ? null : mPlayBill.getEpg(AbstractTVPlayer.getCurrentTimeMillis());
    }

    public void stopCreateTsTable() {
        mHandler.removeCallbacks(mNextProgram);
    }

    /**
     * Stops the table; the next getInstance makes a new service.
     */
    public void release() {
        stopCreateTsTable();
        mEventListener = null;
        synchronized (CarouselService.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /**
     * Writes the programs from index on and schedules the next rewrite for the end of the first.
     */
    private boolean writeTable(int index) {
        List<PlayBill.Program> programs = mPlayBill.getPrograms();
        StringBuilder entries = new StringBuilder();
        long longest = 0;
        for (PlayBill.Program program : programs.subList(index, programs.size())) {
            String url = program.getPlayUrl(mDefinition);
            if (url != null) {
                long seconds = (program.getEnd() - program.getStart()) / 1000;
                longest = Math.max(longest, seconds);
                entries.append("#EXTINF:").append(seconds).append(',').append(program.getTitle())
                        .append('\n').append(url).append('\n');
            }
        }
        if (entries.length() == 0) {
            return false;
        }
        String table = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + longest
                + "\n#EXT-X-MEDIA-SEQUENCE:" + index + "\n" + entries;
        try (FileOutputStream out = new FileOutputStream(mTable)) {
            out.write(table.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "TS table not written: " + mTable, e);
            return false;
        }
        mIndex = index;
        long delay = programs.get(index).getEnd() - AbstractTVPlayer.getCurrentTimeMillis();
        mHandler.postDelayed(mNextProgram, Math.max(0, delay));
        return true;
    }
}
