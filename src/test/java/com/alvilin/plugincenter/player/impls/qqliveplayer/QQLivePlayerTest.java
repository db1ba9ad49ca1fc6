/*
 * Tests that the hosted player plays carousel and live URLs through a QQ surface view and switches
 * cleanly back to its own view. Each play sets a JSON data source with a "url", waits for a
 * SurfaceVideoView to become the container's first child, fires its surface creation, and then
 * waits for a new prepare or an error on the host. The checks read the data source handed to the
 * last shadow media player, its start position, the EPG and the host's events. The player,
 * container, host, stub and program length come from HostedPlayerTest.
 */
package com.alvilin.plugincenter.player.impls.qqliveplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testsupport.Host.idle;
import static testsupport.Host.lastPlayer;
import static testsupport.Host.waitUntil;

import android.view.SurfaceView;
import android.view.View;

import com.alvilin.plugincenter.player.AbstractTVPlayer;
import com.alvilin.plugincenter.player.impls.carousel.CarouselService;
import com.alvilin.plugincenter.player.impls.widget.VideoView;
import com.tencent.qqlive.mediaplayer.surface.SurfaceVideoView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import testsupport.Host;
import testsupport.HostedPlayerTest;

@RunWith(RobolectricTestRunner.class)
public class QQLivePlayerTest extends HostedPlayerTest {
    /** Plays url through QQLivePlayer, whose hardware surface the device then creates. */
    private void play(String url) throws Exception {
        // The count before the call lets the wait see a prepare from this play rather than one
        // left over from an earlier play in the same test.
        int before = host.prepared;
        player.setDataSource(new JSONObject().put("url", url));
        // The view may not be attached right after setDataSource, so the test polls for it before
        // casting.
        waitUntil("the QQ view", () -> container.getChildAt(0) instanceof SurfaceVideoView);
        SurfaceVideoView view = (SurfaceVideoView) container.getChildAt(0);
        Host.surfaceCreated((SurfaceView) view.getCurrentDisplayView());
        // An error also ends the wait, so a sid that fails, as in unknownSidIsAnError, does not
        // run into the timeout.
        waitUntil("prepared", () -> host.prepared > before || !host.errors.isEmpty());
    }

    @Test
    public void playsTheLiveStreamOfASidInTheDisplayModeSetBefore() throws Exception {
        // The display mode is set before any source, and the measurement below expects a 4:3 fit.
        player.setDisplayMode(2);
        player.setDataSource(new JSONObject().put("url", "carousel/turnId/cctv/1/3/news_sid"));
        // For this sid, prepare is awaited before the surface exists, so preparing does not depend
        // on the surface.
        waitUntil("prepared before the surface", () -> host.prepared > 0);
        SurfaceView shown = (SurfaceView) ((SurfaceVideoView) container.getChildAt(0)).getCurrentDisplayView();
        Host.surfaceCreated(shown);
        // Fitting 4:3 into an exact 1280x720 box keeps the height: 720 * 4 / 3 = 960, giving
        // 960x720.
        container.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        assertEquals("4:3", "960x720", shown.getMeasuredWidth() + "x" + shown.getMeasuredHeight());
        // The URL ending ".../3/news_sid" is expected to map to the stub path
        // /live/news_sid_3.m3u8.
        assertEquals(DataSource.toDataSource(stub.url("/live/news_sid_3.m3u8")), lastPlayer().getDataSource());
        assertNull(player.getEpg());
        player.start();
        idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void unknownSidIsAnError() throws Exception {
        play("carousel/turnId/cctv/1/3/unknown_sid");
        // The unknown sid yields exactly one host error, -2001, and no other error.
        assertEquals(Collections.singletonList(-2001), host.errors);
    }

    @Test
    public void playsTheCarouselProgramOnAirThenTheNext() throws Exception {
        play("carousel/turnId/cctv/1/2");
        // The slot is the index of the program on air and the offset is the milliseconds into it.
        // For example, fetched = 2.5 * PROGRAM_MS gives slot 2 and offset 0.5 * PROGRAM_MS.
        long fetched = playBillTime();
        long slot = fetched / PROGRAM_MS;
        long offset = fetched % PROGRAM_MS;
        // Channel 1 and the trailing 2 of the URL become the segment name slot_2 under /media/1/.
        assertEquals(DataSource.toDataSource(stub.url("/media/1/" + slot + "_2.ts")), lastPlayer().getDataSource());
        // Playback starts at the offset into the current program, allowing up to 2 s of drift.
        assertTrue(Math.abs(lastPlayer().getCurrentPositionRaw() - offset) < 2000);
        assertEquals("channel 1 program " + System.currentTimeMillis() / PROGRAM_MS,
                player.getEpg().getString("current_program"));
        player.start();

        // Completing the current segment should load the next slot's segment and report the
        // program change.
        lastPlayer().invokeCompletionListener();
        idle();
        assertEquals(DataSource.toDataSource(stub.url("/media/1/" + (slot + 1) + "_2.ts")), lastPlayer().getDataSource());
        assertEquals("channel 1 program " + (slot + 1),
                host.last(CarouselService.EVENT_PROGRAM_CHANGED).getString("current_program"));
        assertTrue(player.isPlaying());
    }

    @Test
    public void onlyTheActivePlayersViewStays() throws Exception {
        // This online config makes a plain URL play through the player's own VideoView instead of
        // the QQ view.
        AbstractTVPlayer.setOnlineParams(Collections.singletonMap("tv_player_config", "{\"use_alvilin_player\":1}"));
        player.setDataSource(new JSONObject().put("url", "http://127.0.0.1:8080/live.ts"));
        idle();
        VideoView videoView = (VideoView) container.getChildAt(0);
        Host.surfaceCreated(videoView);
        waitUntil("prepared", () -> host.prepared > 0);
        // The handle is kept to check later that switching to QQ ends this player.
        ShadowMediaPlayer ownPlayer = lastPlayer();

        play("carousel/turnId/cctv/1/3/qq_live_sid");
        // The QQ view replaces the own view rather than being added beside it.
        assertEquals(1, container.getChildCount());
        assertSame(player.getVideoView(), container.getChildAt(0));
        waitUntil("the own player stopped", () -> ownPlayer.getState() == ShadowMediaPlayer.State.END);

        ShadowMediaPlayer qqPlayer = lastPlayer();
        // Switching back reattaches the same VideoView instance and ends the QQ player.
        player.setDataSource(new JSONObject().put("url", "http://127.0.0.1:8080/live.ts"));
        idle();
        assertEquals(1, container.getChildCount());
        assertSame(videoView, container.getChildAt(0));
        assertEquals(ShadowMediaPlayer.State.END, qqPlayer.getState());
    }
}
