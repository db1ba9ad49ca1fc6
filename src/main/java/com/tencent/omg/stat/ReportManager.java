package com.tencent.omg.stat;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends statistics reports to the statistics server, one POST of JSON each, on its own thread.
 * Reports that could not be sent stay pending until a flush sends them. After a send fails the
 * server counts as down: flushes then keep their reports pending unless forced.
 */
public class ReportManager {
    private static final String TAG = "ReportManager";
    private static final int TIMEOUT_MS = 5000;

    private final String serverUrl;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private List<StatReport> pending = new ArrayList<StatReport>();
    private volatile boolean serverDown;

    public ReportManager(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void report(StatReport report) {
        executor.execute(new DispatchTask(this, report));
    }

    public void flush(boolean force) {
        executor.execute(new FlushTask(this, takePending(), force, true));
    }

    /**
     * Sends at most limit pending reports, oldest first.
     */
    public void flush(int limit, boolean force) {
        executor.execute(new PartialFlushTask(this, takePending(), limit, force, true));
    }

    public synchronized int getPendingCount() {
        return pending.size();
    }

    /**
     * Hands the pending reports to a flush, which keeps again those it does not send.
     */
    private synchronized List<StatReport> takePending() {
        List<StatReport> taken = pending;
        pending = new ArrayList<StatReport>();
        return taken;
    }

    private synchronized void keep(List<StatReport> reports) {
        pending.addAll(0, reports);
    }

    static void dispatch(ReportManager manager, StatReport report) {
        if (!manager.send(report)) {
            synchronized (manager) {
                manager.pending.add(report);
            }
        }
    }

    static void flushAll(ReportManager manager, List entries, boolean force) {
        flushPartial(manager, entries, Integer.MAX_VALUE, force);
    }

    /**
     * Sends entries in order until limit are sent or one fails; the rest are kept pending, ahead
     * of any that arrived meanwhile. Unless forced, nothing is sent while the server is down.
     */
    static void flushPartial(ReportManager manager, List entries, int limit, boolean force) {
        List<StatReport> unsent = new ArrayList<StatReport>();
        boolean sending = force || !manager.serverDown;
        int sent = 0;
        for (Object entry : entries) {
            StatReport report = (StatReport) entry;
            sending = sending && sent < limit && manager.send(report);
            if (sending) {
                sent++;
            } else {
                unsent.add(report);
            }
        }
        manager.keep(unsent);
    }

    private boolean send(StatReport report) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(report.toJson().getBytes(StandardCharsets.UTF_8));
            }
            serverDown = conn.getResponseCode() != HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.w(TAG, "report not sent: " + e);
            serverDown = true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return !serverDown;
    }
}
