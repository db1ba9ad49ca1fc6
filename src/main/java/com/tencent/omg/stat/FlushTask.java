/*
 * Runnable that calls ReportManager.flushAll with its captured manager, list and force flag, then
 * empties that same list when clearAfter is set.
 */
package com.tencent.omg.stat;

import java.util.List;

class FlushTask implements Runnable {
    final ReportManager owner;
    final List entries;
    final boolean force;
    final boolean clearAfter;

    FlushTask(ReportManager manager, List entries, boolean force, boolean clearAfter) {
        this.owner = manager;
        this.entries = entries;
        this.force = force;
        this.clearAfter = clearAfter;
    }

    @Override
    public void run() {
        ReportManager.flushAll(this.owner, this.entries, this.force);
        // Clearing follows the flush, so flushAll still receives every entry.
        if (this.clearAfter) {
            this.entries.clear();
        }
    }
}
