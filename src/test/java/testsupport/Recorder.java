package testsupport;

import android.media.MediaPlayer;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.plugincenter.player.AbstractTVPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The host's listeners: records what the player reports, from whichever thread.
 */
public class Recorder implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, AbstractTVPlayer.OnEventListener, OnStateChangeCallback {
    public final List<Integer> errors = new CopyOnWriteArrayList<Integer>();
    public final List<Integer> events = new CopyOnWriteArrayList<Integer>();
    public final List<JSONObject> extras = new CopyOnWriteArrayList<JSONObject>();
    public final List<String> stats = new CopyOnWriteArrayList<String>();
    public final List<Integer> buffering = new CopyOnWriteArrayList<Integer>();
    public volatile int prepared;

    public void attach(AbstractTVPlayer player) {
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnEventListener(this);
        player.setOnStateChangeCallback(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared++;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errors.add(what);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        buffering.add(percent);
    }

    @Override
    public void onEvent(int event, JSONObject extra) {
        extras.add(extra == null ? new JSONObject() : extra);
        events.add(event);
    }

    @Override
    public void onStateChange(HashMap<String, Object> event) {
        stats.add((String) event.get("event_type"));
    }

    public long count(int event) {
        return events.stream().filter(e -> e == event).count();
    }

    /** The extra of the last event of that kind. */
    public JSONObject last(int event) {
        List<Integer> all = events;
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) == event) {
                return extras.get(i);
            }
        }
        return null;
    }
}
