/*
 * Tests how reports reach a stub stat server that can be switched down. Reports made while the
 * server is down stay pending. An unforced flush leaves them alone, while a forced one sends them.
 * A partial flush sends only its limit, oldest first. Each test starts a fresh stub and a manager
 * posting to its /stat path, and closes the stub afterwards.
 */
package com.tencent.omg.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Host.waitUntil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    private StubServer stub;
    private ReportManager manager;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        manager = new ReportManager(stub.url("/stat"));
    }

    @After
    public void tearDown() {
        stub.close();
    }

    /**
     * Each report is counted as pending before the server comes back up, so later steps start from
     * a known queue.
     */
    private void reportWhileDown(String... events) {
        stub.setStatDown(true);
        for (String event : events) {
            manager.report(new StatReport(event, null));
        }
        waitUntil("pending reports", () -> manager.getPendingCount() == events.length);
        stub.setStatDown(false);
    }

    @Test
    public void reportReachesTheServerOrWaitsForAFlush() throws Exception {
        manager.report(new StatReport("play", null));
        waitUntil("the report", () -> stub.statCount("play") == 1);

        reportWhileDown("pause");
        manager.flush(false); // the server counts as down: only a forced flush tries it
        // New reports are still sent after the server is up again. By the time the marker arrives,
        // the unforced flush has had its chance and has sent nothing.
        manager.report(new StatReport("marker", null));
        waitUntil("the marker", () -> stub.statCount("marker") == 1);
        assertEquals(0, stub.statCount("pause"));

        manager.flush(true);
        waitUntil("the flush", () -> stub.statCount("pause") == 1);
        assertEquals(0, manager.getPendingCount());
    }

    @Test
    public void partialFlushSendsItsLimitOldestFirst() throws Exception {
        reportWhileDown("a", "b", "c");
        // With a, b and c pending, a limit of 2 sends a and b and leaves c.
        manager.flush(2, true);
        waitUntil("the flush", () -> manager.getPendingCount() == 1);
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(stub.statCount("a"), stub.statCount("b"), stub.statCount("c")));

        List<StatReport> handedIn = new ArrayList<StatReport>(Arrays.asList(new StatReport("d", null), new StatReport("e", null)));
        // Run on the calling thread with d and e handed in and a limit of 1: d is sent, the list
        // is emptied, and e joins c in the pending queue, giving 2.
        new PartialFlushTask(manager, handedIn, 1, true, true).run();
        assertTrue(handedIn.isEmpty());
        assertEquals(1, stub.statCount("d"));
        assertEquals("e was kept: the flush saw it before the list was emptied", 2, manager.getPendingCount());
    }
}
