/*
 * Robolectric tests of the player on plain stream urls: which url it plays, buffering reports,
 * stopping, errors for sources it cannot take, view size per display mode, the stall watchdog, the
 * prepare timeout and how the wrapped media player treats ad urls. play() sets a source, idles,
 * creates the first child view's surface through Host and waits for a prepare. The time-based
 * checks are stepped forward with Host's advance.
 */
package com.alvilin.plugincenter.player.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.advance;
import static testsupport.Host.idle;
import static testsupport.Host.lastPlayer;
import static testsupport.Host.waitUntil;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;

import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.player.AbstractTVPlayer;
import com.alvilin.plugincenter.player.impls.widget.VideoView;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Host;
import testsupport.HostedPlayerTest;

@RunWith(RobolectricTestRunner.class)
public class SuperTVPlayerTest extends HostedPlayerTest {
    private static final String STREAM = "http://127.0.0.1:8080/live.ts";

    private VideoView play(JSONObject source) {
        player.setDataSource(source);
        idle();
        VideoView view = (VideoView) container.getChildAt(0);
        Host.surfaceCreated(view);
        waitUntil("prepared", () -> host.prepared > 0);
        return view;
    }

    @Test
    public void playsTheStreamUrlAndStops() throws Exception {
        // With both url and playUrl given, playUrl is what the device player gets.
        play(new JSONObject().put("url", "http://127.0.0.1:8080/other.ts").put("playUrl", STREAM));
        assertEquals(DataSource.toDataSource(STREAM), lastPlayer().getDataSource());
        assertTrue(host.events.contains(2));
        MediaPlayer device = Host.players.get(Host.players.size() - 1);
        // Calls the buffering listener the player set on the device player; the host hears the
        // percent once.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(device, "mOnBufferingUpdateListener")
                .onBufferingUpdate(device, 42);
        assertEquals(Collections.singletonList(42), host.buffering);

        player.start();
        waitUntil("playing", player::isPlaying);
        player.stop();
        waitUntil("stopped", () -> !player.isPlaying());
        // Stopping releases the device player, which leaves its shadow in END.
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
    }

    @Test
    public void reportsSourcesItCannotPlay() throws Exception {
        player.setDataSource(new JSONObject());
        player.setVideoViewContainer(null);
        player.setDataSource(new JSONObject().put("url", STREAM));
        idle();
        // An empty source gives -2002, and a source with no view container gives -2004, in that
        // order.
        assertEquals(Arrays.asList(-2002, -2004), host.errors);
    }

    @Test
    public void laysTheViewOutByDisplayMode() throws Exception {
        player.setSurfaceSize(1920, 1080);
        VideoView view = play(new JSONObject().put("url", STREAM));
        // Modes 0 and 3 fill the 1920x1080 surface; modes 1 and 2 keep its height and take a 4:3
        // width, 1080 * 4 / 3 = 1440.
        int[][] expected = {{1920, 1080}, {1440, 1080}, {1440, 1080}, {1920, 1080}};
        for (int mode = 0; mode < 4; mode++) {
            player.setDisplayMode(mode);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            assertEquals("mode " + mode, expected[mode][0] + "x" + expected[mode][1], lp.width + "x" + lp.height);
            // Event 7 reports the same size, as w and h.
            JSONObject size = host.last(7);
            assertEquals(expected[mode][0] + "x" + expected[mode][1], size.getInt("w") + "x" + size.getInt("h"));
        }
    }

    @Test
    public void watchdogFollowsOnlineBlockCounts() throws Exception {
        AbstractTVPlayer.setOnlineParams(Collections.singletonMap("player_timeout_config",
                "{\"livetv_min_block_count\":1,\"livetv_block_count\":3,\"show_buffering_threshold\":2}"));
        play(new JSONObject().put("url", STREAM));
        player.start();
        advance(1000); // first check takes the start position
        advance(1000); // the position moved: playing
        Host.players.get(Host.players.size() - 1).pause();

        // After the pause there is one check a second: the first stalled check records
        // stuck_start, the third brings event 1, and the fourth brings event 6 and the pause stat.
        advance(1000);
        assertTrue(host.stats.contains("stuck_start"));
        advance(1000);
        assertFalse(host.events.contains(1));
        advance(1000);
        assertTrue(host.events.contains(1));
        assertFalse(host.events.contains(6));
        advance(1000);
        assertTrue(host.events.contains(6));
        assertTrue(host.stats.contains("pause"));
        // Event 3 counts watchdog checks, and the count must not grow once event 6 has come.
        long checks = host.count(3);
        advance(3000);
        assertEquals("no checks after reconnecting", checks, host.count(3));

        Host.players.get(Host.players.size() - 1).start(); // the stream goes on by itself
        advance(15_000); // past the prepare timeout that the reconnect armed
        assertTrue("no timeout while playing", host.errors.isEmpty());
    }

    @Test
    public void streamThatNeverPreparesTimesOutAtTheOnlineTimeout() throws Exception {
        AbstractTVPlayer.setOnlineParams(Collections.singletonMap("player_timeout_config",
                "{\"livetv_prepare_timeout\":6000}"));
        Host.prepareStreams(60_000, 640, 480);
        // the video thread is still busy when the new view is given its first URI
        CountDownLatch busy = new CountDownLatch(1);
        // VideoView's static video thread is held by a task waiting on the latch, for at most 5 s.
        HandlerThread videoThread = ReflectionHelpers.getStaticField(VideoView.class, "mVideoSThread");
        new Handler(videoThread.getLooper()).post(() -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        player.setDataSource(new JSONObject().put("url", STREAM));
        // Only the main looper runs here, so the view receives its uri while the video thread is
        // still held.
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        idle();
        // The 6000 ms timeout is checked from both sides: at 5.5 s there is no error, and at 6.5 s
        // there is exactly one, -2003.
        advance(5_500);
        assertTrue(host.errors.isEmpty());
        advance(1_000);
        assertEquals(Collections.singletonList(-2003), host.errors);
    }

    @Test
    public void proxyHidesAdsFromTheWrappedPlayer() throws Exception {
        // getMediaPlayer wraps the media player made by AbsMediaPlayer.getMediaPlayer(1, false).
        AbsMediaPlayer ad = player.getMediaPlayer(AbsMediaPlayer.getMediaPlayer(1, false));
        ad.setOnErrorListener((mp, what, extra) -> host.errors.add(what));
        ad.setDataSource("http://ads.example.com/ad.mp4", 0);
        // The ad url never reaches the device player, whose source stays null, and exactly one
        // error reaches the listener.
        assertNull(lastPlayer().getDataSource());
        assertEquals(1, host.errors.size());
        AbsMediaPlayer local = player.getMediaPlayer(AbsMediaPlayer.getMediaPlayer(1, false));
        local.setDataSource(STREAM, 0);
        // A url on the local address goes through while no program is set.
        assertEquals(DataSource.toDataSource(STREAM), lastPlayer().getDataSource());

        player.setDataSource(new JSONObject().put("url", STREAM)); // a live program
        AbsMediaPlayer live = player.getMediaPlayer(AbsMediaPlayer.getMediaPlayer(1, false));
        live.setDataSource("http://cdn.example.com/live.ts", 0);
        // Once a live program is set, a url on another host goes through too.
        assertEquals(DataSource.toDataSource("http://cdn.example.com/live.ts"), lastPlayer().getDataSource());
    }
}
