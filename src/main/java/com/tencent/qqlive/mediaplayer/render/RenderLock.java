package com.tencent.qqlive.mediaplayer.render;

/**
 * One pass between two threads: block() waits until a pass is left and takes it, signal() leaves
 * one. Passes do not pile up, so signalling twice leaves a single pass.
 */
public class RenderLock {
    private boolean passLeft;

    public RenderLock(int passes) {
        passLeft = passes > 0;
    }

    /**
     * An interrupt ends the wait without taking a pass and keeps the thread's interrupt flag.
     */
    public synchronized void block() {
        while (!passLeft) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        passLeft = false;
    }

    public synchronized void signal() {
        passLeft = true;
        notifyAll();
    }
}
