/*
 * Runnable that calls ReportManager.flushPartial with its captured manager, list, limit and force
 * flag, then empties the list when clearAfter is set.
 */
package com.tencent.omg.stat;

import java.util.List;

class PartialFlushTask implements Runnable {
    final ReportManager owner;
    final List entries;
    final int limit;
    final boolean force;
    final boolean clearAfter;

    PartialFlushTask(ReportManager manager, List entries, int limit, boolean force, boolean clearAfter) {
        this.owner = manager;
        this.entries = entries;
        this.limit = limit;
        this.force = force;
        this.clearAfter = clearAfter;
    }

    @Override
    public void run() {
        ReportManager.flushPartial(this.owner, this.entries, this.limit, this.force);
        // clear() empties the entire list, whatever limit was passed to flushPartial.
        if (this.clearAfter) {
            this.entries.clear();
        }
    }
}
