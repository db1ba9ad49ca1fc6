/*
 * Tests VkeyService.fetch against a shared stub server. Given a clip list and the first clip's
 * key, fetch requests the other clips' keys in batches of java_cgi_fenpian_size and reports a
 * result whose clip XML lists each URL, duration, size and key. Failed requests alternate between
 * the main and backup URLs. A time-check failure is retried after syncing with the server's time.
 * An empty vid is refused, a canceled fetch reports nothing, and a missing callback is tolerated.
 * Outcome records what the callback heard, and requestsSince turns the stub's request log into
 * "path idx" strings.
 */
package com.tencent.qqlive.mediaplayer.vkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Host.idle;
import static testsupport.Host.waitUntil;

import android.os.SystemClock;

import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.config.VkeyUrls;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class VkeyFetcherTest {
    /**
     * The stub is shared by every test, so each test counts requests from a mark instead of from
     * zero.
     */
    private static final StubServer stub = Host.stub();

    /** What the fetch told its caller. */
    static class Outcome implements VkeyCallback {
        /**
         * Callbacks arrive on another thread while the test polls, so the fields are volatile.
         * asked counts calls to isCanceled.
         */
        volatile boolean canceled;
        volatile VkeyResult success;
        volatile VkeyResult failure;
        volatile int subCode;
        volatile int calls;
        volatile int asked;

        @Override
        public boolean isCanceled() {
            asked++;
            return canceled;
        }

        @Override
        public void onSuccess(int requestId, VkeyResult result) {
            success = result;
            calls++;
        }

        @Override
        public void onFailure(int requestId, int subCode, VkeyResult result) {
            failure = result;
            this.subCode = subCode;
            calls++;
        }
    }

    @Before
    public void setUp() {
        TencentVideo.init(RuntimeEnvironment.getApplication());
        VkeyUrls.VKEY_URL = stub.url("/vkey");
        VkeyUrls.VKEY_URL_BACKUP = stub.url("/vkey_backup");
        // With a batch size of 4, nine missing keys go out as 4, 4 and 1.
        MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size = 4;
        // The server time and the uptime base start equal to the device's clock, so no time-check
        // retry is triggered.
        MediaPlayerConfig.ServerTimeState.serverTime = System.currentTimeMillis() / 1000;
        MediaPlayerConfig.ServerTimeState.elapsedTimeBase = SystemClock.elapsedRealtime();
    }

    private static VkeyResult clips(int count, String firstKey) {
        VkeyResult result = new VkeyResult();
        for (int i = 1; i <= count; i++) {
            // Clip i gets a 12.5 duration and size 1000 * i; only the first clip's key is set,
            // through setVkey.
            result.getClipList().add(new VkeyResult.Clip("demo_vid.p" + i + ".mp4", 12.5, 1000L * i));
        }
        result.setVkey(firstKey);
        result.setPlayType(2);
        result.setUrlPrefix("http://127.0.0.1/clips/");
        return result;
    }

    private static Outcome fetch(String vid, VkeyResult result) {
        Outcome outcome = new Outcome();
        VkeyService.fetch(7, new VideoSource(vid, 2, 10), outcome, result);
        return outcome;
    }

    /** The requests made since mark, as path and idx. */
    private static List<String> requestsSince(int mark) {
        // For example, "/vkey?vid=x&idx=2%7C3&t=1" becomes "/vkey 2%7C3" and then "/vkey 2|3". A
        // query with no &idx= is simply cut off.
        return stub.requests().subList(mark, stub.requests().size()).stream()
                .map(r -> r.replaceAll("\\?.*&idx=([^&]*).*", " $1").replaceAll("\\?.*", "").replace("%7C", "|"))
                .collect(Collectors.toList());
    }

    @Test
    public void fetchesKeysInBatchesOrAnswersAtOnce() {
        int mark = stub.requests().size();
        Outcome outcome = fetch("demo_vid", clips(10, "first_key"));
        waitUntil("the keys", () -> outcome.calls > 0);
        // Clip 1 already has its key, so idx 2 to 10 are fetched as 2-5, 6-9 and 10.
        assertEquals("[/vkey 2|3|4|5, /vkey 6|7|8|9, /vkey 10]", requestsSince(mark).toString());
        String xml = outcome.success.getClipXml();
        assertTrue(xml, xml.contains("<URL>http://127.0.0.1/clips/demo_vid.p1.mp4?</URL>"));
        // Clip 10 shows a duration of 12.5 times 1,000,000 and a size of 1000 * 10.
        assertTrue(xml, xml.contains("<DURATION>12500000</DURATION><CLIPSIZE>10000</CLIPSIZE>"));
        assertTrue(xml, xml.contains("vkey=first_key"));
        for (int idx = 2; idx <= 10; idx++) {
            assertTrue(xml, xml.contains("vkey=" + StubServer.clipKey("demo_vid", String.valueOf(idx))));
        }

        mark = stub.requests().size();
        // A single clip whose key is already known is answered without any request.
        Outcome single = fetch("one_clip_vid", clips(1, "only_key"));
        waitUntil("the key", () -> single.calls > 0);
        assertTrue(single.success.getClipXml().contains("vkey=only_key"));
        assertTrue(requestsSince(mark).isEmpty());
    }

    @Test
    public void switchesHostsThreeTimesThenFails() {
        VkeyUrls.VKEY_URL = stub.url("/down");
        VkeyUrls.VKEY_URL_BACKUP = stub.url("/down_backup");
        int mark = stub.requests().size();
        Outcome outcome = fetch("demo_vid", clips(3, null));
        waitUntil("the failure", () -> outcome.calls > 0);
        // Three clips with no known key are requested together, and each failure switches host:
        // main, backup, main, backup, which is four tries and then the failure.
        assertEquals("[/down 1|2|3, /down_backup 1|2|3, /down 1|2|3, /down_backup 1|2|3]",
                requestsSince(mark).toString());
        assertEquals(10001, outcome.subCode);
    }

    @Test
    public void timeCheckFailureRetriesWithTheServersTime() {
        // the device clock is two hours behind, and was set an hour of uptime ago
        MediaPlayerConfig.ServerTimeState.serverTime = System.currentTimeMillis() / 1000 - 7200;
        MediaPlayerConfig.ServerTimeState.elapsedTimeBase = SystemClock.elapsedRealtime() - 3_600_000;
        MediaPlayerConfig.ServerTimeState.rand = "";
        int mark = stub.requests().size();
        Outcome outcome = fetch("demo_vid", clips(2, null));
        waitUntil("the keys", () -> outcome.calls > 0);
        // The single batch of two clips takes two requests: the one that fails the time check and
        // its retry. The retry leaves a rand value set.
        assertEquals(2, requestsSince(mark).size());
        assertFalse(MediaPlayerConfig.ServerTimeState.rand.isEmpty());
        assertTrue(outcome.success.getClipXml().contains("vkey=" + StubServer.clipKey("demo_vid", "2")));
    }

    @Test
    public void errorsCancelsAndInvalidRequests() throws Exception {
        Outcome unknown = fetch("no_such_vid", clips(2, null));
        waitUntil("the error", () -> unknown.calls > 0);
        // An unknown vid fails with sub code 10006, carrying the server's 404 and its message.
        assertEquals(10006, unknown.subCode);
        assertEquals(404, unknown.failure.getErrorCode());
        assertEquals("vid not found: no_such_vid", unknown.failure.getErrorMsg());

        int mark = stub.requests().size();
        Outcome canceled = fetch("demo_vid", clips(2, null));
        // The flag is set right after fetch starts. The test then waits until the fetch has
        // checked it and lets pending work run, and no callback follows.
        canceled.canceled = true;
        waitUntil("the answer", () -> canceled.asked > 0);
        idle();
        assertEquals(0, canceled.calls);

        Outcome empty = fetch("", clips(2, null));
        waitUntil("the refusal", () -> empty.calls > 0);
        // An empty vid is refused locally with 30004 and -10007, and no success is reported.
        assertEquals(30004, empty.subCode);
        assertEquals(-10007, empty.failure.getErrorCode());
        assertNull(empty.success);
        VkeyService.fetch(7, new VideoSource("demo_vid", 2, 10), null, clips(2, null));
        idle(); // the refusal has no one to tell
        // Across the canceled, empty and callback-less fetches, only one request reached the stub.
        assertEquals(mark + 1, stub.requests().size());
    }
}
