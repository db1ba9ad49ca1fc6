/*
 * Runnable that, when run, calls ReportManager.dispatch with the manager and report captured at
 * construction.
 */
package com.tencent.omg.stat;

class DispatchTask implements Runnable {
    final ReportManager owner;
    final StatReport report;

    DispatchTask(ReportManager manager, StatReport report) {
        this.owner = manager;
        this.report = report;
    }

    @Override
    public void run() {
        ReportManager.dispatch(this.owner, this.report);
    }
}
