/*
 * Runs the player kit's view, vkey and statistics code against a local stub server, printing what
 * each one does. run starts the stub, then calls views, vkeys and statistics in that order. Each
 * step feeds in the device's part itself: views fires the surface events, and the other two wait
 * on their callbacks or on the stub's counters through Host.waitUntil before printing. The stub is
 * shared by vkeys and statistics, so the request count printed by vkeys covers only the requests
 * made up to that point.
 */
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.omg.stat.ReportManager;
import com.tencent.omg.stat.StatReport;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.config.VkeyUrls;
import com.tencent.qqlive.mediaplayer.surface.PlayerVideoView;
import com.tencent.qqlive.mediaplayer.surface.SurfaceVideoView;
import com.tencent.qqlive.mediaplayer.surface.TextureVideoView;
import com.tencent.qqlive.mediaplayer.surface.TextureVideoView2;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;
import com.tencent.qqlive.mediaplayer.vkey.VideoSource;
import com.tencent.qqlive.mediaplayer.vkey.VkeyCallback;
import com.tencent.qqlive.mediaplayer.vkey.VkeyResult;
import com.tencent.qqlive.mediaplayer.vkey.VkeyService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import testsupport.Host;

/**
 * The QQ player kit's library parts, under Robolectric: the four video views with the device's
 * surface events, a vkey fetch of a 10-clip video, and statistics reports, against the stub server.
 * Run: mvn -q test -Dtest=KitExample
 */
@RunWith(RobolectricTestRunner.class)
public class KitExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // try-with-resources closes the stub after all three steps, including when one of them
        // throws.
        try (StubServer stub = StubServer.start()) {
            views(context);
            vkeys(context, stub);
            statistics(stub);
        }
    }

    private static void views(Context context) throws Exception {
        // Each view is driven through the same IVideoViewBase calls and cast to View and ViewGroup
        // below, so an entry added here must be both.
        IVideoViewBase[] views = {new PlayerVideoView(context), new SurfaceVideoView(context),
                new TextureVideoView(context), new TextureVideoView2(context)};
        for (IVideoViewBase view : views) {
            String name = view.getClass().getSimpleName();
            // The anonymous callback captures name, so every printed surface event says which of
            // the four views it came from.
            view.addViewCallBack(new IVideoViewBase.IVideoViewCallBack() {
                @Override
                public void onSurfaceCreated(Object holder) {
                    System.out.println("  " + name + ": surface created");
                }

                @Override
                public void onSurfaceChanged(Object holder) {
                    System.out.println("  " + name + ": surface changed");
                }

                @Override
                public void onSurfaceDestory(Object holder) {
                    System.out.println("  " + name + ": surface destroyed");
                }
            });
            View root = (View) view;
            // An exact 1920x1080 measure followed by layout gives the children their sizes before
            // the surface events below reach them.
            root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1920, 1080);
            // the device makes a surface for every display view the control holds
            ViewGroup group = (ViewGroup) view;
            // Each child gets the event its type needs. A SurfaceView goes through
            // Host.surfaceCreated. A TextureView gets a new SurfaceTexture, and the texture is
            // handed to the listener the view installed, as the platform would do.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof SurfaceView) {
                    Host.surfaceCreated((SurfaceView) child);
                } else if (child instanceof TextureView) {
                    SurfaceTexture texture = new SurfaceTexture(0);
                    ((TextureView) child).setSurfaceTexture(texture);
                    ((TextureView) child).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1920, 1080);
                }
            }
            // The display view is chosen and the fixed size set only after the surfaces exist,
            // then the view is measured again. The printed measured width and height therefore
            // come from the state after these calls.
            view.chooseDisplayView(1);
            view.setFixedSize(640, 480);
            root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
            View shown = view.getCurrentDisplayView();
            System.out.println(name + ": shows " + shown.getClass().getSimpleName() + " at "
                    + shown.getMeasuredWidth() + "x" + shown.getMeasuredHeight() + ", render object "
                    + (view.getRenderObject() == null ? null : view.getRenderObject().getClass().getSimpleName()));
        }
    }

    private static void vkeys(Context context, StubServer stub) {
        TencentVideo.init(context);
        VkeyUrls.VKEY_URL = stub.url("/vkey");
        VkeyUrls.VKEY_URL_BACKUP = stub.url("/vkey_backup");
        // Set before the fetch starts, so the fetch sees 4 for this run.
        MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size = 4;
        VkeyResult video = new VkeyResult();
        // Builds ten clips named demo_vid.p1.mp4 to demo_vid.p10.mp4. Each has the arguments 300
        // and 20_000_000L.
        for (int i = 1; i <= 10; i++) {
            video.getClipList().add(new VkeyResult.Clip("demo_vid.p" + i + ".mp4", 300, 20_000_000L));
        }
        video.setPlayType(2);
        video.setUrlPrefix("http://127.0.0.1/clips/");
        video.setFormat("mp4");
        // A one-element array lets the anonymous callback store its result. On success it stores
        // the clip XML, and on failure it stores "failed <subCode>". Either way the slot becomes
        // non-null, so the wait below ends on both outcomes.
        final String[] xml = new String[1];
        VkeyService.fetch(1, new VideoSource("demo_vid", 2, 10), new VkeyCallback() {
            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void onSuccess(int requestId, VkeyResult result) {
                xml[0] = result.getClipXml();
            }

            @Override
            public void onFailure(int requestId, int subCode, VkeyResult result) {
                xml[0] = "failed " + subCode;
            }
        }, video);
        Host.waitUntil("the keys", () -> xml[0] != null);
        System.out.println("vkey requests: " + stub.requests().size());
        System.out.println("clip XML: " + xml[0]);
    }

    private static void statistics(StubServer stub) throws Exception {
        ReportManager reports = new ReportManager(stub.url("/stat"));
        reports.report(new StatReport("play", new JSONObject().put("channel", "1")));
        // Waits until the stub has counted the first report before turning the server off. Without
        // this wait, play could be caught by the outage too.
        Host.waitUntil("the report", () -> stub.statCount("play") == 1);
        stub.setStatDown(true);
        reports.report(new StatReport("stuck", null));
        reports.report(new StatReport("stuck", null));
        // With the server down, both stuck reports must stay queued, so the wait is for a pending
        // count of exactly 2.
        Host.waitUntil("pending reports", () -> reports.getPendingCount() == 2);
        System.out.println("statistics: server down, " + reports.getPendingCount() + " reports pending");
        stub.setStatDown(false);
        // The server is brought back before the flush. The wait then expects the stub to count
        // both queued stuck reports, while play stays at 1.
        reports.flush(true);
        Host.waitUntil("the flush", () -> stub.statCount("stuck") == 2);
        System.out.println("statistics: the stub counted play " + stub.statCount("play") + ", stuck "
                + stub.statCount("stuck"));
    }
}
