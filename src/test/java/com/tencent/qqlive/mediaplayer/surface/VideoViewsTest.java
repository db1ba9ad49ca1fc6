/*
 * Tests four IVideoViewBase views on surface events, display choice, sizing and reset.
 * PlayerVideoView and TextureVideoView2 hold one display view. SurfaceVideoView holds two
 * SurfaceViews and TextureVideoView holds three TextureViews, and both report "created" only when
 * every child is ready and then follow the chosen child. Surfaces are driven through Host helpers,
 * and textures through their listeners, because the test runs no real display. Some tests set the
 * static reset_del_view flag, so tearDown clears it after each test.
 */
package com.tencent.qqlive.mediaplayer.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class VideoViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records surface events as "created", "changed" and "destroyed" with their holder. */
    static class Events implements IVideoViewBase.IVideoViewCallBack {
        /**
         * The two lists run in parallel: holders.get(i) is the holder passed with seen.get(i).
         */
        final List<String> seen = new ArrayList<String>();
        final List<Object> holders = new ArrayList<Object>();

        @Override
        public void onSurfaceCreated(Object holder) {
            seen.add("created");
            holders.add(holder);
        }

        @Override
        public void onSurfaceChanged(Object holder) {
            seen.add("changed");
            holders.add(holder);
        }

        @Override
        public void onSurfaceDestory(Object holder) {
            seen.add("destroyed");
            holders.add(holder);
        }
    }

    @After
    public void tearDown() {
        // The flag is static config shared across tests, so a test that sets it would otherwise
        // change the reset behaviour of later tests.
        MediaPlayerConfig.PlayerConfig.reset_del_view = false;
    }

    private static Events listen(IVideoViewBase view) {
        Events events = new Events();
        view.addViewCallBack(events);
        // The same callback is added twice. The tests expect each event once, so a duplicate add
        // must not double the calls.
        view.addViewCallBack(events);
        return events;
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static String size(View view) {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static void textureAvailable(TextureView view) {
        // A texture is attached and the listener is called by hand at 100x100, standing in for the
        // platform making it available.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 100, 100);
    }

    private static void assertChoiceFails(IVideoViewBase view, int id) {
        // fail throws an AssertionError, which is not an Exception, so a choice that wrongly
        // succeeds is not swallowed by the catch.
        try {
            view.chooseDisplayView(id);
            fail("view " + id + " was chosen");
        } catch (Exception expected) {
            // the view refuses
        }
    }

    // --- surface events ---

    @Test
    public void playerVideoViewForwardsEverySurfaceEvent() {
        PlayerVideoView view = new PlayerVideoView(context);
        Events events = listen(view);
        Events removed = listen(view);
        // The removed callback must see no events, although it was added twice.
        view.removeViewCallBack(removed);
        SurfaceView surface = (SurfaceView) view.getCurrentDisplayView();
        Host.surfaceCreated(surface);
        assertTrue(view.isSurfaceReady());
        Host.surfaceDestroyed(surface);
        assertFalse(view.isSurfaceReady());
        assertEquals("[created, destroyed]", events.seen.toString());
        assertTrue(removed.seen.isEmpty());
    }

    @Test
    public void surfaceVideoViewWaitsForBothSurfacesThenFollowsTheChoice() throws Exception {
        SurfaceVideoView view = new SurfaceVideoView(context);
        Events events = listen(view);
        SurfaceView primary = (SurfaceView) view.getChildAt(0);
        SurfaceView secondary = (SurfaceView) view.getChildAt(1);
        Host.surfaceCreated(primary);
        // One ready surface is not enough; "created" waits for the second one and carries its
        // holder.
        assertTrue(events.seen.isEmpty());
        Host.surfaceCreated(secondary);
        assertEquals("[created]", events.seen.toString());
        assertSame(Host.holder(secondary), events.holders.get(0));

        // Choice 1 selects the primary child, so the secondary's later destroy and recreate are
        // ignored, and only the primary's destroy reports, with the primary's holder.
        view.chooseDisplayView(1);
        Host.surfaceDestroyed(secondary);
        Host.surfaceCreated(secondary);
        Host.surfaceDestroyed(primary);
        assertEquals("[created, destroyed]", events.seen.toString());
        assertSame(Host.holder(primary), events.holders.get(1));
    }

    @Test
    public void textureVideoViewWaitsForAllThreeTexturesThenFollowsTheChoice() throws Exception {
        TextureVideoView view = new TextureVideoView(context);
        Events events = listen(view);
        textureAvailable((TextureView) view.getChildAt(0));
        textureAvailable((TextureView) view.getChildAt(1));
        // Two of three textures give no event; the third completes the set.
        assertTrue(events.seen.isEmpty());
        TextureView gl = (TextureView) view.getChildAt(2);
        textureAvailable(gl);
        assertEquals("[created]", events.seen.toString());

        view.chooseDisplayView(2);
        // no texture is left to leak: the texture view releases each one
        assertTrue(gl.getSurfaceTextureListener().onSurfaceTextureDestroyed(gl.getSurfaceTexture()));
        assertTrue(((TextureView) view.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureDestroyed(null));
        assertTrue(((TextureView) view.getChildAt(1)).getSurfaceTextureListener().onSurfaceTextureDestroyed(null));
        // After all three textures are destroyed there is a single "destroyed" event and the view
        // is no longer ready.
        assertEquals("[created, destroyed]", events.seen.toString());
        assertFalse(view.isSurfaceReady());
    }

    @Test
    public void textureVideoView2ForwardsEveryTextureEvent() {
        TextureVideoView2 view = new TextureVideoView2(context);
        Events events = listen(view);
        Events removed = listen(view);
        view.removeViewCallBack(removed);
        TextureView texture = (TextureView) view.getCurrentDisplayView();
        textureAvailable(texture);
        assertTrue(view.isSurfaceReady());
        assertTrue("released", texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(null));
        assertEquals("[created, destroyed]", events.seen.toString());
        assertTrue(removed.seen.isEmpty());
    }

    // --- choosing the display view ---

    @Test
    public void subtitlesShowWithoutTheirTags() {
        for (ViewGroup view : new ViewGroup[] {new PlayerVideoView(context), new SurfaceVideoView(context)}) {
            ((IVideoViewBase) view).setSubtitleString("{\\an8}Hi\\Nthere");
            Host.idle();
            TextView shown = (TextView) view.getChildAt(view.getChildCount() - 1);
            assertEquals(view.getClass().getSimpleName(), "Hi\nthere", shown.getText().toString());
        }
    }

    @Test
    public void surfaceVideoViewShowsOnlyTheChosenView() throws Exception {
        SurfaceVideoView view = new SurfaceVideoView(context);
        // Choice 2 shows the second child and hides the first; there is no fourth choice.
        view.chooseDisplayView(2);
        assertEquals(View.GONE, view.getChildAt(0).getVisibility());
        assertSame(view.getChildAt(1), view.getCurrentDisplayView());
        assertEquals(View.VISIBLE, view.getCurrentDisplayView().getVisibility());
        assertChoiceFails(view, 4);
    }

    @Test
    public void textureVideoViewShowsOnlyTheChosenView() throws Exception {
        TextureVideoView view = new TextureVideoView(context);
        // Choice 3 shows the third child at full alpha and hides the others; choice 0 is refused.
        view.chooseDisplayView(3);
        assertEquals(View.GONE, view.getChildAt(0).getVisibility());
        assertEquals(View.GONE, view.getChildAt(1).getVisibility());
        assertSame(view.getChildAt(2), view.getCurrentDisplayView());
        assertEquals(1.0f, view.getCurrentDisplayView().getAlpha(), 0);
        assertChoiceFails(view, 0);
    }

    @Test
    public void aViewWithNoSizeIsReplacedAndOnlyGlGoesOn() throws Exception {
        for (IVideoViewBase view : new IVideoViewBase[] {new PlayerVideoView(context), new TextureVideoView2(context)}) {
            View unsized = view.getCurrentDisplayView();
            // A display view that has no size is refused for choice 1 and is replaced by a new
            // one. The GL choice 3 still goes through.
            assertChoiceFails(view, 1);
            assertNotSame(unsized, view.getCurrentDisplayView());
            view.chooseDisplayView(3);
            view.setFixedSize(800, 600);
            // The GL view fills the whole 1280x720, whatever the 800x600 video shape.
            layout((View) view, 1280, 720);
            assertEquals("1280x720", size(view.getCurrentDisplayView()));
            view.chooseDisplayView(1);
            layout((View) view, 1280, 720);
            // Choosing 1 after GL fits 800x600 into 720 rows: 720 * 800 / 600 = 960.
            assertEquals("a switch is measured", "960x720", size(view.getCurrentDisplayView()));
            assertChoiceFails(view, 7);
        }
    }

    // --- sizing ---

    @Test
    public void innerViewsMeasureFromVideoSizeDegreeAndScale() throws Exception {
        PlayerVideoView player = new PlayerVideoView(context);
        View surface = player.getCurrentDisplayView();
        player.setFixedSize(640, 480);
        // A zero width is ignored, so 640x480 stays. Fitting it into 1920x1080 keeps the height:
        // 1080 * 4 / 3 = 1440.
        player.setFixedSize(0, 100);
        layout(player, 1920, 1080);
        assertEquals("1440x1080", size(surface));
        player.setXYaxis(90);
        // At 90 degrees the video counts as 480x640, so the width is 1080 * 480 / 640 = 810.
        layout(player, 1920, 1080);
        assertEquals("810x1080", size(surface));
        player.setScaleParam(30, 40, 0.5f); // below 1 it counts as 1, and it clears the degree
        layout(player, 1920, 1080);
        assertEquals("1440x1080", size(surface));
        // The first scale parameter becomes the display view's X translation.
        assertEquals(30f, surface.getTranslationX(), 0);

        SurfaceVideoView surfaceView = new SurfaceVideoView(context);
        surfaceView.chooseDisplayView(2);
        surfaceView.setFixedSize(640, 480); // not ready: ignored
        Host.surfaceCreated((SurfaceView) surfaceView.getChildAt(1));
        // 1920x800 is wider than 16:9, so it keeps the full 1920 width and its own 800 height.
        surfaceView.setFixedSize(1920, 800);
        layout(surfaceView, 1920, 1080);
        assertEquals("1920x800", size(surfaceView.getChildAt(1)));

        TextureVideoView textureView = new TextureVideoView(context);
        textureAvailable((TextureView) textureView.getChildAt(0));
        // The first texture child fits 640x480 into 1920x1080, giving 1440x1080, like the surface
        // case.
        textureView.setFixedSize(640, 480);
        layout(textureView, 1920, 1080);
        assertEquals("1440x1080", size(textureView.getChildAt(0)));

        TextureVideoView2 glView = new TextureVideoView2(context);
        // The GL view ignores the video ratio and fills the laid-out 1920x1080.
        layout(glView, 1920, 1080);
        glView.chooseDisplayView(3);
        glView.setFixedSize(640, 480);
        layout(glView, 1920, 1080);
        assertEquals("1920x1080", size(glView.getCurrentDisplayView()));
    }

    // --- render objects and resetting ---

    @Test
    public void playerVideoViewResetKeepsTheOldSurfaceUntilTheNextChoice() throws Exception {
        PlayerVideoView view = new PlayerVideoView(context);
        layout(view, 800, 600);
        SurfaceView old = (SurfaceView) view.getCurrentDisplayView();
        // There is no render object until a surface exists; afterwards it is that surface's
        // holder.
        assertNull(view.getRenderObject());
        Host.surfaceCreated(old);
        assertSame(Host.holder(old), view.getRenderObject());
        view.chooseDisplayView(1);

        // Reset drops the render object and adds a new display view while keeping the old one as a
        // second child. The next choice, made after layout, removes the old one.
        view.resetView();
        assertNull(view.getRenderObject());
        assertNotSame(old, view.getCurrentDisplayView());
        assertEquals(2, view.getChildCount());
        layout(view, 800, 600);
        view.chooseDisplayView(1);
        assertEquals(1, view.getChildCount());

        // With reset_del_view set, reset removes the old surface at once, so the count stays at
        // one.
        MediaPlayerConfig.PlayerConfig.reset_del_view = true;
        Host.surfaceCreated((SurfaceView) view.getCurrentDisplayView());
        view.resetView();
        assertEquals(1, view.getChildCount());
    }

    @Test
    public void surfaceVideoViewResetSwapsTheDisplayedSurface() throws Exception {
        SurfaceVideoView view = new SurfaceVideoView(context);
        Host.surfaceCreated((SurfaceView) view.getChildAt(0));
        Host.surfaceCreated((SurfaceView) view.getChildAt(1));
        // A reset before any choice keeps the first child displayed.
        view.resetView(); // before any choice: nothing
        assertSame(view.getChildAt(0), view.getCurrentDisplayView());
        view.chooseDisplayView(1);
        assertSame(Host.holder((SurfaceView) view.getChildAt(0)), view.getRenderObject());
        // Reset moves display to the other, already created surface, hides the first, and hands
        // out the second surface's holder.
        view.resetView();
        assertSame(view.getChildAt(1), view.getCurrentDisplayView());
        assertEquals(View.GONE, view.getChildAt(0).getVisibility());
        assertSame(Host.holder((SurfaceView) view.getChildAt(1)), view.getRenderObject());
    }

    @Test
    public void textureVideoViewResetReplacesTheDisplayedTexture() throws Exception {
        TextureVideoView view = new TextureVideoView(context);
        TextureView primary = (TextureView) view.getChildAt(0);
        textureAvailable(primary);
        view.chooseDisplayView(1);
        assertSame(primary.getSurfaceTexture(), view.getRenderObject());
        // After reset the displayed view is the third child, not the primary, and all three
        // children are visible.
        view.resetView();
        assertNotSame(primary, view.getCurrentDisplayView());
        assertSame(view.getCurrentDisplayView(), view.getChildAt(2));
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, view.getChildAt(i).getVisibility());
        }
    }

    @Test
    public void textureVideoView2ResetGivesANewTexture() throws Exception {
        TextureVideoView2 view = new TextureVideoView2(context);
        layout(view, 800, 600);
        TextureView old = (TextureView) view.getCurrentDisplayView();
        textureAvailable(old);
        assertSame(old.getSurfaceTexture(), view.getRenderObject());
        // Unlike PlayerVideoView, with reset_del_view set this reset ends with one child that is a
        // new TextureView and with no render object.
        view.chooseDisplayView(2);
        MediaPlayerConfig.PlayerConfig.reset_del_view = true;
        view.resetView();
        assertNull(view.getRenderObject());
        assertEquals(1, view.getChildCount());
        assertNotSame(old, ((ViewGroup) view).getChildAt(0));
    }
}
