/*
 * Robolectric tests of carousel urls such as carousel/turnId/cctv/<channel>/<definition>. The
 * player writes the channel's program as an m3u8 table in the cache dir, plays that file, rewrites
 * it as programs change and reports the program on air as EPG. play() sets a source; shown() waits
 * for the view, creates its surface through Host and waits for a new prepare. The last two tests
 * set two sources while holding the parse lock, so no parse task gets past it until both are set.
 */
package com.alvilin.plugincenter.player.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Host.advance;
import static testsupport.Host.idle;
import static testsupport.Host.lastPlayer;
import static testsupport.Host.waitUntil;


import com.alvilin.plugincenter.player.AbstractTVPlayer;
import com.alvilin.plugincenter.player.impls.carousel.CarouselService;
import com.alvilin.plugincenter.player.impls.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Host;
import testsupport.HostedPlayerTest;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest extends HostedPlayerTest {
    @Before
    public void useTheOwnPlayer() {
        // Each test runs with the online config turning the kit's own player on.
        AbstractTVPlayer.setOnlineParams(Collections.singletonMap("tv_player_config", "{\"use_alvilin_player\":1}"));
    }

    private String play(String url) throws Exception {
        // Taking the prepare count first lets shown wait for this source's prepare, not one from
        // an earlier play.
        int before = host.prepared;
        player.setDataSource(new JSONObject().put("url", url));
        return shown(before);
    }

    private String shown(int preparedBefore) throws Exception {
        waitUntil("the video view", () -> container.getChildCount() > 0);
        Host.surfaceCreated((VideoView) container.getChildAt(0));
        waitUntil("prepared", () -> host.prepared > preparedBefore);
        // Reads channel 1's table whatever was played; every caller here plays channel 1.
        return new String(Files.readAllBytes(table(1).toPath()), "UTF-8");
    }

    private File table(int channel) {
        return new File(context.getCacheDir(), "carousel_" + channel + ".m3u8");
    }

    @Test
    public void playsTheChannelsTsTableAtItsDefinition() throws Exception {
        String table = play("carousel/turnId/cctv/1/2");
        assertEquals(DataSource.toDataSource(table(1).getAbsolutePath()), lastPlayer().getDataSource());
        assertTrue(stub.requests().stream().anyMatch(r -> r.startsWith("/playbill?channel_id=1&")));
        // The program on air is the slot of the play bill's time counted in PROGRAM_MS steps. The
        // fresh table starts at sequence 0 with that program's 1200 s entry and its definition-2
        // segment.
        long slot = playBillTime() / PROGRAM_MS;
        assertTrue(table, table.contains("#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1200,channel 1 program " + slot
                + "\n" + stub.url("/media/1/" + slot + "_2.ts")));

        // Without a definition, the table's segments use definition 3.
        assertTrue(play("carousel/turnId/cctv/1").contains("_3.ts"));
    }

    @Test
    public void epgComesFromThePlayBillOnAir() throws Exception {
        player.setDataSource(new JSONObject().put("url", "carousel/turnId/cctv/1/3"));
        // Before the play bill arrives, getEpg gives the loading text at once.
        assertEquals("节目信息加载中...", player.getEpg().getString("current_program"));

        play("carousel/turnId/cctv/1/3");
        long now = System.currentTimeMillis();
        JSONObject epg = player.getEpg();
        assertEquals("channel 1 program " + now / PROGRAM_MS, epg.getString("current_program"));
        assertEquals("channel 1 program " + (now / PROGRAM_MS + 1), epg.getString("next_program"));
        // Progress is the percent of the program that has passed, e.g. a quarter of PROGRAM_MS
        // gives 25; one point of slack covers rounding and the time between the player's reading
        // and this one.
        long progress = (now % PROGRAM_MS) * 100 / PROGRAM_MS;
        assertTrue(Math.abs(epg.getInt("progress") - progress) <= 1);

        player.setDataSource(new JSONObject().put("url", "http://127.0.0.1:8080/live.ts"));
        idle();
        // Once a plain stream is set, there is no EPG at all.
        assertNull(player.getEpg());
    }

    @Test
    public void tableFollowsTheProgramOnAirUntilStopped() throws Exception {
        play("carousel/turnId/cctv/1/3");
        long fetched = playBillTime();
        long nextSlot = fetched / PROGRAM_MS + 1;
        advance(PROGRAM_MS - fetched % PROGRAM_MS + 2000); // past the end of the program on air
        String table = new String(Files.readAllBytes(table(1).toPath()), "UTF-8");
        // The rewritten table's sequence goes up by one and starts with the next program.
        assertTrue(table, table.contains("#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:1200,channel 1 program " + nextSlot));
        assertEquals("channel 1 program " + nextSlot, host.last(CarouselService.EVENT_PROGRAM_CHANGED)
                .getString("current_program"));

        player.stop();
        advance(2 * PROGRAM_MS); // past the end of the next program, when the table would change again
        // After stop, the table stays as it was, and only the one program change was reported.
        assertEquals(table, new String(Files.readAllBytes(table(1).toPath()), "UTF-8"));
        assertEquals(1, host.count(CarouselService.EVENT_PROGRAM_CHANGED));

        CarouselService service = CarouselService.getInstance(context);
        player.release();
        CarouselService next = CarouselService.getInstance(context);
        next.release();
        // Releasing the player let the service go, so getInstance builds a new one, which the test
        // releases itself.
        assertNotSame(service, next);
    }

    @Test
    public void unknownChannelFailsToParse() throws Exception {
        player.setDataSource(new JSONObject().put("url", "carousel/turnId/cctv/7/3"));
        waitUntil("an error", () -> !host.errors.isEmpty());
        // Channel 7 gives a single error, -6001, and nothing else.
        assertEquals(Collections.singletonList(-6001), host.errors);
    }

    @Test
    public void onlyTheNewestSourcePlays() throws Exception {
        // The parse lock keeps channel 2's task from playing before channel 1 is asked for.
        synchronized (ReflectionHelpers.<Object>getField(player, "mParseLock")) {
            player.setDataSource(new JSONObject().put("url", "carousel/turnId/cctv/2/3"));
            player.setDataSource(new JSONObject().put("url", "carousel/turnId/cctv/1/3"));
        }
        // shown(0) accepts any prepare, since none has happened in this test yet.
        shown(0);
        idle();
        // Only one device player was made, so channel 2's task never started playback.
        assertEquals(1, Host.players.size());
        assertEquals(DataSource.toDataSource(table(1).getAbsolutePath()), lastPlayer().getDataSource());
    }

    @Test
    public void aStreamSetWhileTheChannelParsesWins() throws Exception {
        synchronized (ReflectionHelpers.<Object>getField(player, "mParseLock")) {
            player.setDataSource(new JSONObject().put("url", "carousel/turnId/cctv/1/3"));
            player.setDataSource(new JSONObject().put("url", "http://127.0.0.1:8080/live.ts"));
        }
        // Shutting the parse pool down and waiting for it makes sure the carousel task has ended
        // before the players are counted.
        ExecutorService parsePool = ReflectionHelpers.getField(player, "mParsePool");
        parsePool.shutdown();
        assertTrue("the parse task ended", parsePool.awaitTermination(5, TimeUnit.SECONDS));
        waitUntil("a player", () -> !Host.players.isEmpty());
        idle();
        assertEquals(1, Host.players.size());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8080/live.ts"), lastPlayer().getDataSource());
    }
}
