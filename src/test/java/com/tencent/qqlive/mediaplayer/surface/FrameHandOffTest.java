/*
 * Tests RenderLock as a pass that signals do not stack beyond one, and tests GLRenderManager's
 * frame hand-off to its render thread. blockOn starts a thread on lock.block and polls until that
 * thread has either passed, and so terminated, or is parked waiting. endsInTime runs a task with a
 * 5 s limit so that a hang fails the test instead of stalling it. Released surfaces make the
 * render thread skip frames, which isolates the hand-off from drawing.
 */
package com.tencent.qqlive.mediaplayer.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.qqlive.mediaplayer.render.RenderLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class FrameHandOffTest {
    /**
     * One zero-filled buffer is passed as all three planes of every frame.
     */
    private static final byte[] PLANE = new byte[16];

    /** Starts a thread that takes a pass of lock; returns once it has taken one or waits. */
    private static Thread blockOn(RenderLock lock) {
        Thread waiter = new Thread(lock::block);
        waiter.start();
        // A new thread is RUNNABLE before it reaches block, so the test polls until it either
        // returns (TERMINATED) or parks (WAITING).
        Host.waitUntil("the thread to pass or wait", () -> waiter.getState() == Thread.State.WAITING
                || waiter.getState() == Thread.State.TERMINATED);
        return waiter;
    }

    /** Runs task on a thread; true when it ended within 5 s. */
    private static boolean endsInTime(Runnable task) throws InterruptedException {
        Thread thread = new Thread(task);
        thread.start();
        thread.join(5000);
        return !thread.isAlive();
    }

    @Test
    public void renderLockHoldsOnePassAtMost() throws Exception {
        assertFalse("a lock made with a pass lets one through", blockOn(new RenderLock(1)).isAlive());

        // A lock made with no pass parks the first caller until a signal arrives.
        RenderLock lock = new RenderLock(0);
        Thread first = blockOn(lock);
        assertEquals(Thread.State.WAITING, first.getState());
        lock.signal();
        first.join(5000);
        assertFalse(first.isAlive());

        // Two signals still leave a single pass: one thread gets through and the next one waits.
        lock.signal();
        lock.signal();
        assertFalse(blockOn(lock).isAlive());
        Thread second = blockOn(lock);
        assertEquals("signals do not pile up", Thread.State.WAITING, second.getState());
        lock.signal();
        second.join(5000);
        assertFalse(second.isAlive());
    }

    @Test
    public void framesPassOnceTheOneBeforeIsSkippedAndStopEndsBothSides() throws Exception {
        Surface surface = new Surface(new SurfaceTexture(0));
        GLRenderManager manager = new GLRenderManager(surface, 320, 240);
        surface.release(); // the render thread now skips every frame: nothing is drawn
        // Each renderFrame waits until the render thread has skipped the previous frame. If that
        // hand-off stalled, the three calls would not end within 5 s.
        assertTrue("each frame waited for the one before to be skipped", endsInTime(() -> {
            for (int i = 0; i < 3; i++) {
                manager.renderFrame(PLANE, PLANE, PLANE, 0, 0, 4, 4, 1f, false);
            }
        }));

        manager.stop();
        // The render thread is expected to end after stop.
        manager.renderThread.join(5000);
        assertFalse(manager.renderThread.isAlive());
        assertTrue("a frame after stop is dropped without a wait",
                endsInTime(() -> manager.renderFrame(PLANE, PLANE, PLANE, 0, 0, 4, 4, 1f, false)));
    }

    @Test
    public void eachManagerKeepsItsOwnFrame() throws Exception {
        Surface first = new Surface(new SurfaceTexture(0));
        Surface second = new Surface(new SurfaceTexture(0));
        GLRenderManager one = new GLRenderManager(first, 320, 240);
        GLRenderManager other = new GLRenderManager(second, 320, 240);
        first.release(); // frames are kept but not drawn
        second.release();
        // Reading the private frameData field shows that stopping another manager does not clear
        // this manager's pending frame.
        one.renderFrame(PLANE, PLANE, PLANE, 0, 0, 4, 4, 1f, false);
        other.stop();
        other.renderThread.join(5000);
        assertFalse(other.renderThread.isAlive());
        assertTrue("the other's teardown leaves this frame",
                ReflectionHelpers.<GLRenderManager.RenderFrameData>getField(one, "frameData").isReady());
        one.stop();
        one.renderThread.join(5000);
    }
}
