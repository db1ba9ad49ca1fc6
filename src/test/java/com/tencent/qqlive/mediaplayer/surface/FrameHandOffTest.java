package com.tencent.qqlive.mediaplayer.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.qqlive.mediaplayer.render.RenderLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameHandOffTest {
    private static final byte[] PLANE = new byte[16];

    private static Thread blockOn(RenderLock lock) throws InterruptedException {
        Thread waiter = new Thread(lock::block);
        waiter.start();
        waiter.join(200);
        return waiter;
    }

    @Test
    public void renderLockHoldsOnePassAtMost() throws Exception {
        assertFalse("a lock made with a pass lets one through", blockOn(new RenderLock(1)).isAlive());

        RenderLock lock = new RenderLock(0);
        Thread first = blockOn(lock);
        assertEquals(Thread.State.WAITING, first.getState());
        lock.signal();
        first.join(1000);
        assertFalse(first.isAlive());

        lock.signal();
        lock.signal();
        assertFalse(blockOn(lock).isAlive());
        Thread second = blockOn(lock);
        assertEquals("signals do not pile up", Thread.State.WAITING, second.getState());
        lock.signal();
        second.join(1000);
    }

    @Test
    public void framesPassOnceTheOneBeforeIsSkippedAndStopEndsBothSides() throws Exception {
        Surface surface = new Surface(new SurfaceTexture(0));
        GLRenderManager manager = new GLRenderManager(surface, 320, 240);
        surface.release(); // the render thread now skips every frame: nothing is drawn
        Thread producer = new Thread(() -> {
            for (int i = 0; i < 3; i++) {
                manager.renderFrame(PLANE, PLANE, PLANE, 0, 0, 4, 4, 1f, false);
            }
        });
        producer.start();
        producer.join(2000);
        assertFalse("each frame waited for the one before to be skipped", producer.isAlive());

        manager.stop();
        manager.renderThread.join(2000);
        assertFalse(manager.renderThread.isAlive());
        manager.renderFrame(PLANE, PLANE, PLANE, 0, 0, 4, 4, 1f, false); // dropped: no wait
    }
}
